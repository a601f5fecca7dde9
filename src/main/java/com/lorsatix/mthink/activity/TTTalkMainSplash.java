package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.ui.ViewFinder;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

import org.json.JSONObject;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewCompat;
import app.chat.ActivityStack;
import app.chat.ChannelManager;
import app.chat.ChannelManager.ChannelListener;
import app.chat.BackgroundTask.FeedListener;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.ErrorDialogs;
import dialogs.LoginDialog;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import logging.Logger;
import api.RequestCallback;
import api.HttpTaskUtil;
import api.HttpTasks;
import api.UrlBuilder;
import app.settings.AppActions;
import app.settings.SettingsStore2;
import push.PushManager;
import app.response.AgreementResponse;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.LoginResponse;
import app.response.LoginUserResponse;
import util.TaskRunner;

/**
 * Splash entry point. With a stored agreement it shows the loading state and reconnects the chat
 * channel at once. Otherwise it walks through the agreement view, the login dialog, optional SRV
 * discovery and login, then the channel connect and the unread-count fetch. It finishes after
 * handing off to the main or notice screen.
 */
public class TTTalkMainSplash extends Activity {
    private static final String TAG = "TTTalkMainSplash";

    public static String LAUNCH_ERROR_EXTRA = "splash_launch_error";

    protected View loadingStateLayout = null;        //로딩시 보이는 화면
    protected View loginProgressLayout = null;
    protected View loginBottomLayout = null;
    private TextView findPasswordButton = null;

    LayoutInflater layoutInflater = null;
    View agreementView = null;

    protected LoginDialog progressDialog = null;
    HttpTasks.HttpTask loginRequest = null;

    protected String userId = null;
    protected String password = null;

    SettingsStore2 userSettings = null;
    ChannelManager chatManager = null;

    String currentUserId = AppConfig.UserSession.getUserId();

    protected boolean agreeEnabled = true;
    protected String extraParam = null;

    public boolean finished = false;
    boolean isHitPackage = false;

