package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import camera.Size;

/**
 * Ranks candidate preview sizes by a subclass score, highest first, and leaves the framing
 * rectangle to the subclass.
 */
public abstract class PreviewSizeChooser {

    private static final String TAG = "l";

    /**
     * Subclasses must implement this method to assign each size a score. The size with the highest score will be chosen.
     *
     * @param size     candidate preview
     * @param provided provided size (e.g. size of the viewfinder)
     * @return a score representing how good the size is.
     */
    protected abstract float computeScore(Size size, Size provided);


    /**
     * After the preview size has been chosen, the rectangle to scale to fit it in the viewfinder.
     *
     * @param size     preview size that was chosen
     * @param provided provided size (e.g. size of the viewfinder)
     */
    public abstract Rect getFramingRect(Size size, final Size provided);


    /**
     * Returns a sorted (descending quality) list of previews. This can be used if the caller wants full control over the size selection.
     * It is used by #getBestPreviewSize(List, Size).
     *
     * @param previews original list of preview
     * @param preferred preferred preview, may be null
     * @return a sorted (descending quality) list of the sizes that are available on this device
     * @see #getBestPreviewSize(List, Size)
     */
    public List<Size> sortByPreference(List<Size> previews, final Size preferred) {
        // Without a preferred size the list comes back in its given order, so getBestPreviewSize
        // takes the first one as given.
        if (preferred == null) {
            return previews;
        }
        // Sorts the caller's list in place and returns that same list; each comparison recomputes
        // both scores.
        Collections.sort(previews, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                float aScore = computeScore(a, preferred);
                float bScore = computeScore(b, preferred);
                return Float.compare(bScore, aScore); // Best first
            }
        });
        return previews;
    }

    /**
     * Returns the most suitable preview (highest score) for this surface size.
     *
     * @param previews    candidate preview sizes
     * @param preferred   the preferred preview size (e.g. the viewfinder size)
     * @return the best preview size
     */
    public Size getBestPreviewSize(List<Size> previews, final Size preferred) {
        // Find a suitable size, with max score
        List<Size> prioritized = sortByPreference(previews, preferred);

        Log.i(TAG, "Viewfinder size: " + preferred);
        Log.i(TAG, "Preview in order of preference: " + prioritized);

        // An empty list throws IndexOutOfBoundsException here.
        return prioritized.get(0);
    }

}
