package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's message and question dialogs. The style flag picks the buttons: 0xFF0000FF
 * shows OK and Cancel, 0xFF000000 shows OK alone. The listener gets the button that was tapped
 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE); the dialog closes either way.
 */
public class DialogHelper {

    public interface ConfirmListener {
        void onClick(DialogInterface dialog, int which);
    }

    public static Dialog create(Context context, long style, int messageId, ConfirmListener listener) {
        return create(context, style, context.getString(messageId), listener);
    }

    public static Dialog create(Context context, long style, String message, final ConfirmListener listener) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click);
        // The low byte of the style asks for a Cancel button.
        if ((style & 0xFFL) != 0) {
            builder.setNegativeButton(android.R.string.cancel, click);
        }
        return builder.create();
    }
}
