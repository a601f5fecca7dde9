/*
 * Converts dp to pixels with the system display density and reports screen and system-bar sizes in
 * pixels.
 */
package util;

import android.content.res.Resources;

/** Converts dp to pixels and gives the screen's and system bars' sizes. */
public class DensityUtils {

    /**
     * Read once when the class loads; 0 when the system has no such dimension.
     */
    public static int statusBarHeight = systemDimension("status_bar_height");
    public static int navigationBarHeight = systemDimension("navigation_bar_height");

    private static int systemDimension(String name) {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(float dp) {
        // Rounded to the nearest pixel: 10dp at density 2.75 gives 27.5, then 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Resources res) {
        return res.getDisplayMetrics().heightPixels;
    }
}
