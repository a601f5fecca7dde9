/*
 * Builds the login form dialog and keeps its two fields on the instance so the setters can prefill
 * them. Submit passes the dialog and the current id and password text to the listener without
 * closing the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorsatix.mthink.khu.R;

/**
 * The login form: user id and password. The caller closes it when the login starts.
 */
public class LoginDialog extends Dialog {

    public interface LoginListener {
        void onLogin(DialogInterface dialog, String userId, String password);
    }

    private EditText userIdEdit;
    private EditText passwordEdit;

    LoginDialog(Context context) {
        super(context);
    }

    public static LoginDialog create(Context context, final LoginListener listener) {
        final LoginDialog dialog = new LoginDialog(context);
        dialog.setTitle(R.string.dialog_login_title);
        dialog.setContentView(R.layout.dialog_login);
        // The fields are assigned only here, so setUserId and setPassword work only on dialogs
        // made by create.
        dialog.userIdEdit = (EditText) dialog.findViewById(R.id.login_user_id_edit);
        dialog.passwordEdit = (EditText) dialog.findViewById(R.id.login_password_edit);
        dialog.findViewById(R.id.login_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read at tap time, so whatever was prefilled or typed since is
                // what the listener gets.
                listener.onLogin(dialog, dialog.userIdEdit.getText().toString(), dialog.passwordEdit.getText().toString());
            }
        });
        return dialog;
    }

    public void setUserId(String userId) {
        userIdEdit.setText(userId);
    }

    public void setPassword(String password) {
        passwordEdit.setText(password);
    }
}