    View.OnClickListener findPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_find_passwd) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppConfig.UserSession.getBaseUrl() + "/web/#/findPasswd"));
                startActivity(intent);
            }
        }
    };

    protected RequestCallback loginCallback = new RequestCallback() {

        @Override
        public void onFailure ( final int requestCode, final int i, final ErrorResponse errorResponse){
            // Errors are handled 450 ms later on the progress layout's handler, so the UI work
            // runs on the main thread. The login dialog comes back before the error dialog opens
            // on top of it, so the user can retry.
            loginProgressLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginProgress(true);
                    int errorCode = errorResponse.code;

                    // Only the positive button retries. That retry goes through
                    // createLoginRequestForUser, which asks the server to reset the old token
                    // (mode 2). Any other button just leaves the restored login dialog.
                    if (errorCode == 40102) {
                        DialogHelper.create(TTTalkMainSplash.this, 4278190335L, errorResponse.message, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int action) {
                                dialog.dismiss();
                                if (DialogInterface.BUTTON_POSITIVE == action) {
                                    showLoginProgress(false);
                                    if (null != progressDialog)
                                        progressDialog.dismiss();

                                    if (Logger.enabled) {
                                        Logger.debug(TAG, "requestLoginWithReset - Login after reset old token in server");
                                    }

                                    //Login with reset old token
                                    loginRequest = createLoginRequestForUser(userId);
                                }
                            }
                        }).show();
                    } else if (errorCode == 40106) {
                        // Both of these code groups close the splash once the user answers the
                        // dialog.
                        ErrorDialogs.show(TTTalkMainSplash.this, errorResponse, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int action) {
                                finish();
                            }
                        });
                    } else if (errorCode == 40123 || errorCode == 40122) {
                        ErrorDialogs.show(TTTalkMainSplash.this, errorResponse, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int action) {
                                finish();
                            }
                        });
                    } else {
                        DialogHelper.create(TTTalkMainSplash.this, 4278190080L, errorResponse.message, null).show();
                    }
                }
            }, 450);
        }

        @Override
        public void onSuccess ( int requestCode, String url, BaseResponse baseResponse){

            // Ensured on every response on API 26+, before either branch runs, so the channel
            // exists before the chat connect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Session.ensureNotificationChannel(TTTalkMainSplash.this);
            }

            // 1: agreement state request
            if (requestCode == 1) {
                AgreementResponse agreementResponse = (AgreementResponse) baseResponse;
                // Only the exact value "0" skips the agreement screen and logs in directly. An
                // empty value or any other value shows the agreement view.
                if (!TextUtils.isEmpty(agreementResponse.displayAgreeYn) && agreementResponse.displayAgreeYn.equals("0")) {
                    loginRequest = createLoginRequest(isHitPackage, false, userId, password, agreeEnabled, extraParam);
                } else {
                    final ViewGroup rootLayout = (ViewGroup) ViewFinder.find(TTTalkMainSplash.this, R.id.rootLayout);
                    agreementView = layoutInflater.inflate(R.layout.layout_personal_info_agreement, null);
                    Button agreeButton = (Button) ViewFinder.find(agreementView, R.id.btn_agree);

                    String agreement = TTTalkApplication.AppComponent.getActions().getName();
                    bindAgreementText(agreementView, agreeButton, agreement);

                    agreeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // agreeEnabled starts true and is only read here, so the
                            // required-items warning shows only if something else clears it.
                            if (!agreeEnabled) {
                                DialogHelper.create(TTTalkMainSplash.this, 4278190080L, "필수항목 동의 후 서비스 이용이 가능합니다.", null).show();
                                return;
                            }
                            // Slides the view down by its own measured height while fading it. It
                            // is removed only when the animation ends.
                            ViewCompat.animate(agreementView)
                                    .translationY(agreementView.getMeasuredHeight())
                                    .alpha(0.1f)
                                    .setDuration(300)
                                    .setListener(new ViewPropertyAnimatorListener() {
                                        @Override
                                        public void onAnimationStart(View view) {

                                        }

                                        @Override
                                        public void onAnimationEnd(View view) {

                                            rootLayout.removeView(agreementView);
                                            loadingStateLayout.setVisibility(View.GONE);
                                            loginProgressLayout.setVisibility(View.INVISIBLE);
                                            loginBottomLayout.setVisibility(View.GONE);

                                            showLoginProgress(false);
                                            // Request code 3 reports to requestCallback, which
                                            // starts the login only when the update succeeds.
                                            UrlBuilder.requestAgreementUpdate(TTTalkMainSplash.this, 3, userId, requestCallback);
                                        }

                                        @Override
                                        public void onAnimationCancel(View view) {
                                        }
                                    }).start();


                        }
                    });

                    rootLayout.addView(agreementView);

                }
            } else {
                // Any request code other than 1 lands here as a LoginUserResponse. This cast must
                // stay in step with parseResponse.
                LoginUserResponse res = (LoginUserResponse) baseResponse;

                if (!res.isFailed()) {
                    // All session fields go into one editor and are committed together, so a
                    // failed login never leaves a half-written session.
                    SharedPreferences.Editor editor = userSettings.openEditor();
                    userSettings.setLoginId(editor, res.loginAccnt);
                    userSettings.setUserNo(editor, res.userNo);
                    userSettings.setUserId(editor, res.userId);
                    userSettings.setUserRealName(editor, res.userNameReal);
                    userSettings.setUserName(editor, res.userName);
                    userSettings.setUserThumbUrl(editor, res.thumbUrl);
                    userSettings.setNetAccessKey(editor, res.accessKey);
                    userSettings.setMqttClientId(editor, res.clientId);
                    userSettings.setCustomerId(editor, res.custId);
                    userSettings.setLoginTime(editor, res.serverTime);
                    userSettings.commitEditor(editor);

                    // The field was first set from the stored session when the activity was built.
                    // Updating it here makes loadNoticeCount ask for the user who just logged in.
                    currentUserId = res.userId;

                    if (Logger.enabled) {
                        Logger.debug(TAG, "onHttpSendSuccess - Login Success ==============================================================================");
                        Logger.debug(TAG, "onHttpSendSuccess - Login Success, userId=" + res.userId + ", clientId=" + res.clientId);
                        Logger.debug(TAG, "onHttpSendSuccess - Login Success ==============================================================================");
                    }

                    // The connect result arrives in chatEventListener, whose onInitResult and
                    // onError lead either to finish() or to loadNoticeCount.
                    chatManager.connect(true);
                } else {
                    showLoginProgress(true);
                    String errorMessage = getResources().getString(R.string.error_network_invalid_reponse);
                    DialogHelper.create(TTTalkMainSplash.this, 4278190080L, errorMessage, null).show();
                }
            }
        }

        @Override
        public void onStart (int requestCode, String url){

        }

        @Override
        public BaseResponse parseResponse ( int requestCode, String url, String body){
            BaseResponse response = null;
            if (requestCode == 1) {
                response = BaseResponse.parseAs(AgreementResponse.class, body);
            } else {
                response = BaseResponse.parseAs(LoginUserResponse.class, body);
            }
            return response;
        }
    };

    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onFailure ( final int requestCode, final int i, final ErrorResponse errorResponse){
            loginProgressLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginProgress(true);

                    // The login dialog returns in every case. An error dialog is added only when
                    // the server sent a message.
                    if (TextUtils.isEmpty(errorResponse.message) == false) {

                        DialogHelper.create(TTTalkMainSplash.this, 4278190080L, errorResponse.message, null).show();
                    }
                }
            }, 450);
        }

        @Override
        public void onSuccess ( int requestCode, String url, BaseResponse baseResponse){
            LoginResponse loginResponse = (LoginResponse) baseResponse;
            if (!loginResponse.isFailed()) {
                loginRequest = createLoginRequest(isHitPackage, false, userId, password, agreeEnabled, extraParam);

            } else {
                // A failure with an empty message shows nothing and leaves the progress layout as
                // it is.
                if (TextUtils.isEmpty(loginResponse.message) == false) {
                    DialogHelper.create(TTTalkMainSplash.this, 4278190080L, loginResponse.message, null).show();
                    showLoginProgress(true);
                }

            }

        }

        @Override
        public void onStart (int requestCode, String url){

        }

        @Override
        public BaseResponse parseResponse ( int requestCode, String url, String body){

            Logger.debug(TAG, "onHttpSendResponse : " + body);
            return BaseResponse.parseAs(LoginResponse.class, body);
        }
    };


    protected LoginDialog.LoginListener loginSubmitListener = new LoginDialog.LoginListener() {

        @Override
        public void onLogin(final DialogInterface dialog, String userId, String password) {

            // Kept on the activity because retries, the agreement update, the reset login and the
            // ID-equals-password check in openMainActivity all read these fields later.
            TTTalkMainSplash.this.userId = userId;
            TTTalkMainSplash.this.password = password;
            boolean phoneFeatureLack = false;
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Login is blocked only on API 23+ when ANDROID_ID equals this fixed value and
            // READ_PHONE_STATE is not granted. The permission handlers do nothing, so the user
            // must submit the login again after granting.
            if ("9774d56d682e549c".equals(android_id) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( !Permissions.b(TTTalkMainSplash.this,Manifest.permission.READ_PHONE_STATE))
                    phoneFeatureLack = true;
            }
            if (phoneFeatureLack == true) {
                DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.permission_info_phone_state, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        dialog.dismiss();
                        String permissions[] = {
                                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG
                        };
                        Permissions.Options options = new Permissions.Options();
                        String message = String.format(TTTalkMainSplash.this.getResources().getString(R.string.permission_content), TTTalkMainSplash.this.getResources().getString(R.string.permission_phone_state));
                        options.setSettingsDialogTitle(TTTalkMainSplash.this.getResources().getString(R.string.permission_title));
                        options.setSettingsText(TTTalkMainSplash.this.getResources().getString(R.string.settings_title));
                        options.setSettingsDialogMessage(message);

                        Permissions.check(TTTalkMainSplash.this, permissions, null, options, new PermissionHandler() {

                            @Override
                            public void onDenied(Context context, ArrayList<String> permissions) {
                            }

                            @Override
                            public void onGranted() {
                            }


                        });
                    }
                }).show();
            } else {
                //GW 자동 인식
                final AppActions actions = TTTalkApplication.AppComponent.getActions();
                // Feature 2 turns on server discovery from the domain part of the user ID.
                boolean isNeedDiscover = actions.isFeatureEnabled(2);

                if (isNeedDiscover) {
                    if (userId.indexOf("@") > 0) {
                        final String domain = userId.substring(userId.indexOf("@") + 1);
                        // The DNS lookups run off the main thread. onPostExecute brings the result
                        // back to the main thread to touch the dialog.
                        TaskRunner.execute(new AsyncTask<Void, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(Void... params) {
                                int result = -1;

                                try {
                                    // 33: SRV record type
                                    Lookup dnsHttp = new Lookup("_mthink-web._tcp." + domain, 33);
                                    Record[] webServers = dnsHttp.run();

                                    Lookup dnsMqtt = new Lookup("_mthink-mqtt._tcp." + domain, 33);
                                    Record[] mqttServers = dnsMqtt.run();

                                    // Both services must resolve before any URL is stored. Only
                                    // the first record of each is used, with no ordering by
                                    // priority or weight.
                                    if (webServers != null && mqttServers != null) {

                                        SRVRecord webSRV = (SRVRecord) webServers[0];
                                        SRVRecord mqttSRV = (SRVRecord) mqttServers[0];
                                        String webUrl = webSRV.getTarget().toString();
                                        String mqttUrl = mqttSRV.getTarget().toString();

                                        // Drops the trailing root dot of the SRV target:
                                        // "web.corp.test." becomes "web.corp.test" and then the
                                        // https form of that host. The web port is stored
                                        // separately.
                                        webUrl = webUrl.substring(0, webUrl.lastIndexOf("."));
                                        webUrl = String.format("https://%s", webUrl);
                                        actions.setTitle(webUrl);
                                        actions.setMode(webSRV.getPort());

                                        mqttUrl = mqttUrl.substring(0, mqttUrl.lastIndexOf("."));

                                        mqttUrl = String.format("tcp://%s:%d", mqttUrl, mqttSRV.getPort());
                                        actions.setKey(mqttUrl);

                                        result = 0;
                                    }
                                } catch (Exception ex) {
                                    Logger.error(TAG, "onLoginSubmit - Exception=" + ex.getMessage(), ex);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {

                                // Only 0 means both records were stored. An exception or a null
                                // result keeps the login dialog open and shows the not-found
                                // error.
                                if (result == 0) {
                                    showLoginProgress(false);
                                    dialog.dismiss();
                                    // Reads the fields rather than the onLogin parameters. Both
                                    // hold the same values, set at the top of onLogin.
                                    TTTalkMainSplash.this.loginRequest = createLoginRequest(isHitPackage, false, TTTalkMainSplash.this.userId, TTTalkMainSplash.this.password, agreeEnabled, extraParam);
                                } else {
                                    DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_dns_server_url_notfound, null).show();
                                }
                            }
                        }, new Void[0]);
                    } else {

                        // Discovery needs a domain, so an ID without one cannot log in while
                        // feature 2 is on.
                        DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_dns_user_id_format, null).show();
                    }
                } else {
                    showLoginProgress(false);
                    dialog.dismiss();
                    TTTalkMainSplash.this.loginRequest = createLoginRequest(isHitPackage, false, TTTalkMainSplash.this.userId, TTTalkMainSplash.this.password, agreeEnabled, extraParam);

                }
            }
        }
    };

    /**
     * Cancelling the login dialog closes the splash entirely.
     */
    protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Cleared so that showLoginProgress(true) builds a new dialog instead of reusing a
            // dismissed one.
            progressDialog = null;
        }
    };

    /**
     * @brief ChannelListener binder
     */
    private ChannelListener chatEventListener = new ChannelListener() {

        @Override
        public void onErrorCode(int resultCode) {
            // A result code of 0 is handled as a failed start. The empty-cache message is shown
            // and the splash finishes when it is dismissed.
            if (resultCode == 0) {
                Dialog dialog = DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_empty_user_cache, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Attached after show(), yet it still runs for the button's dismiss, because that
                // happens only later on a user click.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                loadNoticeCount();
            }
        }

        @Override
        public void onLoginResult(String clientId, boolean online) {
        }

        @Override
        public void onTagsLoaded(FeedListener callback, TTTalkContent.Tag[] members) {
        }

        @Override
        public void onQuestionsLoaded(FeedListener callback, TTTalkContent.Group[] groups) {
        }

        @Override
        public void onChannelsLoaded(FeedListener callback, TTTalkContent.Channel[] channels) {
        }

        @Override
        public void onNameChanged(FeedListener callback, String clientId) {
        }

        @Override
        public void onUnreadCount(int count) {
        }

        @Override
        public void onResultLoaded(ErrorResponse error) {
            int errorCode = error.code;

            // Same split as in loginCallback: these codes close the splash once the dialog is
            // answered.
            if (errorCode == 40106) {
                ErrorDialogs.show(TTTalkMainSplash.this, error, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        finish();
                    }
                });
            } else if (errorCode == 40123 || errorCode == 40122) {
                ErrorDialogs.show(TTTalkMainSplash.this, error, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        finish();
                    }
                });
            } else {
                // This value means no cache has been saved yet, so there is nothing to fall back
                // on and the splash closes. With a cache, startup goes on despite the error.
                if (userSettings.getLastCacheTime().equals("19700101000000")) {
                    String errorMessage = error.message;

                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getResources().getString(R.string.error_empty_user_cache);
                    }

                    Dialog dialog = DialogHelper.create(TTTalkMainSplash.this, 4278190080L, errorMessage, new DialogHelper.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int action) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    TTTalkMainSplash.this.loadNoticeCount();
                }
            }
        }

        @Override
        public void onLoadStarted(FeedListener callback) {
        }

        @Override
        public void onEndReached(FeedListener callback) {
        }

        @Override
        public void onItemsLoaded(FeedListener callback, TTTalkContent.ContactInfo[] contacts) {
        }

        @Override
        public void onConnected(FeedListener callback) {
        }

        @Override
        public void onDisconnected(FeedListener callback) {
        }

        @Override
        public void onMessagesLoaded(FeedListener callback, String ymd, TTTalkContent.CalendarEvent[] events) {
        }

        @Override
        public void onMessageEdited(FeedListener callback, TTTalkContent.CalendarEvent event) {
        }

        @Override
        public void onMessagesAppended(FeedListener callback, String ymd, TTTalkContent.CalendarEvent[] events) {
        }

        @Override
        public void onChatMessage(FeedListener callback, String ymd, TTTalkContent.CalendarEvent event) {
        }

        @Override
        public void onMessageDeleted(FeedListener callback, TTTalkContent.CalendarEvent event) {
        }

        @Override
        public void onRemoved(FeedListener callback, String ymd) {
        }

        @Override
        public void onTopicChanged(FeedListener callback, String keyword) {
        }

        @Override
        public void onIndexChanged(int page) {
        }

        @Override
        public void onLoadFinished(FeedListener callback) {
        }

        @Override
        public void onUserStatus(FeedListener callback, int tab, String messageId, boolean flagged) {
        }

        @Override
        public void onCountChanged(FeedListener callback, int totalUnread) {
        }

        @Override
        public void onTransferProgress(FeedListener callback, int tab, String feedId, long time, int unreads) {
        }

        @Override
        public void onSessionChanged(FeedListener callback, String feedId, boolean flagged, int tab) {
        }

        @Override
        public void onClosed(FeedListener callback) {
        }

        @Override
        public void onReplyAdded(FeedListener callback, TTTalkContent.ChatRoom room) {
        }

        @Override
        public void onReactionAdded(FeedListener callback, TTTalkContent.ChatRoom room) {
        }

        @Override
        public void onReactionRemoved(FeedListener callback, TTTalkContent.ChatRoom room) {
        }

        @Override
        public void onPollCreated(FeedListener callback, TTTalkContent.Poll poll) {
        }

        @Override
        public void onPollUpdated(FeedListener callback, TTTalkContent.Poll poll) {
        }

        @Override
        public void onPollClosed(FeedListener callback, TTTalkContent.Poll poll) {
        }

        @Override
        public void onMenusLoaded(FeedListener callback, TTTalkContent.ExtendMenu[] menuItems) {
        }

        @Override
        public void onMemberLeft(FeedListener callback, String key) {
        }

        @Override
        public void onFileReceived(FeedListener callback, String url, transfer.FileTransfer.FileInfo result) {
        }
    };


    /**
     * Runs once the channel is up or has fallen back to the cache. The main screen opens after
     * both error and response, so a failed count never blocks startup.
     */
    private void loadNoticeCount () {
        if (finished) {
            return;
        }

        UrlBuilder.requestUnreadCount(this, 0, currentUserId, new RequestCallback() {
            @Override
            public void onStart ( int i, String s){
            }

            @Override
            public void onFailure ( int requestCode, int responseCode, ErrorResponse errorResponse){
                TTTalkMainSplash.this.openMainActivity();
            }

            @Override
            public void onSuccess ( int requestCode, String url, BaseResponse baseResponse){
                TTTalkMainSplash.this.openMainActivity();
            }


            @Override
            public BaseResponse parseResponse ( int requestCode, String xurl, String body){

                // Stores the counts as a side effect and returns null, so onResponse gets no
                // response object. Missing keys count as 0; a malformed body is logged and the
                // counts stay unchanged.
                try {
                    JSONObject jsonObject = new JSONObject(body);

                    int unreadNotice = jsonObject.optInt("notice", 0);
                    int unreadPoll = jsonObject.optInt("poll", 0);

                    AppConfig.AppSettings appSettings = AppConfig.AppSettings.getInstance();
                    appSettings.setNoticeCount(unreadNotice);
                    appSettings.setPollCount(unreadPoll);

                } catch (Exception e) {
                    Logger.error(TAG, "getNoticeUneradCount - Exception=" + e.getMessage(), e);
                }

                return null;
            }
        });
    }


    /**
     * The finished guard stops a hand-off after back was pressed.
     */
    private void openMainActivity () {
        if (finished) {
            return;
        }

        // The 300 ms delay gives the user time to press back, so finished is checked again inside.
        // When offline it returns without finishing, and the splash stays on screen.
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finished)
                    return;

                if (!TTTalkApplication.connectivity.isOnline(TTTalkMainSplash.this))
                    return;


                if (AppConfig.UserSession.isNoticeMode()) {
                    NoticeActivity.launch(TTTalkMainSplash.this);
                } else {
                    // Falls back to DefaultSettings when the actions supply no intent, so i is
                    // never null below.
                    Intent i = TTTalkApplication.AppComponent.getActions().createSettingsIntent(TTTalkMainSplash.this);

                    if (i == null) {
                        DefaultSettings setting = new DefaultSettings();
                        i = setting.createSettingsIntent(TTTalkMainSplash.this);
                    }
                    // Tells the main screen the login used a password equal to the ID. This only
                    // applies when both were entered in this session; an auto-login never sets it.
                    if (TextUtils.isEmpty(userId) == false && TextUtils.isEmpty(password) == false) {
                        if (TTTalkMainSplash.this.userId.equals(password))
                            i.putExtra("MAIN_EXTRA_EQUAL_ID_PW", true);
                    }
                    TTTalkMainSplash.this.startActivity(i);
                }

                // No transition animation. Finishing keeps the splash out of the back stack.
                TTTalkMainSplash.this.overridePendingTransition(0, 0);
                TTTalkMainSplash.this.finish();
            }
        }, 300);
    }


    /**
     * Back is blocked only while the progress layout is visible and the login request is still
     * running.
     */
    private boolean isLoginInProgress () {
        return (loginProgressLayout.getVisibility() == View.VISIBLE && HttpTaskUtil.isRunning(loginRequest));
    }


    /**
     * resetExisting picks mode 2, which resets the server token, over plain mode 0. Both request
     * codes differ from 1, so both responses parse as LoginUserResponse.
     */
    final HttpTasks.HttpTask createLoginRequest ( boolean isHitPackage, boolean resetExisting, String
    userId, String password, boolean agree,String extraParam){
        // mode 2 resets the old token on the server, mode 0 is a plain login
        if (isHitPackage) {
            if (resetExisting)
                return UrlBuilder.login(this, 2, userId, password, agree, extraParam, loginCallback);
            else
                return UrlBuilder.login(this, 0, userId, password, agree, extraParam, loginCallback);
        } else {
            if (resetExisting)
                return UrlBuilder.login(this, 2, userId, password, agree, extraParam, loginCallback);
            else
                return UrlBuilder.login(this, 0, userId, password, agree, extraParam, loginCallback);
        }
    }

    /**
     * true returns to input: the progress layout is hidden and the login dialog is shown again
     * unless one is already up. false means a request is in flight: the progress layout is shown.
     */
    final void showLoginProgress ( boolean show){
        if (show) {
            loginProgressLayout.setVisibility(View.INVISIBLE);
            if (null == progressDialog || progressDialog.isShowing() == false) {
                showLoginDialog(this, userId, password);
                loginBottomLayout.setVisibility(View.GONE);
            }
        } else {
            loginBottomLayout.setVisibility(View.GONE);
            loginProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed () {
        if (Logger.enabled) Logger.debug(TAG, "onBackPressed - pressed back");
        // prevent back button
        if (isLoginInProgress()) {
            return;
        }

        super.onBackPressed();
        // Set after super so that later channel and count callbacks stop at the finished guards
        // instead of opening the main screen.
        finished = true;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);    //다크테마 지원하지 않음
        setContentView(R.layout.splash_activity);

        // A rooted device stops here before any manager or view field is set. onDestroy has to
        // cope with those fields being null.
        if (TaskRunner.isRooted(this)) {

            DialogHelper.create(this, 4278190080L, "This device is Rooted. It is not available.", new DialogHelper.ConfirmListener() {
                @Override
                public void onClick(DialogInterface dialog, int action) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
            return;
        }

        Session.getInstance(this).attach(this);
        Intent intent = getIntent();
        final int errorCode = intent.getIntExtra(LAUNCH_ERROR_EXTRA, 0);
        ActivityStack stack = ActivityStack.getInstance();

        // These two launch errors clear every activity and the stored login, then show their
        // message 200 ms later. clearLogin runs before that post fires. Any other value just
        // resets the stack.
        if (errorCode == 40104 || errorCode == 40108) {
            stack.clearAll();

            TTTalkApplication.MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == 40104) {
                        DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_network_device_token_invalid, null).show();
                    } else {
                        DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_network_device_other_login, null).show();
                    }
                }
            }, 200);
            AppConfig.UserSession.clearLogin();
        } else {
            stack.reset();
        }

        this.layoutInflater = LayoutInflater.from(this);

        userSettings = SettingsStore2.getInstance(this);

        // Push and the chat channel start before the branch below, because either path may call
        // connect.
        PushManager pushManager = PushManager.getInstance(this);
        pushManager.init();
        pushManager.start();

        chatManager = ChannelManager.getInstance(this);
        chatManager.start();
        chatManager.addListener(chatEventListener);

        loadingStateLayout = ViewFinder.find(this, R.id.layout_loading_state);
        loginProgressLayout = ViewFinder.find(this, R.id.layout_login_progress);
        loginBottomLayout = ViewFinder.find(this, R.id.layout_login_bottom);
        loginBottomLayout.setVisibility(View.GONE);

        findPasswordButton = (TextView) ViewFinder.find(this, R.id.btn_find_passwd);
        findPasswordButton.setOnClickListener(findPasswordClickListener);

        // Compared to one fixed package name. The result decides whether the agreement view is
        // shown and is passed into every login request.
        isHitPackage = getPackageName().equals("com.lorsatix.mthink.hit");


        // Without a stored agreement the user sees the agreement view first, unless there is no
        // agreement text or the package matches. In those cases the login dialog opens at once.
        // With an agreement, the stored session reconnects without a dialog.
        if (!AppConfig.UserSession.isAgreed()) {
            String agreement = TTTalkApplication.AppComponent.getActions().getName();

            if (TextUtils.isEmpty(agreement) || isHitPackage) {

                loadingStateLayout.setVisibility(View.GONE);
                loginProgressLayout.setVisibility(View.INVISIBLE);
                loginBottomLayout.setVisibility(View.GONE);
                showDefaultLoginDialog(TTTalkMainSplash.this);

                TTTalkApplication.connectivity.isOnline(this);
            } else {
                final ViewGroup rootLayout = (ViewGroup) ViewFinder.find(TTTalkMainSplash.this, R.id.rootLayout);
                agreementView = layoutInflater.inflate(R.layout.layout_personal_info_agreement, null);
                Button agreeButton = (Button) ViewFinder.find(agreementView, R.id.btn_agree);
                bindAgreementText(agreementView, agreeButton, agreement);

                agreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!agreeEnabled) {
                            DialogHelper.create(TTTalkMainSplash.this, 4278190080L, "필수항목 동의 후 서비스 이용이 가능합니다.", null).show();
                            return;
                        }
                        ViewCompat.animate(agreementView)
                                .translationY(agreementView.getMeasuredHeight())
                                .alpha(0.1f)
                                .setDuration(300)
                                .setListener(new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) {

                                    }

                                    @Override
                                    public void onAnimationEnd(View view) {

                                        rootLayout.removeView(agreementView);
                                        loadingStateLayout.setVisibility(View.GONE);
                                        loginProgressLayout.setVisibility(View.INVISIBLE);
                                        loginBottomLayout.setVisibility(View.GONE);

                                        showDefaultLoginDialog(TTTalkMainSplash.this);
                                    }

                                    @Override
                                    public void onAnimationCancel(View view) {

                                    }
                                }).start();


                    }
                });
                rootLayout.addView(agreementView);
            }
        } else {
            loginBottomLayout.setVisibility(View.GONE);
            loadingStateLayout.setVisibility(View.VISIBLE);
            loginProgressLayout.setVisibility(View.GONE);
            chatManager.connect(true);

        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        try {


            // chatManager is still null when onCreate returned early on a rooted device.
            if (chatManager != null && chatEventListener != null) {
                chatManager.removeListener(chatEventListener);
            }

            if (null != progressDialog)
                progressDialog.dismiss();

        } catch (Exception ex) {
            Logger.error(TAG, "onDestory - Execption=" + ex.getMessage(), ex);
        }
    }

    public void bindAgreementText (View agreeView, Button positiveButton, String text){

        TextView descriptionTextView = (TextView) ViewFinder.find(agreeView, R.id.agree_description_text);
        descriptionTextView.setText(text);
    }

    protected HttpTasks.HttpTask createLoginRequestForUser (String userId){
        // Always asks for the reset login and reuses the password kept from the last submit.
        return createLoginRequest(false, true, userId, password, agreeEnabled, extraParam);
    }

    public void showDefaultLoginDialog (Context c){
        showLoginDialog(c, null, null);
    }

    public void showLoginDialog (Context c, String defaultId, String defaultPassword){
        progressDialog = LoginDialog.create(c, loginSubmitListener);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the activity, so the
        // find-password button under it stays usable.
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setOnDismissListener(dismissListener);

        // Empty or null defaults leave the fields blank, which is how showDefaultLoginDialog opens
        // an empty form.
        if (!TextUtils.isEmpty(defaultId)) {
            progressDialog.setUserId(defaultId);
        }

        if (!TextUtils.isEmpty(defaultPassword)) {
            progressDialog.setPassword(defaultPassword);
        }

        progressDialog.show();
    }
}
