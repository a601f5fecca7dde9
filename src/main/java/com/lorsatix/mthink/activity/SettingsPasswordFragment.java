/*
 * Changes the user's password from three input fields: current, new and confirmation. A press on
 * the change button first runs local validation, which returns a numeric code. Code 0 sends the
 * change request behind a non-cancellable loading dialog. Any other code is mapped to an error
 * message shown in a dialog. A successful server reply returns control to the host through the
 * back listener, and a failed reply shows the server's message.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import java.util.regex.Pattern;

import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import api.UrlBuilder;
import api.RequestCallback;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;
import util.ViewUtils;

public class SettingsPasswordFragment extends PageFragment {
    private static String TAG = "SettingsPasswordFragment";

    /**
     * Called both for the title back button and after a successful change. If it is null, neither
     * leads anywhere.
     */
    private PasswordBackListener backListener = null;

    private Activity activity = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private EditText oldPasswordInput = null;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    private Button changeButton = null;

    public interface PasswordBackListener {
        void onBackClick(SettingsPasswordFragment fragment);
    }

    /**
     * No arguments are needed; all input comes from the text fields.
     */
    public static SettingsPasswordFragment newInstance() {
        SettingsPasswordFragment fragment = new SettingsPasswordFragment();
        return fragment;
    }

    public void setBackListener(PasswordBackListener listener) {
        backListener = listener;
    }

    @Override
    public int getInvalidId() {
        return 17;
    }

    /**
     * While attached, hides the soft keyboard and returns ViewUtils.hideKeyboard's result. When
     * detached, it returns false without touching the keyboard.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (isAdded()) {
            return ViewUtils.hideKeyboard(activity);
        }
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return super.isRefreshEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The keyboard starts hidden, and the window resizes when it opens so the fields and
        // button can stay reachable.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Dispatches the back and change buttons by view id. Other ids, including the hidden right
     * button, do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int btnId = v.getId();

            if (btnId == R.id.title_left_button) {
                if (backListener != null) backListener.onBackClick(SettingsPasswordFragment.this);
            } else if (btnId == R.id.change_password_button) {
                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                // Validation also moves focus to the offending field for empty or space-containing
                // input.
                int validated = validatePasswords(oldPassword, newPassword, confirmPassword);
                if (validated == 0) {
                    // The dialog is shown before the request starts and is dismissed in both
                    // onSuccess and onFailure, which share this final reference.
                    final LoadingDialog loading = LoadingDialogs.create(activity);
                    loading.setCancelable(false);
                    loading.show();
                    UrlBuilder.requestPasswordChange(activity, 0,
                            oldPassword, newPassword, confirmPassword, new RequestCallback() {
                        @Override
                        public void onStart(int reqKey, String url) {
                        }

                        @Override
                        public void onSuccess(int reqKey, String url, BaseResponse response) {
                            loading.dismiss();
                            try {
                                ResponseStatus res = (ResponseStatus) response;
                                // The screen is left only when the response reports success with
                                // no error; any other reply keeps the user on the form.
                                if (!res.hasError() && res.isSuccess()) {
                                    if (backListener != null)
                                        backListener.onBackClick(SettingsPasswordFragment.this);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "onHttpSendSuccess - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onFailure(int reqKey, int httpStatus, ErrorResponse errorResponse) {
                            // The message comes from the server's error response. Exceptions while
                            // building or showing the dialog are logged instead of being thrown.
                            loading.dismiss();
                            try {
                                Dialog errorPopup = DialogHelper.create(activity, 0xff000000L, errorResponse.message, null);
                                errorPopup.show();
                            } catch (Exception e) {
                                Logger.warn(TAG, "onHttpSendSuccess - [requestUserPasswordChangePost] Exception=" + e);
                            }
                        }

                        @Override
                        public BaseResponse parseResponse(int code, String subCode, String rawResponse) {
                            // Supplies the ResponseStatus that onSuccess casts.
                            return BaseResponse.parseAs(ResponseStatus.class, rawResponse);
                        }
                    });
                } else {
                    // Maps each validation code to its message. The initial value covers any code
                    // outside 1 to 5.
                    int msgId = R.string.error_password_empty;
                    switch (validated) {
                        case 1:
                            msgId = R.string.error_password_empty;
                            break;
                        case 2:
                            msgId = R.string.error_password_length;
                            break;
                        case 3:
                            msgId = R.string.error_password_characters;
                            break;
                        case 4:
                            msgId = R.string.error_password_space;
                            break;
                        case 5:
                            msgId = R.string.error_password_confirm;
                            break;
                    }
                    Dialog error = DialogHelper.create(activity, 0xff000000L, msgId, null);
                    error.show();
                }
            }
        }
    };

    /**
     * Checks run in a fixed order: empty fields, then spaces, then the new password's length, then
     * its character kinds, then the confirmation match. The first failure decides the code.
     */
    private int validatePasswords(String oldPassword, String newPassword, String confirmPassword) {
        // 0 : validation ok
        // 1 : Empty Password
        // 2 : Invalid Length Password
        // 3 : missing required char kinds Password
        // 4 : include Space char Password
        // 5 : Confirm Password unmatch

        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordInput.requestFocus();
            return 1;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordInput.requestFocus();
            return 1;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordInput.requestFocus();
            return 1;
        }
        // Only the plain space character is looked for; other whitespace passes this check.
        if(oldPassword.indexOf(" ") != -1){
            oldPasswordInput.requestFocus();
            return 4;
        }
        if(newPassword.indexOf(" ") != -1){
            newPasswordInput.requestFocus();
            return 4;
        }
        if(confirmPassword.indexOf(" ") != -1){
            confirmPasswordInput.requestFocus();
            return 4;
        }
        // Accepts 9 to 30 characters inclusive. For example, an 8-character password returns 2,
        // and a 9-character one goes on to the pattern check.
        if(9 > newPassword.length() || 30 < newPassword.length()){
            return 2;
        }
        if(!isValidPassword(newPassword)){
            return 3;
        }
        // The match is checked last, so a mismatched confirmation is reported only once the new
        // password itself is acceptable.
        if(!newPassword.equals(confirmPassword)){
            return 5;
        }

        return 0;
    }

    /**
     * Requires the whole string to contain at least one letter, one of !@#$%^&*+=- and one digit,
     * with a length of 9 to 30. For example, "abc12345!" passes, while "abcdefgh1" fails for
     * lacking a special character.
     */
    private boolean isValidPassword(String target){
        final String pattern = "^(?=.*[a-zA-Z])(?=.*[!@#$%^&*+=-])(?=.*[0-9]).{9,30}";
        return Pattern.matches(pattern, target);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.settings_password_fragment, container, false);

        titleText = (TextView) ViewFinder.find(fragmentView, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(fragmentView, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(fragmentView, R.id.title_right_button);
        // The right title button has no use on this screen, so it is hidden but keeps its space in
        // the title bar.
        rightButton.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(clickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

        titleText.setText(R.string.settings_password_title);

        oldPasswordInput = (EditText) ViewFinder.find(fragmentView, R.id.edit_old_password);
        newPasswordInput = (EditText) ViewFinder.find(fragmentView, R.id.edit_new_password);
        confirmPasswordInput = (EditText) ViewFinder.find(fragmentView, R.id.edit_new_password_confirm);
        // Uses the same listener as the back button; onClick tells them apart by id.
        changeButton = (Button) ViewFinder.find(fragmentView, R.id.change_password_button);
        changeButton.setOnClickListener(clickListener);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
