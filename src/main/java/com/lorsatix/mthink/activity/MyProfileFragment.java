/*
 * Lets the signed-in user view and edit their own profile: display name, optional email, cell
 * phone, phone visibility, chat-invite setting and photo. onCreate looks up the cached contact for
 * the session user id. onCreateView binds the views, seeds fields and Boolean tags from that
 * contact and, when email is enabled, fetches the server's copy of the email. Text edits, picker
 * choices and photo changes call updateSaveButton, which enables Done only for valid input that
 * differs from the loaded profile. Done posts a ContactInfo built from the fields, uploading a
 * pending cropped photo first if there is one; a successful response updates the local record,
 * preferences and ChannelManager, then notifies the ProfileListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import api.UrlBuilder;
import api.RequestCallback;
import api.HttpCallback;
import config.AppConfig;
import app.chat.ChannelManager;
import dialog.ActionSheet;
import dialog.ActionSheet.ActionItem;
import dialog.ActionSheet.ActionSheetListener;
import dialog.DialogHelper;
import dialog.DialogHelper.ConfirmListener;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import picker.OptionPicker;
import picker.OptionPicker.OptionItem;
import app.settings.AppActions;
import app.settings.SettingsStore2;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseUser;
import util.StringFormatter;
import util.ViewUtils;

public class MyProfileFragment extends PageFragment {
    private static String TAG = "MyProfileFragment";

    /**
     * Callbacks to the host. onProfileSaved receives the profile returned by the server after a
     * save succeeds. onPasswordChange fires from the password row. onClose fires from the back
     * button, or after a failed email fetch once its error dialog is confirmed.
     */
    public interface ProfileListener {
        void onProfileSaved(MyProfileFragment fragment, TTTalkContent.ContactInfo profile);
        void onPasswordChange(MyProfileFragment fragment);

        void onClose(MyProfileFragment fragment);
    }

    /**
     * Stays null until setListener is called; every call site checks for null, so the fragment
     * runs without a host and the events are simply dropped.
     */
    private ProfileListener listener = null;

    private Activity activity = null;
    private SoftKeyboardHandle keyboardHandler = null;

    private View titleBar = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private CircleImageView photoImage = null;
    private TextView realNameText = null;
    private TextView deptNameText = null;
    private EditText emailInput = null;
    private EditText userNameInput = null;
    private EditText cellNumberInput = null;
    private View emailInfoView = null;
    private TextView phoneOpenText = null;
    private TextView chattInviteText = null;

    /**
     * Singleton store used only in onCreate to look up the cached contact for userId.
     */
    private TTTalkContent.ContentStore profileData = TTTalkContent.ContentStore.getInstance();
    private RequestManager requestManager = null;
    private SettingsStore2 prefsStore = null;

    /**
     * Cached snapshot that serves as the baseline for change detection in updateSaveButton. After
     * a successful save it is updated through update(activity, values) with the server's values.
     * onCreateView dereferences it, so the lookup in onCreate must find the user.
     */
    private TTTalkContent.ContactInfo userProfile = null;
    /**
     * Captured from the session when the fragment object is constructed. The Done handler reads
     * the session id again at tap time and uses that value for the save requests.
     */
    private String userId = AppConfig.UserSession.getUserId();

    /**
     * Camera output uri returned by pickPhotoFromCamera before the camera starts. onActivityResult
     * case 1 reads it back instead of reading the result intent.
     */
    private Uri photoUri = null;
    /**
     * Cropped photo waiting for upload. When non-null it counts as a change and sends the save
     * through the upload request first. Choosing the default photo sets it back to null.
     */
    private FileLoader.FileImage pendingImage = null;

    private ChannelManager localUserStore = null;

    /**
     * Set when the user picks the default photo. Cleared at each action-sheet choice and after a
     * successful save without a new image. While set, the save sends thumb "0" and, on success,
     * stores " " as the thumb and image urls.
     */
    private boolean photoRemoved = false;

    /**
     * Both flags are read from AppFeatures near the end of onCreateView. canEditName only disables
     * the name input; canEditPhone also controls phone validation and whether the phone is sent.
     */
    private boolean canEditName = false;
    private boolean canEditPhone = false;

    /**
     * Only assigned from a successful server fetch with a non-empty email. If it stays null,
     * myEmail.equals(null) is false, so any valid email counts as a change.
     */
    private String originalEmail = null;

    /**
     * Compares the cached thumb url with the one returned by the server. A null cached url always
     * counts as changed, so preferences get written. The result depends on userProfile's state at
     * the moment of the call.
     */
    private boolean isThumbChanged(TTTalkContent.ContactInfo profile) {
        final String oriThumbUrl = userProfile.thumbUrl;
        return ((oriThumbUrl == null) || (!oriThumbUrl.equals(profile.thumbUrl)));
    }

    /**
     * Same rule for the name: a null cached name counts as changed; otherwise it compares with
     * equals, which is case-sensitive.
     */
    private boolean isNameChanged(TTTalkContent.ContactInfo profile) {
        final String userName = userProfile.userName;
        return ((userName == null) || (!userName.equals(profile.userName)));
    }

    /**
     * Accepts what PhoneNumberUtils treats as really dialable (digits, '+', '*', '#') plus '-'.
     * For example "010-1234-5678" passes, but "010 1234" fails on the space.
     */
    private boolean isDialableChar(char c) {
        return (PhoneNumberUtils.isReallyDialable(c) || (c == '-'));
    }

    /**
     * Recomputes the Done button state from scratch on every call. Invalid input (empty name, bad
     * or empty email when enabled, empty phone when editable) returns early with the button
     * disabled, even if other fields changed. Otherwise isValidate becomes true if any field
     * differs from userProfile or originalEmail, if a cropped photo is pending, or if the photo
     * was removed while a thumbnail is set.
     */
    private void updateSaveButton() {
        boolean isValidate = false;

        String myName = userNameInput.getText().toString();
        String myNumber = cellNumberInput.getText().toString();

        // Uses the raw, untrimmed text, so adding a trailing space to an unchanged name counts as
        // a change.
        if (!myName.equals(userProfile.userName)) {
            isValidate = true;
            if (Logger.enabled) {
                Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myName=" + myName);
            }
        }

        // Only an empty string fails here; "  " passes and is rejected later by the Done handler
        // after trimming.
        if (TextUtils.isEmpty(myName)) {
            rightButton.setEnabled(false);
            return;
        }

        if (AppConfig.AppFeatures.isEmailEnabled()) {
            String myEmail = emailInput.getText().toString();
            if (TextUtils.isEmpty(myEmail) || !StringFormatter.isValidEmail(myEmail)) {
                rightButton.setEnabled(false);
                return;
            }

            if (!myEmail.equals(originalEmail)) {
                isValidate = true;
                if (Logger.enabled) {
                    Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myEmail=" + myEmail);
                }
            }
        }

        final AppActions features = TTTalkApplication.AppComponent.getActions();

        // The existing comment in onCreateView says feature 13 hides the phone section; when it is
        // on, neither the number nor its visibility is checked.
        if (canEditPhone && !features.isFeatureEnabled(13)) {
            if (TextUtils.isEmpty(myNumber)) {
                rightButton.setEnabled(false);
                return;
            } else {
                // PhoneNumberUtils.compare ignores formatting, so "010-1234-5678" against a stored
                // "01012345678" does not count as a change.
                if (!PhoneNumberUtils.compare(myNumber, userProfile.cellPhone)) {
                    isValidate = true;
                    if (Logger.enabled) {
                        Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myNumber=" + myNumber);
                    }
                }
            }

            // The tag holds a Boolean set in onCreateView before any watcher can fire, so this
            // unboxing cast has a value to read.
            boolean isOpen = (boolean) phoneOpenText.getTag();
            if (isOpen != userProfile.openCellPhone) {
                isValidate = true;
                if (Logger.enabled) {
                    Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isOpen=" + isOpen);
                }
            }
        } else if (!canEditPhone && !features.isFeatureEnabled(13)) {
            boolean isOpen = (boolean) phoneOpenText.getTag();
            if (isOpen != userProfile.openCellPhone) {
                isValidate = true;
                if (Logger.enabled) {
                    Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isOpen=" + isOpen);
                }
            }
        }

        // The chat-invite tag is compared in every case, even when onCreateView hides the chat
        // section.
        boolean isAllow = (boolean) chattInviteText.getTag();
        if (isAllow != userProfile.chattAllowed) {
            isValidate = true;
            if (Logger.enabled) {
                Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isAllow=" + isAllow);
            }
        }

        // A cropped image waiting for upload always enables saving.
        if (pendingImage != null) {
            isValidate = true;
        }
        // removing the photo counts as a change only while a thumbnail is still set
        if (photoRemoved) {
            if (!AppConfig.UserSession.getThumbUrl().equals(" "))
                isValidate = true;
        }
        rightButton.setEnabled(isValidate);
    }

    /**
     * Factory with no arguments; the fragment gets its user id from the session.
     */
    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    /**
     * Builds the outgoing profile from the current inputs, trimming the text. cellPhone stays null
     * when the phone is not editable, and openCellPhone keeps its default when feature 13 is on.
     * The email is read from its input even when the email row is hidden.
     */
    private TTTalkContent.ContactInfo buildUserProfile(String userId) {
        TTTalkContent.ContactInfo profile = new TTTalkContent.ContactInfo();
        profile.userId = userId;
        profile.userName = userNameInput.getText().toString().trim();

        final AppActions features = TTTalkApplication.AppComponent.getActions();

        if (!features.isFeatureEnabled(13)) {
            if (canEditPhone) {
                profile.cellPhone = cellNumberInput.getText().toString().trim();
            }

            profile.openCellPhone = (boolean) phoneOpenText.getTag();
        }
        profile.chattAllowed = (boolean) chattInviteText.getTag();

        profile.email = emailInput.getText().toString().trim();

        return profile;
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    /*********************************************************************
     * Super Class
     *********************************************************************/
    @Override
    public int getInvalidId() {
        return 19;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Despite its name, this hides the keyboard: if the keyboard handle reports it shown, the
     * keyboard is hidden for the name and phone inputs and the method returns true. It returns
     * false when the fragment is detached or no keyboard is shown.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (!isAdded()) {
            return false;
        }

        if ((keyboardHandler != null) &&
                (keyboardHandler.isShown())) {
            ViewUtils.hideKeyboard(activity, userNameInput);
            ViewUtils.hideKeyboard(activity, cellNumberInput);

            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so an earlier pendingImage is kept.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // image picked from the gallery
            case 0: {
                // With a multi-item ClipData, the loop overwrites uri on each item, so only the
                // last item's uri reaches the cropper.
                final ClipData clipData = ViewUtils.getClipData(data);
                Uri uri = null;
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uri = clipData.getItemAt(i).getUri();
                    }
                } else {
                    uri = data.getData();
                }
                // Every source is sent through the cropper with request code 2, so its result
                // returns to case 2 below, cropped to AppConfig.imageSize.
                CropImageActivity.start(this, uri, AppConfig.imageSize, 2);
                break;
            }

            // image taken with the camera
            case 1: {
                // The camera writes to the uri chosen before launch, so the stored photoUri is
                // used rather than the result intent.
                if (photoUri != null) {
                    CropImageActivity.start(this, photoUri, AppConfig.imageSize, 2);
                }
                break;
            }

            // cropped image
            case 2: {
                final Uri uri = data.getData();
                if (uri != null) {
                    final File file = FileLoader.getFileFromUri(uri);
                    // The image is used only if the resolved file exists; otherwise the crop is
                    // dropped and the button state is left unchanged.
                    if (file.exists()) {
                        if (Logger.enabled) {
                            Logger.debug(TAG, "onActivityResult - [RESULT_CROPED_IMAGE_DATA] uri=" + uri.toString());
                        }

                        ImageLoader.loadImage(requestManager, uri.toString(), photoImage);

                        String fileName = file.getName();
                        String filePath = file.getAbsolutePath();
                        long fileSize = file.length();
                        // Width and height are taken as the crop size rather than read from the
                        // file.
                        int width = AppConfig.imageSize;
                        int height = AppConfig.imageSize;
                        pendingImage = new FileLoader.FileImage(fileName, filePath, fileSize, width, height);

                        // A pending image alone is enough to enable Done.
                        updateSaveButton();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // ADJUST_RESIZE shrinks the window above the keyboard instead of covering the inputs, and
        // STATE_HIDDEN keeps the keyboard closed when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefsStore = SettingsStore2.getInstance(activity);
        localUserStore = ChannelManager.getInstance(activity);
        // Glide requests are tied to this fragment's lifecycle.
        requestManager = ImageLoader.withFragment(this);

        userProfile = profileData.getUser(userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.myinfo_fragment, container, false);

        final AppActions features = TTTalkApplication.AppComponent.getActions();

        if (Logger.enabled) {
            Logger.debug(TAG, "onCreateView - create view of ChattListFragment");
        }

        keyboardHandler = (SoftKeyboardHandle)ViewFinder.find(rootView, R.id.kayboar_handler);

        titleBar = ViewFinder.find(rootView, R.id.layout_title);
        titleBar.setVisibility(View.VISIBLE);

        ViewFinder.find(titleBar, R.id.title_background); // title background
        titleText = (TextView)ViewFinder.find(titleBar, R.id.title_title_text);
        leftButton = (Button)ViewFinder.find(titleBar, R.id.title_left_button);
        rightButton = (Button)ViewFinder.find(titleBar, R.id.title_right_button);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);

        titleText.setText(R.string.settings_my_profile);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        leftButton.setOnClickListener(clickListener);

        styleButton(rightButton, R.string.action_done);
        rightButton.setOnClickListener(clickListener);
        // Starts disabled; only updateSaveButton enables it after a real change.
        rightButton.setEnabled(false);

        photoImage = (CircleImageView)ViewFinder.find(rootView, R.id.user_photo_image);
        realNameText = (TextView)ViewFinder.find(rootView, R.id.user_real_name_text);
        deptNameText = (TextView)ViewFinder.find(rootView, R.id.user_dept_name_text);
        emailInput = (EditText)ViewFinder.find(rootView, R.id.edit_email_input);
        userNameInput = (EditText)ViewFinder.find(rootView, R.id.edit_user_name_input);
        cellNumberInput = (EditText)ViewFinder.find(rootView, R.id.edit_cell_number_input);
        phoneOpenText = (TextView)ViewFinder.find(rootView, R.id.phone_open_value_text);
        chattInviteText = (TextView)ViewFinder.find(rootView, R.id.chatt_invite_value_text);
        emailInfoView = ViewFinder.find(rootView, R.id.view_email_info);

        // When photos cannot be edited, the add-photo badge is hidden and no click listener is set
        // on the photo.
        if (!AppConfig.AppFeatures.isPhotoEditable()) {
            View photoButton = ViewFinder.find(rootView, R.id.user_photo_add_btn);
            photoButton.setVisibility(View.GONE);
        } else {
            photoImage.setOnClickListener(clickListener);
        }

        ViewFinder.find(rootView, R.id.phone_open_layout).setOnClickListener(clickListener);
        View chattInviteLayout = ViewFinder.find(rootView, R.id.chatt_invite_layout);
        chattInviteLayout.setOnClickListener(clickListener);
        if (AppConfig.AppFeatures.isPasswordChangeEnabled()) {
            ViewFinder.find(rootView, R.id.password_change_layout).setOnClickListener(clickListener);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            ViewFinder.find(rootView, R.id.password_layout).setVisibility(View.INVISIBLE);
        }

        // feature 13 hides the phone section
        if (features.isFeatureEnabled(13)) {
            ViewFinder.find(rootView, R.id.view_phone_info).setVisibility(View.GONE);
        }

        // The tags must be set before the name text is seeded below, because that setText fires
        // nameWatcher and updateSaveButton casts these tags.
        if (userProfile.openCellPhone) {
            phoneOpenText.setText(R.string.settings_value_allow);
            phoneOpenText.setTag(true);
        } else {
            phoneOpenText.setText(R.string.settings_value_not_allow);
            phoneOpenText.setTag(false);
        }

        if (userProfile.chattAllowed) {
            chattInviteText.setText(R.string.settings_value_allow);
            chattInviteText.setTag(true);
        } else {
            chattInviteText.setText(R.string.settings_value_not_allow);
            chattInviteText.setTag(false);
        }

        // Hides both the chat section and the invite row when chat is off for the session; the
        // invite tag is still set and still sent.
        if (!AppConfig.UserSession.isChatEnabled()) {
            View chatSection = ViewFinder.find(rootView, R.id.chatt_section_layout);
            chatSection.setVisibility(View.GONE);
            chattInviteLayout.setVisibility(View.GONE);
        }

        // The real name comes from the session; the department comes from the cached contact.
        realNameText.setText(AppConfig.UserSession.getRealName());
        deptNameText.setText(userProfile.deptName);

        final Locale locale = Locale.getDefault();
        final String country = locale.getCountry();

        if (AppConfig.AppFeatures.isEmailEnabled()) {
            final int emailMaxBytes = 320;
            final String emailCharset = "UTF-8";
            emailInput.setFilters(new InputFilter[]{new StringFormatter.MaxLengthFilter(emailMaxBytes, emailCharset)});

            // The text is seeded before the watcher is added, so this setText does not call
            // updateSaveButton.
            emailInput.setText(userProfile.email);

            emailInfoView.setVisibility(View.VISIBLE);
            // The email input shares nameWatcher, so email edits also recompute the button.
            emailInput.addTextChangedListener(nameWatcher);
        } else {
            emailInfoView.setVisibility(View.GONE);
        }

        final int nameMaxBytes = 60;
        final String nameCharset = "UTF-8";
        userNameInput.setFilters(new InputFilter[]{new StringFormatter.MaxLengthFilter(nameMaxBytes, nameCharset)});
        // Here the watcher is added before setText, so seeding the name runs updateSaveButton
        // once. With the name unchanged the button stays disabled.
        userNameInput.addTextChangedListener(nameWatcher);
        userNameInput.setText(userProfile.userName);

        cellNumberInput.addTextChangedListener(phoneWatcher);
        if (!TextUtils.isEmpty(userProfile.cellPhone)) {
            // The two-argument formatNumber with the default locale's country exists only from
            // Lollipop; older devices use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cellNumberInput.setText(PhoneNumberUtils.formatNumber(userProfile.cellPhone, country));
            } else {
                cellNumberInput.setText(PhoneNumberUtils.formatNumber(userProfile.cellPhone));
            }
        }

        // The thumbnail url is derived from the full image url, not read from thumbUrl.
        final String userThumb = UrlBuilder.getThumbUrl(userProfile.imageUrl);
        ImageLoader.loadUserThumbNoAnim(requestManager, userThumb, photoImage);

        // These are set after the fields are seeded, so updateSaveButton calls during seeding see
        // both flags as false.
        canEditName = AppConfig.AppFeatures.isNameEditable();
        canEditPhone = AppConfig.AppFeatures.isPhoneEditable();

        if (!canEditName) {
            userNameInput.setEnabled(false);
        }

        if (!canEditPhone) {
            cellNumberInput.setEnabled(false);
        }

        if (AppConfig.AppFeatures.isEmailEnabled()) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(int requestId, String requestTag, BaseResponse result) {
                    ResponseUser response = (ResponseUser)result;
                    // Only a successful response with a non-empty email replaces the seeded text.
                    // That setText fires nameWatcher and re-evaluates the button against the new
                    // originalEmail.
                    if (!result.isFailed()) {
                        if (!TextUtils.isEmpty(response.user.email)) {
                            originalEmail = response.user.email;
                            emailInput.setText(response.user.email);
                        }
                    }
                }

                @Override
                public void onFailure(int requestId, int requestTag, ErrorResponse result) {
                    // If the email cannot be fetched, the error dialog's confirm button closes the
                    // whole screen through onClose.
                    final ConfirmListener confirmListener = new ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (listener != null) {
                                listener.onClose(MyProfileFragment.this);
                            }
                        }
                    };

                    // Dialog creation is guarded because the response can arrive after the
                    // activity is gone; failures are only logged.
                    try {
                        DialogHelper.create(activity, 4278190080L, result.message, confirmListener).show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                    }
                }

                @Override
                public void onCancel(int requestId, String requestTag) { }

                @Override
                public BaseResponse parseResponse(int requestId, String requestTag, String json) {
                    BaseResponse result = new ResponseUser().parse(json);
                    return result;
                }
            };

            // Starts the fetch whose callback is defined above; it runs only when email is
            // enabled.
            UrlBuilder.requestMyUserProfile(activity, 0, userId, callback);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the watchers added in onCreateView from the name and phone inputs.
        userNameInput.removeTextChangedListener(nameWatcher);
        cellNumberInput.removeTextChangedListener(phoneWatcher);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Logger.enabled) {
            Logger.info(TAG, "onPause - Fragment Chatt");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.info(TAG, "onResume - Fragment Chatt");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /*********************************************************************
     * User Interface
     *********************************************************************/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes every tap in the screen by view id: back, Done, photo, the two option rows
            // and the password row.
            switch (v.getId()) {
                case R.id.title_left_button: {
                    if (listener != null) {
                        listener.onClose(MyProfileFragment.this);
                    }
                    break;
                }
                case R.id.title_right_button: {
                    // The raw text is kept for the per-character check below; the trimmed copy
                    // goes into the profile.
                    final String myNumber = cellNumberInput.getText().toString();
                    final String userId = AppConfig.UserSession.getUserId();
                    // A fresh key is generated for each save. It is passed as the token of the
                    // upload and of the following post. In the no-photo path, the thumb value
                    // takes that argument slot instead.
                    final String authToken = StringFormatter.generateKey();

                    final TTTalkContent.ContactInfo profile = buildUserProfile(userId);

                    final AppActions features = TTTalkApplication.AppComponent.getActions();

                    // Repeats the phone checks at tap time: empty input, any character outside
                    // isDialableChar, then an empty trimmed value each show an error and stop the
                    // save.
                    if (canEditPhone && !features.isFeatureEnabled(13)) {
                        if (TextUtils.isEmpty(myNumber)) {
                            DialogHelper.create(activity, 4278190080L, R.string.error_empty_user_cellphone, null).show();
                            return;
                        }

                        for (char c : myNumber.toCharArray()) {
                            if (!isDialableChar(c)) {
                                DialogHelper.create(activity, 4278190080L, R.string.error_phone_allow_only_number, null).show();
                                return;
                            }
                        }

                        if (TextUtils.isEmpty(profile.cellPhone)) {
                            DialogHelper.create(activity, 4278190080L, R.string.error_empty_user_cellphone, null).show();
                            return;
                        }
                    }

                    // Checked on the trimmed name, so "  " is rejected here although
                    // updateSaveButton allowed it.
                    if (TextUtils.isEmpty(profile.userName)) {
                        DialogHelper.create(activity, 4278190080L, R.string.error_empty_user_name, null).show();
                        return;
                    }

                    // The loading dialog is dismissed in each success and failure callback of both
                    // paths below.
                    final LoadingDialog loadingDialog = LoadingDialogs.create(activity);
                    loadingDialog.show();

                    // Two paths: with a new photo, upload first and post the profile from the
                    // upload's success; otherwise post directly, with thumb "0" when the photo was
                    // removed.
                    if ((pendingImage != null) && !photoRemoved) {
                        final HttpCallback uploadCallback = new HttpCallback() {
                            @Override
                            public BaseResponse parseResponse(int requestId, String requestTag, String json) {
                                // The upload response is not parsed; onSuccess receives a null
                                // result and does not read it.
                                return null;
                            }

                            @Override
                            public void onProgress(int requestId, String requestTag, float progress) {
                            }

                            @Override
                            public void onSuccess(int requestId, String requestTag, BaseResponse result) {
                                // Posts the profile only after the upload has succeeded, reusing
                                // the same authToken.
                                final RequestCallback requestCallback = new RequestCallback() {
                                    @Override
                                    public BaseResponse parseResponse(int requestId, String requestTag, String json) {
                                        BaseResponse result = BaseResponse.parseAs(ResponseUser.class, json);
                                        return result;
                                    }

                                    @Override
                                    public void onSuccess(int requestId, String requestTag, BaseResponse result) {
                                        loadingDialog.dismiss();

                                        ResponseUser response = (ResponseUser) result;
                                        if (!result.isFailed()) {
                                            final TTTalkContent.ContactInfo profile = response.user;

                                            // Writes the server's returned values, not the local
                                            // inputs, into the cached contact, including the new
                                            // thumb and image urls.
                                            final ContentValues values = new ContentValues();
                                            values.put("user_name", profile.userName);
                                            values.put("cell_phone", profile.cellPhone);
                                            values.put("open_cell_phone", profile.openCellPhone);
                                            values.put("chatt_allow", profile.chattAllowed);
                                            values.put("thumb_url", profile.thumbUrl);
                                            values.put("image_url", profile.imageUrl);
                                            userProfile.update(activity, values);

                                            // Session preferences are rewritten only when the name
                                            // or thumb differs, with one editor for both values.
                                            if (isNameChanged(profile) || isThumbChanged(profile)) {
                                                SharedPreferences.Editor editor = prefsStore.openEditor();
                                                prefsStore.setUserName(editor, profile.userName);
                                                prefsStore.setUserThumbUrl(editor, profile.thumbUrl);
                                                prefsStore.commitEditor(editor);
                                            }

                                            // Also saves the returned profile through
                                            // ChannelManager before the host is told.
                                            localUserStore.saveUser(profile);

                                            if (listener != null) {
                                                listener.onProfileSaved(MyProfileFragment.this, profile);
                                            }
                                        } else {
                                            // A parsed response marked failed shows a generic
                                            // invalid-response error and keeps the screen open.
                                            try {
                                                DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                                            } catch (Exception e) {
                                                Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int requestId, int requestTag, ErrorResponse result) {
                                        loadingDialog.dismiss();

                                        try {
                                            DialogHelper.create(activity, 4278190080L, result.message, null).show();
                                        } catch (Exception e) {
                                            Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
                                        }
                                    }

                                    @Override
                                    public void onCancel(int requestId, String requestTag) {

                                    }
                                };

                                UrlBuilder.requestMyUserProfilePost(activity, 0, userId, authToken, profile, requestCallback);
                            }

                            @Override
                            public void onFailure(int requestId, int requestTag, ErrorResponse result) {
                                loadingDialog.dismiss();

                                try {
                                    DialogHelper.create(activity, 4278190080L, result.message, null).show();
                                } catch (Exception e) {
                                    Logger.error(TAG, "onHttpSendSuccess - [requestUploadUserImage] Exception=" + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onCancel(int requestId, String requestTag) {

                            }
                        };

                        // Starts the photo path; everything after the upload runs inside its
                        // callbacks.
                        UrlBuilder.requestUploadUserImage(activity, 0, userId, authToken, pendingImage, uploadCallback);
                    } else {
                        // Null means the thumb is left unchanged; "0" asks for removal.
                        String thumb = null;
                        if (photoRemoved) {
                            thumb = "0";
                        }
                        final RequestCallback requestCallback = new RequestCallback() {
                            @Override
                            public BaseResponse parseResponse(int requestId, String requestTag, String json) {
                                BaseResponse result = BaseResponse.parseAs(ResponseUser.class, json);
                                return result;
                            }

                            @Override
                            public void onSuccess(int requestId, String requestTag, BaseResponse result) {
                                loadingDialog.dismiss();

                                ResponseUser response = (ResponseUser) result;
                                if (!result.isFailed()) {
                                    final TTTalkContent.ContactInfo profile = response.user;

                                    final ContentValues values = new ContentValues();
                                    values.put("user_name", profile.userName);
                                    values.put("cell_phone", profile.cellPhone);
                                    values.put("open_cell_phone", profile.openCellPhone);
                                    values.put("chatt_allow", profile.chattAllowed);
                                    // The removal stores " " for both urls and in preferences, the
                                    // same value updateSaveButton compares against. Resetting the
                                    // flag stops a later edit from counting the removal again.
                                    if (photoRemoved) {
                                        values.put("thumb_url", " ");
                                        values.put("image_url", " ");
                                        SharedPreferences.Editor editor = prefsStore.openEditor();
                                        prefsStore.setUserThumbUrl(editor, " ");
                                        prefsStore.commitEditor(editor);
                                        photoRemoved = false;
                                    }
                                    userProfile.update(activity, values);

                                    // Only the name is synced to preferences here; the thumb was
                                    // handled above when removed.
                                    if (isNameChanged(profile)) {
                                        SharedPreferences.Editor editor = prefsStore.openEditor();
                                        prefsStore.setUserName(editor, profile.userName);
                                        prefsStore.commitEditor(editor);
                                    }

                                    localUserStore.saveUser(profile);

                                    if (listener != null) {
                                        listener.onProfileSaved(MyProfileFragment.this, profile);
                                    }
                                } else {
                                    try {
                                        DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int requestId, int requestTag, ErrorResponse result) {
                                loadingDialog.dismiss();

                                try {
                                    DialogHelper.create(activity, 4278190080L, result.message, null).show();
                                } catch (Exception e) {
                                    Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onCancel(int requestId, String requestTag) {

                            }
                        };

                        // Posts the profile directly; thumb is null unless the photo was removed.
                        UrlBuilder.requestMyUserProfilePost(activity, 0, userId, thumb, profile, requestCallback);
                    }

                    break;
                }
                case R.id.user_photo_image: {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Marshmallow+ Permission APIs
                        if (!Permissions.b(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            // first check. request permission
                            String[] permission = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                            Permissions.Options ob = new Permissions.Options();
                            String permission_name = getResources().getString(R.string.permission_external_stroage);
                            String reason = String.format(getResources().getString(R.string.permission_content), permission_name);
                            ob.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
                            ob.setSettingsText(getResources().getString(R.string.settings_title));
                            ob.setSettingsDialogMessage(reason);
                            // The handler's onGranted does nothing and the tap returns next, so
                            // the action sheet opens only on a later tap.
                            Permissions.check(activity, permission, null, ob, new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                }
                            });
                            return;
                        }
                    }
                    // Three choices: gallery, camera and default image. The default image is
                    // handled by the switch's default branch.
                    final ArrayList<ActionItem> actionItems = new ArrayList<>();
                    actionItems.add(new ActionItem(R.string.action_photo));
                    actionItems.add(new ActionItem(R.string.action_camera));
                    actionItems.add(new ActionItem(R.string.action_default_profile_img));

                    final ActionSheetListener actionSheetListener = new ActionSheetListener() {
                        @Override
                        public void onSelected(DialogInterface dialog, ActionItem actionItem) {
                            try {
                                // Cleared before every choice, so choosing gallery or camera after
                                // the default image cancels the removal.
                                photoRemoved = false;
                                switch (actionItem.titleRes) {
                                    case R.string.action_photo: {
                                        pickPhotoFromGallery(0);
                                        break;
                                    }

                                    case R.string.action_camera: {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // Marshmallow+ Permission APIs
                                            if (!Permissions.b(activity, "android.permission.CAMERA")) {
                                                // first check. request permission
                                                String[] permission = new String[]{"android.permission.CAMERA"};
                                                Permissions.Options ob = new Permissions.Options();
                                                String permission_name = getResources().getString(R.string.permission_external_stroage);
                                                String reason = String.format(getResources().getString(R.string.permission_content), permission_name);
                                                ob.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
                                                ob.setSettingsText(getResources().getString(R.string.settings_title));
                                                ob.setSettingsDialogMessage(reason);
                                                Permissions.check(activity, permission, null, ob, new PermissionHandler() {
                                                    @Override
                                                    public void onGranted() {
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                        // The uri is stored so onActivityResult case 1 can hand it
                                        // to the cropper.
                                        photoUri = pickPhotoFromCamera(1);
                                        break;
                                    }

                                    default: {
                                        // Removing the photo also drops any pending crop, shows
                                        // the bundled default thumbnail, and rechecks whether the
                                        // removal is a real change.
                                        photoRemoved = true;
                                        pendingImage = null;
                                        photoImage.setImageDrawable(getResources().getDrawable(R.drawable.default_user_thumb));
                                        updateSaveButton();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "onSelected - Exception=" + e.getMessage(), e);
                            }
                        }
                    };

                    ActionSheet.create(activity, actionItems, actionSheetListener).show();
                    break;
                }
                case R.id.chatt_invite_layout: {
                    // The tag becomes true only for the allow item; any other item means false.
                    // The label uses the chosen item's text.
                    final OptionPicker optionPicker = new OptionPicker(activity);
                    optionPicker.addItem(new OptionItem(R.string.settings_value_allow));
                    optionPicker.addItem(new OptionItem(R.string.settings_value_not_allow));
                    optionPicker.setOnSelectListener(new OptionPicker.OptionSelectListener() {
                        @Override
                        public void onSelected(OptionPicker optionPicker, OptionItem item) {
                            if (item.titleId == R.string.settings_value_allow) {
                                chattInviteText.setTag(true);
                            } else {
                                chattInviteText.setTag(false);
                            }

                            chattInviteText.setText(item.titleId);
                            updateSaveButton();
                        }
                    });
                    optionPicker.show(v);
                    break;
                }
                case R.id.phone_open_layout: {
                    // Same two-choice picker as the invite row, driving the phone-visibility tag
                    // that buildUserProfile and updateSaveButton read.
                    final OptionPicker optionPicker = new OptionPicker(activity);
                    optionPicker.addItem(new OptionItem(R.string.settings_value_allow));
                    optionPicker.addItem(new OptionItem(R.string.settings_value_not_allow));
                    optionPicker.setOnSelectListener(new OptionPicker.OptionSelectListener() {
                        @Override
                        public void onSelected(OptionPicker optionPicker, OptionItem item) {
                            if (item.titleId == R.string.settings_value_allow) {
                                phoneOpenText.setTag(true);
                            } else {
                                phoneOpenText.setTag(false);
                            }

                            phoneOpenText.setText(item.titleId);
                            updateSaveButton();
                        }
                    });
                    optionPicker.show(v);
                    break;
                }
                case R.id.password_change_layout: {
                    // Called only to hide the keyboard before handing off; the return value is
                    // ignored.
                    isLoadMoreEnabled();

                    if (listener != null) {
                        listener.onPasswordChange(MyProfileFragment.this);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Shared by the name and email inputs; only afterTextChanged acts, once per edit.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSaveButton();
        }
    };

    /**
     * The base class reformats the number as it is typed; the button is recomputed after that
     * formatting pass.
     */
    private PhoneNumberFormattingTextWatcher phoneWatcher = new PhoneNumberFormattingTextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            updateSaveButton();
        }
    };
}
