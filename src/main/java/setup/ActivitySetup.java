package setup;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Applies the window settings that the app's screens share. */
public class ActivitySetup {

    /** Keeps the screen in portrait, as the other screens are. */
    public static void apply(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
