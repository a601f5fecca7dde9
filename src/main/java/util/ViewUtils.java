package util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Shows and hides the soft keyboard, and reads a picker's clip data. */
public class ViewUtils {

    private static InputMethodManager inputManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Hides the keyboard from the view that has the focus; false when none has it. */
    public static boolean hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null)
            return false;
        return inputManager(activity).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null)
            inputManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view, ResultReceiver receiver) {
        view.requestFocus();
        inputManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, receiver);
    }

    /** The items that a multiple pick returned, or null. */
    public static ClipData getClipData(Intent data) {
        return data != null ? data.getClipData() : null;
    }
}
