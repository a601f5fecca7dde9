package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import camera.Size;

/**
 * Scores preview sizes by how much of the preview is kept when it is scaled to cover the viewfinder.
 */
public class PreviewCropStrategy extends PreviewSizeChooser {

    private static final String TAG2 = "i";

    /**
     * Returns 0 for a preview with a non-positive side, which sorts it below any positive score.
     */
    @Override
    protected float computeScore(Size optimal, Size provided) {
        if (optimal.width > 0 && optimal.height > 0) {
            Size scaled = optimal.scaleToCover(provided);
            float excessWidthPercent = scaled.width * 1.0f / optimal.width;
            if (excessWidthPercent > 1f) {
                // Growth beyond the preview is inverted and damped: a ratio of 2.0 becomes
                // 0.5^1.1, about 0.47.
                excessWidthPercent = (float) Math.pow(1.0f / excessWidthPercent, 1.1);
            }

            // Portion of the scaled preview that stays visible after cropping.
            float previewPortionKept = provided.width * 1.0f / scaled.width * (provided.height * 1.0f / scaled.height);
            return excessWidthPercent * (previewPortionKept * previewPortionKept * previewPortionKept);
        } else {
            return 0.0f;
        }
    }

    @Override
    public Rect getFramingRect(Size optimal, Size provided) {
        Size scaled = optimal.scaleToCover(provided);
        Log.i(TAG2, "Preview: " + optimal + "; Scaled: " + scaled + "; Want: " + provided);

        int dw = (scaled.width - provided.width);
        int dh = (scaled.height - provided.height);
        // Half the overflow goes to each side to centre it: 1280x960 scaled into 1280x720 gives
        // Rect(0, -120, 1280, 840).
        dw /= 2;
        dh /= 2;

        return new Rect(-dw, -dh, scaled.width-dw, scaled.height-dh);
    }

}
