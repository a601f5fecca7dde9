/*
 * Builds a dialog with two text fields and a submit button. Each tap on submit passes the dialog
 * and the current text of both fields to the listener and leaves the dialog open.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorsatix.mthink.khu.R;

/**
 * Asks for the subscription code and a message that a closed channel needs. The caller closes
 * the dialog once the request succeeds.
 */
public class SubscribeDialog extends Dialog {

    public interface SubscribeListener {
        void onSubmit(DialogInterface dialog, String code, String message);
    }

    SubscribeDialog(Context context) {
        super(context);
    }

    public static SubscribeDialog create(Context context, final SubscribeListener listener) {
        final SubscribeDialog dialog = new SubscribeDialog(context);
        dialog.setTitle(R.string.dialog_subscribe_title);
        dialog.setContentView(R.layout.dialog_subscribe);
        // The lookups come after setContentView, so they resolve against the inflated subscribe
        // layout.
        final EditText code = (EditText) dialog.findViewById(R.id.subscribe_code_edit);
        final EditText message = (EditText) dialog.findViewById(R.id.subscribe_message_edit);
        dialog.findViewById(R.id.subscribe_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read when the button is tapped, not when the dialog is built.
                listener.onSubmit(dialog, code.getText().toString(), message.getText().toString());
            }
        });
        return dialog;
    }
}
