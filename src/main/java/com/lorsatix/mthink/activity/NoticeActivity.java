/*
 * Hosts the notice screens in a one-pane page manager. It is launched with a category (the launch
 * starter uses "G000") and an optional title, pushes a NoticeListFragment, and opens
 * NoticeDetailActivity when a notice is picked or when the intent carries a notice ID. For a
 * logged-in user, onCreate also starts the MQTT service watcher and compares the Firebase instance
 * token with the stored push ID. When they differ it sends the new token, or an error string,
 * through savePushToken. pageController is created only in getLayoutId, and onCreate calls
 * bindViews on it right after super.onCreate.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import api.UrlBuilder;
import api.RequestCallback;
import config.AppConfig.UserSession;
import logging.Logger;
import app.settings.SettingsStore2;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;
import util.StringUtil;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class NoticeActivity extends TTTalkActivity {

    private SettingsStore2 prefs = null;
    private PaneManager pageController = null;
    private boolean fromBottom = false;

    private String category = null;
    private String title = null;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, NoticeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_category", "G000");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void launchWithCategory(Activity activity, String title, String category) {
        Intent intent = new Intent(activity, NoticeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_title", title);
        intent.putExtra("tttalk_fragment_notice_category", category);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * Sends the token with the logged-in user's ID. The value is stored locally only when the
     * server response reports success, so a failed send keeps the old value and the next onCreate
     * sends again.
     */
    private void savePushToken(final String token) {
        UrlBuilder.savePushToken(this, 0, UserSession.getUserId(), token, new RequestCallback() {
            @Override
            public void onFailure(int reqCode, int headerCode, ErrorResponse err) {
                Logger.debug("NoticeActivity", "notice savePushToken - onHttpSendFailure - Exception=" + err.message);
            }

            @Override
            public void onCancel(int reqCode, String reason) {

            }

            @Override
            public void onSuccess(int reqCode, String reason, BaseResponse res) {
                // The cast holds because parseResponse below always parses the body as
                // ResponseStatus.
                if (((ResponseStatus) res).isSuccess()) {
                    SharedPreferences.Editor prefsEditor = prefs.openEditor();
                    prefs.setGcmPushId(prefsEditor, token);
                    prefs.commitEditor(prefsEditor);
                }
            }

            @Override
            public BaseResponse parseResponse(int reqCode, String reason, String body) {
                return BaseResponse.parseAs(ResponseStatus.class, body);
            }
        });
    }

    /**
     * fromBottom chooses between the slide-down exit animation and the slide-right one.
     */
    @Override
    public void onPreload() {
        finish();
        if ( fromBottom ) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected int getLayoutId() {
        // Creating the page manager here is what sets pageController; the activity's layout is the
        // one the manager provides.
        pageController = new OnePaneManager(this);
        return pageController.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // With one page left the activity closes. Otherwise the top page is popped only if it has
        // refresh enabled. When load-more is also enabled and its position is not 2, the pop is
        // posted to the main handler instead of running at once.
        if (pageController.isSinglePage()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPreload();
                }
            });
        } else {
            TalkFragment currentPage = pageController.topPage();
            if ( currentPage != null && currentPage.isRefreshEnabled() ) {
                if ( currentPage.isLoadMoreEnabled() ) {
                    int pos = currentPage.getPosition();
                    if ( pos != 2 ) {
                        TTTalkApplication.MainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageController.popDefault();
                            }
                        });
                        return;
                    }
                }
                pageController.popDefault();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = SettingsStore2.getInstance(this);
        pageController.bindViews();

        Intent intent = getIntent();
        category = intent.getStringExtra("tttalk_fragment_notice_category");
        title = intent.getStringExtra("tttalk_fragment_notice_title");

        // -1 when absent. Only the value 26 skips pushing the list fragment; the notice-ID check
        // below runs either way.
        int actionId = intent.getIntExtra("tttalk_fragment_id", -1);

        if ( UserSession.isLoggedIn() ) {
            MQTTNServiceWatcher.startWatching(this);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    String oldPushToken = prefs.getGcmPushId();
                    String token = "";
                    if (task.isSuccessful()) {
                        token = task.getResult().getToken();
                        Logger.debug("NoticeActivity", "token isSuccessful PushToken = " + token);
                        // A token is sent only when it is new or different. Example: stored "abc"
                        // and fetched "abc" make no request.
                        if (TextUtils.isEmpty(oldPushToken) || !oldPushToken.equals(token)) {
                            Logger.debug("NoticeActivity", "token savePushToken = " + token);
                            savePushToken(token);
                        }
                    } else {
                        // A failure is reported only if a token was stored before. The string is
                        // "error-<Play services result code>:<exception message>", cut to 250
                        // characters. Once that is saved, the next successful token differs from
                        // it and is sent again.
                        if (!TextUtils.isEmpty(oldPushToken)) {
                            String errPushToken = "";
                            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(NoticeActivity.this);
                            errPushToken += "error-" + resultCode + ":";
                            errPushToken += task.getException().getMessage();
                            errPushToken = StringUtil.truncate(errPushToken, 250);
                            savePushToken(errPushToken);
                        }
                    }
                }
            });
        }

        if ( actionId != 26 )  {
            if ( !TextUtils.isEmpty(category) ) {
                NoticeListFragment listFragment = NoticeListFragment.newInstanceWithTitle(title, category);
                listFragment.setCallback(noticeListener);
                // Both branches push the list as the first page and route its callbacks to
                // noticeListener; the category branch also passes the title and category.
                pageController.pushPage(listFragment, 0, 0);
            } else {
                NoticeListFragment listFragment = NoticeListFragment.newInstance();
                listFragment.setCallback(noticeListener);
                pageController.pushPage(listFragment, 0, 0);
            }
        }
        // a tapped notice notification (notice mode) opens that notice over the list
        String noticeId = intent.getStringExtra("com.lorsatix.mthink.noti.action.NOTICE_ID");
        if ( !TextUtils.isEmpty(noticeId) ) NoticeDetailActivity.launchById(this, noticeId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        if ( UserSession.isLoggedIn() ) {
            // The badge is refreshed only while the stored badge count is above zero, and this
            // happens before super.onResume.
            if (prefs.getBadgeNumber() > 0) {
                Context context = TTTalkApplication.appContext;
                Session.getInstance(context).updateBadge(context);
            }
        }
        super.onResume();
    }

    @Override
    public int getInvalidId() {
        return 120;
    }

    /**
     * Going back to home reuses the back-press logic. Showing a notice opens the detail activity
     * with that notice's ID and the title supplied by the fragment.
     */
    private NoticeListFragment.NoticeCallback noticeListener = new NoticeListFragment.NoticeCallback() {
        @Override
        public void onBacktoHome(NoticeListFragment fragment) {
            onBackPressed();
        }

        @Override
        public void onShowNoticeContent(NoticeListFragment fragment, TTTalkContent.Notice notice, String title) {
            NoticeDetailActivity.launchWithTitle(NoticeActivity.this, notice.noticeId, title);
        }
    };
}
