/*
 * Preview size scoring that favours candidates close to the viewfinder in both size and aspect
 * ratio, and frames the preview as the whole viewfinder.
 */
package camera.preview;

import android.graphics.Rect;

import camera.Size;

/**
 * Scores preview sizes by how little they must be stretched to fit the viewfinder.
 */
public class FitInsideStrategy extends PreviewSizeChooser {
    @Override
    protected float computeScore(Size optimal, Size provided) {
        if (optimal.width > 0 && optimal.height > 0) {
            float excessWidth = ratioAboveOne(optimal.width * 1.0f / provided.width); // > 1
            float excessHeight = ratioAboveOne(optimal.height * 1.0f / provided.height); // > 1

            // For example, 1280x720 against 1920x1080 gives 1.5 per side, so distortion is 1/2.25,
            // about 0.44.
            float distortion = 1.0f / excessWidth / excessHeight;

            float previewRatio = optimal.width * 1.0f / optimal.height;
            float desiredRatio = provided.width * 1.0f / provided.height;
            float fitRatio = ratioAboveOne(previewRatio / desiredRatio);

            // Cubing weights aspect mismatch heavily: a 4:3 candidate on a 16:9 viewfinder gives a
            // fitRatio of 1.33 and a penalty of about 0.42.
            float fitPenalty = 1.0f / fitRatio / fitRatio / fitRatio;

            return distortion * fitPenalty;
        } else {
            // Zero-sized candidates score 0, below any real size.
            return 0.0f;
        }
    }

    @Override
    public Rect getFramingRect(Size optimal, Size provided) {
        // Ignores the chosen size and returns the full viewfinder rectangle from the origin.
        return new Rect(0, 0, provided.width, provided.height);
    }

    private static float ratioAboveOne(float ratio) {
        if (ratio < 1f) {
            return 1.0f / ratio;
        }
        return ratio;
    }
}
