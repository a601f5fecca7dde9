package dialog;

import android.content.Context;

import app.response.ErrorResponse;

/**
 * Shows a server error's message with an OK button.
 */
public class ErrorDialogs {

    public static void show(Context context, ErrorResponse error, DialogHelper.ConfirmListener listener) {
        DialogHelper.create(context, 0xFF000000L, error.message, listener).show();
    }
}
