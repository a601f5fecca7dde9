/*
 * Runs the app's main tabbed screen: a ViewPager of list fragments built from the tab types Prefs
 * reports, a sliding side menu, and a title bar whose buttons open search, option popups or
 * ticket-bearing web pages. onCreate must run first, because it creates the pane switcher, the
 * menu, the tab entries, the adapter and the tab layout that every listener field later reads.
 * Push callbacks and a background BadgeLoadTask copy the shared AppConfig.AppSettings counters
 * into tab badges, and tab and menu actions also reduce or reset those counters. Side menu choices
 * either launch other activities or retarget the single feed fragment to a filter or channel, then
 * notify the adapter so the page is rebound.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.MainPaneSwitcher;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.TabItemView;
import com.lorsatix.mthink.ui.view.slidingmenu.SlidingMenu;
import com.lorsatix.mthink.ui.view.slidingtab.SlidingTabLayout;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import lifecycle.AppCleaner;
import app.chat.ChannelManager;
import logging.DebugFlags;
import logging.Logger;
import api.HttpTaskUtil;
import api.HttpTasks;
import api.UrlBuilder;
import api.RequestCallback;
import picker.OptionPicker;
import app.settings.Prefs;
import app.settings.SettingsStore2;
import push.PushManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import app.response.TicketResponse;
import app.response.UserIdResponse;
import util.DensityUtils;
import util.StringFormatter;
import util.StringUtil;
import util.ViewUtils;

/**
 * Serves as the sliding menu's intercept and open listener and as a sensor listener. Tab positions
 * and tab types are always translated through getTabPosition and getTabType rather than assumed,
 * so an unconfigured tab type yields TAB_NONE instead of a usable index, and code that touches a
 * tab view for an optional tab checks for it first.
 */
public class TTTalkMainActivity extends TTTalkActivity implements SlidingMenu.OnInterceptListener, SlidingMenu.OnOpenListener, SensorEventListener {

    private static final String TAG = "TTTalkMainActivity";

    /**
     * Sentinel position for a tab type that is not configured. Badge code compares against it
     * before casting a tab view, and onCreate falls back to position 0 when the tab a notification
     * asks for is absent.
     */
    private static final int TAB_NONE = TTTalkActivity.lastIntMarker;

    private SlidingMenu slidingMenu = null;
    private ViewPager viewPager = null;
    private SlidingTabLayout tabLayout = null;
    private TextView titleText = null;
    private Button webviewButton = null;
    private Button qrcodeButton = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Button moreButton = null;
    private Button customButton = null;

    /**
     * One entry per configured tab, appended in the order tabMapper.getTabTypes() yields. The
     * adapter holds this same list object, so an index here is a pager position, and positions
     * from getTabPosition are used directly as indexes into it and into pagerAdapter.getItem.
     */
    private List<TabEntry> tabEntries = new ArrayList<>();
    private MainPagerAdapter pagerAdapter = null;
    private MainPaneSwitcher paneManager = null;
    private SlidingMenuFragment menuFragment = null;
    private ChannelManager channelManager = null;
    private PushManager pushManager = null;
    /**
     * Shared content cache used for direct-room lookups when starting a chat, for the feed type of
     * a notification's feed, and for bulk read or delete of notifications after a successful
     * server call.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    /**
     * Shared badge counters for the chat, feed and alert tabs. Listeners change them with add and
     * set calls and then copy the stored value into the tab view, so a tab always shows the
     * counter's value rather than a number computed locally.
     */
    private AppConfig.AppSettings badgeCounter = AppConfig.AppSettings.getInstance();
    /**
     * Source of the configured tab type list and of the type-to-position mapping that
     * getTabPosition and getTabType delegate to.
     */
    private Prefs tabMapper = Prefs.getInstance();
    private SettingsStore2 settingsStore;
    /**
     * Non-null from onCreate until BadgeLoadTask.onPostExecute clears it. onResume only resets the
     * alert badge when it is null, so the reset happens after the loaded counts have been written
     * to the tabs.
     */
    private BadgeLoadTask badgeTask;
    /**
     * Handle of the logout request; while HttpTaskUtil.isRunning reports it running, further
     * logout taps return before another confirm dialog is shown.
     */
    private HttpTasks.HttpTask httpTask;
    private SensorManager sensorManager;

    /**
     * settingsStore stays null here and is obtained in onCreate, where this activity is passed to
     * SettingsStore2.getInstance; savePushToken and onResume read it, so both depend on onCreate
     * having run.
     */
    public TTTalkMainActivity() {
        super();

        TTTalkContent.ContentStore.getInstance();
        settingsStore = null;
        AppConfig.UserSession.getUserId();
        badgeTask = null;
        httpTask = null;
        sensorManager = null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    @Override
    public int getInvalidId() {
        // Reports the constant 10 through getInvalidId; fragments report their own values through
        // the same method, and onEvent and getItemPosition switch on those values.
        return 10;
    }

    /**
     * Handles side menu actions. Most handlers open a screen and then close the menu 350 ms later.
     * Builds whose package name contains "com.lorsatix.mthink.cu" leave the menu open, except for
     * channel opens and unknown item types.
     */
    private final SlidingMenuFragment.MenuActionListener menuListener =
            new SlidingMenuFragment.MenuActionListener() {

                // Types 2 and 6 first open the default group screen. Every type, those included,
                // then schedules the menu to close unless the package-name check matches, because
                // nothing here returns early.
                @Override
                public void onMenuItemClicked(SlidingMenuFragment menu, RequestTypes.BaseRequest menuItem) {

                    int nItemType = menuItem.type;

                    if (nItemType == 2 || nItemType == 6) {
                        GroupActivity.startDefault(TTTalkMainActivity.this);
                    }

                    // The toggle is posted on viewPager with a 350 ms delay, so it runs on the
                    // main thread after the launch call above has returned instead of inside this
                    // click callback.
                    if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                        viewPager.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingMenu.toggle();
                                    }
                                },
                                350);
                    }
                }

                @Override
                public void onSectionSelected(SlidingMenuFragment menu, int sectionType) {

                    // sectionType is forwarded unchanged to ExtendMenuActivity; this handler never
                    // inspects it.
                    ExtendMenuActivity.start(TTTalkMainActivity.this, sectionType);
                    if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                        viewPager.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingMenu.toggle();
                                    }
                                },
                                350);
                    }
                }

                // Dispatches on menuItem.type: 0 for the feed filters and the poll and notice
                // screens, 10 for settings, 11 for logout, 13 for links, and any other type only
                // toggles the menu. For type 0 the connectTimeout field carries the menu id that
                // picks the branch.
                @Override
                public void onMenuItemSelected(SlidingMenuFragment menu, View menuView, RequestTypes.BaseRequest menuItem) {

                    // Menu ids 2 and 3, the sent and bookmark filters, hide the more button; every
                    // other type-0 id, including 4 and 5 which open other screens, shows it before
                    // the branches below run.
                    if (menuItem.type == 0) {
                        int connectTimeout = menuItem.connectTimeout;
                        if (connectTimeout == 2 || connectTimeout == 3) {
                            moreButton.setVisibility(View.GONE);
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (Logger.enabled) {
                        Logger.debug(TAG,
                                "onItemSelected - menuItem.m_ItemMenuId = "
                                        + menuItem.connectTimeout
                                        + ", menuItem.m_ItemType= "
                                        + menuItem.type);
                    }

                    int nItemType = menuItem.type;
                    if (nItemType == 0) {

                        // Position of the feed tab. The cast below needs tab type 0 to be
                        // configured and its entry to hold a FeedListFragment; every type-0 filter
                        // branch depends on that.
                        final int HOME_PAGER_IDX = getTabPosition(0);

                        int nItemMenuId = menuItem.connectTimeout;
                        // Menu ids map to feed types as 0 to 0, 2 to 1, 1 to 2 and 3 to 3. For
                        // example menu id 1 (unread) sets feed type 2, and updateFeedTitle then
                        // shows the unread label.
                        if (nItemMenuId == 0) {

                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemSelected - [MENU_ID_FEED_ALL]");
                            }

                            FeedListFragment feedFragment =
                                    (FeedListFragment)
                                            pagerAdapter.getItem(HOME_PAGER_IDX);

                            // Only a real change of type updates the title and calls
                            // notifyDataSetChanged, which makes the adapter call getItemPosition
                            // and rebind a replaced fragment. Choosing the filter already shown
                            // just moves the pager to the feed tab.
                            if (feedFragment.getFeedType() != 0) {

                                feedFragment.setFeedType(0);

                                updateFeedTitle(feedFragment);

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                                pagerAdapter.notifyDataSetChanged();
                            } else {

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            }

                            // The four filter branches close the menu at once and in every build,
                            // unlike the delayed and package-checked closes in the other handlers.
                            slidingMenu.toggle();

                        } else if (nItemMenuId == 2) {

                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemSelected - [MENU_ID_FEED_SENT]");
                            }

                            FeedListFragment feedFragment =
                                    (FeedListFragment)
                                            pagerAdapter.getItem(HOME_PAGER_IDX);

                            if (feedFragment.getFeedType() != 1) {

                                feedFragment.setFeedType(1);

                                updateFeedTitle(feedFragment);

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                                pagerAdapter.notifyDataSetChanged();
                            } else {

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            }

                            slidingMenu.toggle();

                        } else if (nItemMenuId == 1) {

                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemSelected - [MENU_ID_FEED_UNREAD]");
                            }

                            FeedListFragment feedFragment =
                                    (FeedListFragment)
                                            pagerAdapter.getItem(HOME_PAGER_IDX);
                            if (feedFragment.getFeedType() != 2) {
                                feedFragment.setFeedType(2);

                                updateFeedTitle(feedFragment);

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                                pagerAdapter.notifyDataSetChanged();
                            } else {

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            }

                            slidingMenu.toggle();

                        } else if (nItemMenuId == 3) {

                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemSelected - [MENU_ID_FEED_BOOKMARK]");
                            }

                            FeedListFragment feedFragment =
                                    (FeedListFragment)
                                            pagerAdapter.getItem(HOME_PAGER_IDX);
                            if (feedFragment.getFeedType() != 3) {
                                feedFragment.setFeedType(3);

                                updateFeedTitle(feedFragment);

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                                pagerAdapter.notifyDataSetChanged();
                            } else {

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            }

                            slidingMenu.toggle();

                        } else {
                            // The remaining type-0 ids close the menu first, skipped when the
                            // package-name check matches; then id 4 opens the poll screen and id 5
                            // the notice screen, and any other id does nothing further.
                            if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                                slidingMenu.toggle();
                            }

                            int nMenuItemId = menuItem.connectTimeout;
                            if (nMenuItemId == 4) {

                                if (Logger.enabled) {
                                    Logger.debug(
                                            TAG,
                                            "onItemSelected - [MENU_ID_SURVER]");
                                }

                                PollActivity.launch(
                                        TTTalkMainActivity.this);
                            } else if (nMenuItemId == 5) {

                                if (Logger.enabled) {
                                    Logger.debug(
                                            TAG,
                                            "onItemSelected - [MENU_ID_NOTICE]");
                                }

                                NoticeActivity.launch(
                                        TTTalkMainActivity.this);
                            }
                        }
                    } else if (nItemType == 10) {

                        // Settings is launched before the delayed close, the same order used by
                        // the other launching handlers.
                        SettingsActivity.startSettings(TTTalkMainActivity.this);
                        if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                            viewPager.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            slidingMenu.toggle();
                                        }
                                    },
                                    350);
                        }

                    } else if (nItemType == 11) {

                        // The menu is closed before the running-request check, so a second logout
                        // tap while a request is in flight still closes the menu but shows no
                        // dialog.
                        if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                            slidingMenu.toggle();
                        }

                        if (HttpTaskUtil.isRunning(httpTask)) {
                            return;
                        }

                        int logoutMessageId;
                        // Guest sessions and group-only builds get a different logout explanation;
                        // both lead to the same confirm flow and request below.
                        if (AppConfig.UserSession.isGuest() || AppConfig.AppFeatures.isGroupOnly()) {
                            logoutMessageId = R.string.onlyGroup_settings_notification_logout_info;
                        } else {
                            logoutMessageId = R.string.settings_notification_logout_info;
                        }

                        // The dialog is dismissed for any button; only the positive button sends
                        // the logout request.
                        DialogHelper.ConfirmListener listener = new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                dialog.dismiss();

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Storing the handle here is what lets the
                                    // HttpTaskUtil.isRunning check above block a repeated logout.
                                    httpTask =
                                            UrlBuilder.logout(
                                                    TTTalkMainActivity.this,
                                                    1,
                                                    AppConfig.UserSession.getUserId(),
                                                    new RequestCallback() {
                                                        // The server's error text is shown unchanged in an
                                                        // alert with no click listener.
                                                        @Override
                                                        public void onFailure(
                                                                int requestType,
                                                                int statusCode,
                                                                ErrorResponse errorObj) {
                                                            Dialog alert =
                                                                    DialogHelper.create(
                                                                            TTTalkMainActivity.this,
                                                                            4278190080L,
                                                                            errorObj.message,
                                                                            null);
                                                            alert.show();
                                                        }

                                                        @Override
                                                        public void onSuccess(
                                                                int requestType,
                                                                String requestPath,
                                                                BaseResponse restResponse) {

                                                            // On a non-failed reply the session and local app
                                                            // data are cleared, then System.exit(0) ends the
                                                            // whole process, so no statement after it and no
                                                            // further activity callback runs.
                                                            if (!restResponse.isFailed()) {
                                                                AppConfig.UserSession.clear();
                                                                AppCleaner.clear(TTTalkMainActivity.this);
                                                                System.runFinalization();
                                                                System.exit(0);
                                                            } else {

                                                                // A reply that parsed but reports failure gets the
                                                                // generic result-state error string instead of a
                                                                // server message.
                                                                Resources resources = getResources();
                                                                String message =
                                                                        resources.getString(
                                                                                R.string.error_network_result_state_error);
                                                                Dialog alert =
                                                                        DialogHelper.create(
                                                                                TTTalkMainActivity.this,
                                                                                4278190080L,
                                                                                message,
                                                                                null);
                                                                alert.show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onStart(
                                                                int requestType, String trid) {}

                                                        @Override
                                                        public BaseResponse parseResponse(
                                                                int requestType,
                                                                String requestPath,
                                                                final String restResult) {
                                                            // The logout reply is parsed as UserIdResponse,
                                                            // though onSuccess only asks it isFailed.
                                                            return BaseResponse.parseAs(
                                                                    UserIdResponse.class,
                                                                    restResult);
                                                        }
                                                    });
                                }
                            }
                        };

                        // Confirmation prompts in this class pass 4278190335L to
                        // DialogHelper.create, while plain error alerts pass 4278190080L.
                        Dialog logoutAlert =
                                DialogHelper.create(
                                        TTTalkMainActivity.this,
                                        4278190335L,
                                        logoutMessageId,
                                        listener);
                        logoutAlert.show();

                    } else if (nItemType == 13) {
                        if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                            slidingMenu.toggle();
                        }

                        // Type 13 items must be RequestTypes.PagedRequest or this cast throws
                        // ClassCastException. The same object is read through both menuItem and
                        // pagedMenuItem, so their token, key and header values are identical.
                        RequestTypes.PagedRequest pagedMenuItem = (RequestTypes.PagedRequest) menuItem;

                        // pageSize picks the link kind: 10 in-app web view, 30 external browser,
                        // 40 another installed app, 999 a notice category. Any other value does
                        // nothing beyond the menu close above.
                        switch (pagedMenuItem.pageSize) {
                            case 10:
                                // Tokens with this custom scheme need a server ticket before
                                // opening; the scheme prefix is 12 characters long, which is why
                                // substring(12) below removes exactly it.
                                if (menuItem.token.startsWith("mthinkslo://")) {

                                    TTTalkActivity thisActivity = TTTalkMainActivity.this;
                                    UrlBuilder.requestTicket(thisActivity, 0, new RequestCallback() {
                                        // The loading dialog is built when this callback object is
                                        // created, made non-cancelable and shown in onStart, and
                                        // dismissed in both onFailure and onSuccess only if it is
                                        // still showing.
                                        final LoadingDialog loading = LoadingDialogs.create(thisActivity);

                                        @Override
                                        public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                            if (loading.isShowing()) {
                                                loading.dismiss();
                                            }

                                            try {
                                                Dialog alert = DialogHelper.create(
                                                        thisActivity,
                                                        4278190080L,
                                                        errorObj.message,
                                                        new DialogHelper.ConfirmListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {

                                                    }
                                                });
                                                alert.show();
                                            } catch (Exception exc) {
                                                Logger.error(TAG, "onHttpSendFailure - Exception=" + exc.getMessage(), exc);
                                            }
                                        }

                                        // Non-cancelable so the user cannot dismiss the wait while
                                        // the ticket request is pending.
                                        @Override
                                        public void onStart(int requestType, String trid) {
                                            loading.setCancelable(false);
                                            loading.show();

                                        }

                                        @Override
                                        public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                            if (loading.isShowing())
                                                loading.dismiss();

                                            TicketResponse ticketResult = (TicketResponse) restResponse;
                                            // For a token made of the prefix followed by
                                            // "host/page", ticketUrl starts as "host/page", then
                                            // gets the separator StringFormatter picks from the
                                            // full token, then "ticket=" and the returned ticket.
                                            String ticketUrl = menuItem.token.substring(12);
                                            ticketUrl = ticketUrl + StringFormatter.getQuerySeparator(menuItem.token) + "ticket=" + ticketResult.ticket;

                                            // menuItem.key is passed as the web view's title and
                                            // the ticketed URL as its address.
                                            TTTalkWebview.open(TTTalkMainActivity.this, menuItem.key, ticketUrl);

                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestType, String requestPath, String response) {
                                            return BaseResponse.parseAs(TicketResponse.class, response);
                                        }
                                    });
                                    // end request ticket
                                    break;

                                } else {

                                    // Tokens without the prefix open directly in the web view,
                                    // with no ticket request and no loading dialog.
                                    TTTalkWebview.open(TTTalkMainActivity.this, menuItem.key, menuItem.token);

                                }

                                break;
                            // The token is handed to the system as an ACTION_VIEW intent, so
                            // whichever installed app handles that URI opens it outside this app.
                            case 30:
                                Logger.debug(TAG, "[LINK_TYPE_BROWSER] - menuItem.m_LinkText=" + menuItem.token);
                                Intent openWebBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pagedMenuItem.token));
                                startActivity(openWebBrowserIntent);
                                break;
                            case 40:
                                Logger.debug(TAG, "[LINK_TYPE_APPLICATION] - menuItem.m_LinkText=" + menuItem.token);
                                try {

                                    // For link kind 40, menuItem.token is treated as a package
                                    // name and menuItem.header as the URI opened when that package
                                    // cannot be launched.
                                    PackageManager pm = getPackageManager();
                                    Intent i = null;
                                    try {
                                        // On Lollipop and later the leanback launch intent is
                                        // tried first; NoSuchMethodError is swallowed so that,
                                        // when the call is unavailable, i stays null and the
                                        // normal launch intent is used.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            i = pm.getLeanbackLaunchIntentForPackage(menuItem.token);
                                        }
                                    } catch (NoSuchMethodError e) {
                                        // Do nothing
                                    }

                                    // i is still null here when no leanback intent exists, so the
                                    // ordinary launcher intent for the package is tried next.
                                    if (i == null) {
                                        i = pm.getLaunchIntentForPackage(menuItem.token);
                                    }

                                    // A null intent after both lookups means the package has no
                                    // launchable activity on this device.
                                    if (i != null) {
                                        // NEW_TASK starts the other app in its own task, and
                                        // RESET_TASK_IF_NEEDED brings that task back to its launch
                                        // state when it is brought forward.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        startActivity(i);
                                    } else {
                                        // With no launch intent at all, the header string is
                                        // opened as a URI instead.
                                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.header));
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                    // Any exception from the steps above, a failed startActivity
                                    // included, falls back to opening the header URI; an exception
                                    // thrown by this fallback is not caught here.
                                    Logger.error(TAG, "[LINK_TYPE_APPLICATION] - Exception=" + e.getMessage(), e);

                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.header));
                                    startActivity(i);
                                }
                                break;

                            // Kind 999 opens the notice list filtered by the item's key and body.
                            case 999:
                                NoticeActivity.launchWithCategory(TTTalkMainActivity.this, pagedMenuItem.key, pagedMenuItem.body);
                                break;
                        }
                    } else {
                        // Unknown item types toggle the menu in every build, with no delay.
                        slidingMenu.toggle();
                    }

                }

                @Override
                public void onGroupClicked(SlidingMenuFragment menu, TTTalkContent.Group group) {

                    // Opens the clicked group by id, then closes the menu with the same delayed,
                    // package-checked toggle.
                    GroupActivity.startWithGroupId(TTTalkMainActivity.this, group.groupId);
                    if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                        viewPager.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingMenu.toggle();
                                    }
                                },
                                350);
                    }
                }

                @Override
                public void onNoticeClicked(SlidingMenuFragment menu) {

                    // The notice entry opens ChannelActivity with type 1 rather than a channel id.
                    ChannelActivity.launchByType(TTTalkMainActivity.this, 1);
                    if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                        viewPager.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingMenu.toggle();
                                    }
                                },
                                350);
                    }
                }

                @Override
                public void onOpenList(SlidingMenuFragment menu, int togglerState) {

                    // togglerState is passed through as the group type for the group list screen.
                    GroupActivity.startWithGroupType(TTTalkMainActivity.this, togglerState);
                    if (!getPackageName().contains("com.lorsatix.mthink.cu")) {
                        viewPager.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        slidingMenu.toggle();
                                    }
                                },
                                350);
                    }
                }

                // Subscribed channels of type 1 are shown inside the feed tab by retargeting its
                // fragment; every other channel opens ChannelActivity by id. The menu close at the
                // end has no package check, so it happens in every build.
                @Override
                public void onChannelOpened(SlidingMenuFragment menu, TTTalkContent.Channel channel) {
                    if (channel.channelType == 1
                            && channel.subscribed) {

                        int HOME_PAGER_IDX = getTabPosition(0);

                        FeedListFragment feedFragment =
                                (FeedListFragment)
                                        pagerAdapter.getItem(HOME_PAGER_IDX);

                        // Feed type 5 means the fragment already shows a channel. Switching from a
                        // filter always loads the new channel, sets its name as title and rebinds
                        // the page.
                        if (feedFragment.getFeedType() != 5) {

                            // The more button is shown on the first switch to a channel only in
                            // the "com.lorsatix.fatima" package. There it offers deleting the channel's
                            // feeds.
                            if (getPackageName().equals("com.lorsatix.fatima")) {
                                moreButton.setVisibility(View.VISIBLE);
                            } else {
                                moreButton.setVisibility(View.GONE);
                            }

                            feedFragment.setChannel(channel);

                            setTitleText(channel.channelName);

                            viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            pagerAdapter.notifyDataSetChanged();
                        } else {
                            // When a channel is already shown the more button is hidden, whichever
                            // package is running.
                            moreButton.setVisibility(View.GONE);

                            String currentChannelId =
                                    feedFragment.getChannelId();
                            // A null current channel id, or the same id as the clicked channel,
                            // only moves the pager to the feed tab without reloading or retitling.
                            if (currentChannelId != null
                                    && !currentChannelId.equals(
                                    channel.channelId)) {

                                feedFragment.setChannel(channel);

                                setTitleText(channel.channelName);

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                                pagerAdapter.notifyDataSetChanged();
                            } else {

                                viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            }
                        }
                    } else {

                        ChannelActivity.launch(
                                TTTalkMainActivity.this,
                                channel.channelId);
                    }

                    viewPager.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    slidingMenu.toggle();
                                }
                            },
                            350);
                }
            };

    /**
     * One listener serves all six title buttons and dispatches on view id. The QR branch calls it
     * again with qrcodeButton after a camera grant, so the flow restarts from the top for that
     * button.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // Custom button: fetches a ticket and, only in the two package variants
                    // checked in onSuccess, opens a document page in the external browser; in any
                    // other package the ticket arrives and nothing opens.
                    if (id == R.id.title_custom_button) {

                        TTTalkActivity thisActivity = TTTalkMainActivity.this;
                        UrlBuilder.requestTicket(thisActivity, 0, new RequestCallback() {
                            final LoadingDialog loading = LoadingDialogs.create(thisActivity);

                            @Override
                            public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }

                                try {
                                    Dialog alert = DialogHelper.create(
                                            thisActivity,
                                            4278190080L,
                                            errorObj.message,
                                            new DialogHelper.ConfirmListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });
                                    alert.show();
                                } catch (Exception exc) {
                                    Logger.error(TAG, "onHttpSendFailure - Exception=" + exc.getMessage(), exc);
                                }
                            }

                            @Override
                            public void onStart(int requestType, String trid) {
                                loading.setCancelable(false);
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                if (loading.isShowing())
                                    loading.dismiss();
                                TicketResponse ticketResult = (TicketResponse) restResponse;
                                String url;
                                if (getPackageName().contains("com.lorsatix.mthink.cu") || getPackageName().contains("com.lorsatix.mthink.qa")) {
                                    url = "https://portal.example/pages/include/tcontrol.jsp?PAGE_ID=doc&ticket=" + ticketResult.ticket;

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);

                                }
                            }

                            @Override
                            public BaseResponse parseResponse(int requestType, String requestPath, String response) {
                                return BaseResponse.parseAs(TicketResponse.class, response);
                            }
                        });
                        // end request ticket

                    } else if (id == R.id.title_webview_button) {

                        // Web view button: same ticket flow, but only builds matching the package
                        // check open the portal page in-app; elsewhere the result is dropped once
                        // the loading dialog closes.
                        TTTalkActivity thisActivity = TTTalkMainActivity.this;
                        UrlBuilder.requestTicket(thisActivity, 0, new RequestCallback() {
                            final LoadingDialog loading = LoadingDialogs.create(thisActivity);

                            @Override
                            public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }

                                try {
                                    Dialog alert = DialogHelper.create(
                                            thisActivity,
                                            4278190080L,
                                            errorObj.message,
                                            new DialogHelper.ConfirmListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });
                                    alert.show();
                                } catch (Exception exc) {
                                    Logger.error(TAG, "onHttpSendFailure - Exception=" + exc.getMessage(), exc);
                                }
                            }

                            @Override
                            public void onStart(int requestType, String trid) {
                                loading.setCancelable(false);
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                if (loading.isShowing())
                                    loading.dismiss();
                                TicketResponse ticketResult = (TicketResponse) restResponse;
                                String url;
                                if (getPackageName().contains("com.lorsatix.mthink.cu")) {
                                    url = "https://portal.example/pages/include/tcontrol.jsp?PAGE_ID=portal&ticket=" + ticketResult.ticket;

                                    TTTalkWebview.open(TTTalkMainActivity.this, "통합지원시스템", url);
                                }

                            }

                            @Override
                            public BaseResponse parseResponse(int requestType, String requestPath, String response) {
                                return BaseResponse.parseAs(TicketResponse.class, response);
                            }
                        });
                        // end request ticket

                    } else if (id == R.id.title_qrcode_button) {

                        // Before Android M runtime permissions do not apply, so the ticket flow
                        // below runs directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Permissions.b(TTTalkMainActivity.this, Manifest.permission.CAMERA) && !getPackageName().contains("com.lorsatix.mthink.cu")) {

                                String permissions[] = {Manifest.permission.CAMERA};

                                Permissions.Options builder = new Permissions.Options();
                                String Rationale = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.action_camera));
                                builder.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
                                builder.setSettingsText(getResources().getString(R.string.settings_title));
                                builder.setSettingsDialogMessage(Rationale);

                                // The handler only overrides onGranted, which re-enters this click
                                // listener with qrcodeButton so the ticket flow runs after the
                                // user allows the camera; a denial starts nothing.
                                Permissions.check(TTTalkMainActivity.this, permissions, null, builder, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                        TTTalkMainActivity.this.clickListener.onClick(qrcodeButton);
                                    }

                                });

                                // Returning here keeps the ticket request from starting until the
                                // permission result arrives.
                                return;
                            }
                        }

                        // Reached on pre-M devices, when Permissions.b returns true, or in builds
                        // matching the package check, which skip the permission request entirely.
                        TTTalkActivity thisActivity = TTTalkMainActivity.this;
                        UrlBuilder.requestTicket(thisActivity, 0, new RequestCallback() {
                            final LoadingDialog loading = LoadingDialogs.create(thisActivity);

                            @Override
                            public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }

                                try {
                                    Dialog alert = DialogHelper.create(
                                            thisActivity,
                                            4278190080L,
                                            errorObj.message,
                                            new DialogHelper.ConfirmListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });
                                    alert.show();
                                } catch (Exception exc) {
                                    Logger.error(TAG, "onHttpSendFailure - Exception=" + exc.getMessage(), exc);
                                }
                            }

                            @Override
                            public void onStart(int requestType, String trid) {
                                loading.setCancelable(false);
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                if (loading.isShowing())
                                    loading.dismiss();
                                TicketResponse ticketResult = (TicketResponse) restResponse;
                                String qrUrl;
                                // Builds matching the package check open a portal check-in page in
                                // the web view; every other build derives its QR page from the
                                // server base URL.
                                if (getPackageName().contains("com.lorsatix.mthink.cu")) {
                                    qrUrl = "https://portal.example/pages/include/tcontrol.jsp?PAGE_ID=p01&ticket=" + ticketResult.ticket;
                                    TTTalkWebview.open(TTTalkMainActivity.this, "QR체크인", qrUrl);
                                } else {
                                    // The prefix is added only so getQuerySeparator sees the same
                                    // shape as menu tokens, and substring(12) removes it again:
                                    // for a built URL U the result is U, the separator, "ticket="
                                    // and the ticket.
                                    qrUrl = "mthinkslo://" + UrlBuilder.buildUrl("/web/conn/qr");
                                    qrUrl = qrUrl.substring(12) + StringFormatter.getQuerySeparator(qrUrl) + "ticket=" + ticketResult.ticket;
                                    TTTalkWebview.open(TTTalkMainActivity.this, "전자출입등록", qrUrl);
                                }
                            }

                            @Override
                            public BaseResponse parseResponse(int requestType, String requestPath, String response) {
                                return BaseResponse.parseAs(TicketResponse.class, response);
                            }
                        });
                        // end request ticket

                    } else if (id == R.id.title_left_button) {

                        // The left button only toggles the side menu, open or closed.
                        slidingMenu.toggle();

                    } else if (id == R.id.title_more_button) {

                        // The popup's items depend on the current tab's type: 2 notifications, 1
                        // chat, 0 feed. Any other type shows no popup.
                        int pageType = getTabType(viewPager.getCurrentItem());

                        if (pageType == 2) {

                            OptionPicker.OptionSelectListener listener =
                                    new OptionPicker.OptionSelectListener() {

                                        @Override
                                        public void onSelected(
                                                OptionPicker picker, OptionPicker.OptionItem item) {

                                            int labelId = item.titleId;
                                            if (labelId
                                                    == R.string.action_delete_all) {

                                                confirmDeleteAllNotices();

                                            } else if (labelId
                                                    == R.string.action_read_all) {

                                                confirmReadAllNotices();
                                            }
                                        }
                                    };

                            // Read-all is added before delete-all, and the popup is anchored to
                            // the title text at its right edge.
                            OptionPicker popup = new OptionPicker(TTTalkMainActivity.this);
                            {
                                OptionPicker.OptionItem item =
                                        new OptionPicker.OptionItem(R.string.action_read_all);
                                popup.addItem(item);

                                item = new OptionPicker.OptionItem(R.string.action_delete_all);
                                popup.addItem(item);
                            }
                            popup.setOnSelectListener(listener);
                            popup.show(titleText, Gravity.RIGHT);

                        } else if (pageType == 1) {
                            // The fragment is looked up before the popup shows and captured by the
                            // listener, so the action applies to the chat page current at tap
                            // time.
                            int currentItem = viewPager.getCurrentItem();
                            ChatListFragment chatFragment =
                                    (ChatListFragment)
                                            pagerAdapter
                                                    .getItem(currentItem);

                            OptionPicker.OptionSelectListener listener =
                                    new OptionPicker.OptionSelectListener() {
                                        @Override
                                        public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) {

                                            int nActionId = item.titleId;
                                            if (nActionId == R.string.action_chat_room_refresh) {

                                                chatFragment.refresher.refresh();
                                            } else if (nActionId == R.string.action_chat_room_delete) {

                                                // Delete mode stays on until setTabSelected turns it
                                                // off the next time the chat tab is selected.
                                                chatFragment.setDeleteMode(true);
                                            }
                                        }
                                    };

                            OptionPicker popup = new OptionPicker(TTTalkMainActivity.this);
                            {
                                OptionPicker.OptionItem item = new OptionPicker.OptionItem(R.string.action_chat_room_refresh);
                                popup.addItem(item);

                                item = new OptionPicker.OptionItem(R.string.action_chat_room_delete);
                                popup.addItem(item);
                            }
                            popup.setOnSelectListener(listener);
                            popup.show(titleText, Gravity.RIGHT);
                        } else if (pageType == 0) {

                            // Read-all here calls the same confirmReadAllNotices as the
                            // notification tab, which marks notifications and feeds read together.
                            int currentItem = viewPager.getCurrentItem();
                            FeedListFragment feedFragment =
                                    (FeedListFragment)
                                            pagerAdapter
                                                    .getItem(currentItem);

                            // On the feed tab, a channel view in the "com.lorsatix.fatima" package
                            // offers only delete-all for that channel. Every other feed view
                            // offers only read-all.
                            if (getPackageName().equals("com.lorsatix.fatima") && feedFragment != null && feedFragment.getFeedType() == 5) {

                                OptionPicker.OptionSelectListener listener =
                                        new OptionPicker.OptionSelectListener() {
                                            @Override
                                            public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) {

                                                int nActionId = item.titleId;
                                                if (nActionId == R.string.action_delete_all) {
                                                    deleteChannelFeeds();
                                                }
                                            }
                                        };

                                OptionPicker popup = new OptionPicker(TTTalkMainActivity.this);
                                {
                                    OptionPicker.OptionItem item = new OptionPicker.OptionItem(R.string.action_delete_all);
                                    popup.addItem(item);
                                }
                                popup.setOnSelectListener(listener);
                                popup.show(titleText, Gravity.RIGHT);

                            } else {

                                OptionPicker.OptionSelectListener listener =
                                        new OptionPicker.OptionSelectListener() {
                                            @Override
                                            public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) {

                                                int nActionId = item.titleId;
                                                if (nActionId == R.string.action_read_all) {
                                                    confirmReadAllNotices();
                                                }
                                            }
                                        };

                                OptionPicker popup = new OptionPicker(TTTalkMainActivity.this);
                                {
                                    OptionPicker.OptionItem item = new OptionPicker.OptionItem(R.string.action_read_all);
                                    popup.addItem(item);
                                }
                                popup.setOnSelectListener(listener);
                                popup.show(titleText, Gravity.RIGHT);

                            }
                        }


                    } else if (id == R.id.title_right_button) {

                        // Search scope follows the tab type: chat for 1, calendar for 3, feed for
                        // 0, 2 and 4 to 7. A type outside 0 to 7 opens nothing.
                        TTTalkMainActivity thisActivity = TTTalkMainActivity.this;
                        int pageType = getTabType(thisActivity.viewPager.getCurrentItem());
                        switch (pageType) {
                            case 1: {
                                SearchActivity.launch(thisActivity, R.string.search_tab_chat);
                            }
                            break;

                            case 0:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                SearchActivity.launch(thisActivity, R.string.search_tab_feed);
                            }
                            break;

                            case 3: {
                                SearchActivity.launch(thisActivity, R.string.search_tab_calendar);
                            }
                            break;


                        }
                    }
                }
            };

    /**
     * Feed fragment callbacks open detail, compose, comment and hashtag screens; the user,
     * channel, image, link, file, like and scroll callbacks are left empty here.
     */
    private final FeedListFragment.FeedListListener feedListener =
            new FeedListFragment.FeedListListener() {
                @Override
                public void onFeedClicked(FeedListFragment fragment, String channelId, TTTalkContent.Feed feed) {
                    FeedDetailActivity.startFeed(TTTalkMainActivity.this, feed.feedType, feed.feedId);
                }

                @Override
                public void onFeedsRefreshed(FeedListFragment fragment) {
                    // When the feed list refreshes, the feed badge is cleared by adding its
                    // negative: a count of 4 gets addFeedBadge(-4), leaving 0, which is then
                    // copied into the feed tab view. A count of 0 or less changes nothing.
                    int feedBadge = badgeCounter.getFeedBadge();
                    if (feedBadge > 0) {
                        int feedPosition = getTabPosition(0);
                        badgeCounter.addFeedBadge(-feedBadge);
                        TabItemView tabItemView = (TabItemView) tabLayout.getTabView(feedPosition);
                        tabItemView.setBadgeNumber(badgeCounter.getFeedBadge());
                    }
                }

                @Override
                public void onComposeClicked(FeedListFragment fragment, String channelId) {
                    FeedComposeActivity.launch(TTTalkMainActivity.this);
                }

                @Override
                public void onCommentClicked(FeedListFragment fragment, String channelId, TTTalkContent.Feed feed) {
                    FeedDetailCommentActivity.startComment(TTTalkMainActivity.this, channelId, feed.feedType, feed.feedId);
                }

                @Override
                public void onHashTagClicked(FeedListFragment fragment, String hashTag) {
                    FeedHashTagActivity.startWithHashtag(TTTalkMainActivity.this, hashTag);
                }

                @Override
                public void onUserClicked(FeedListFragment fragment, String value) {}

                @Override
                public void onChannelClicked(FeedListFragment fragment, String value) {}

                @Override
                public void onScrolledToTop(FeedListFragment fragment) {}

                @Override
                public void onImageClicked(FeedListFragment fragment, String value) {}

                @Override
                public void onLinkClicked(FeedListFragment fragment, String value) {}

                @Override
                public void onFileClicked(FeedListFragment fragment, String value) {}

                @Override
                public void onLikeClicked(FeedListFragment fragment, String value) {}
            };

    private final ChatListFragment.ChatListListener chatListener =
            new ChatListFragment.ChatListListener() {
                @Override
                public void onNewChatClicked(ChatListFragment chatFragment) {
                    // The picker's request type is the chat fragment's getInvalidId value.
                    UserPickerFragment pickerFragment = UserPickerFragment.newInstance();
                    pickerFragment.setRequestType(chatFragment.getInvalidId());
                    pickerFragment.setListener(new UserPickerFragment.UserPickListener() {
                        @Override
                        public void onUsersPicked(UserPickerFragment picker, ArrayList<TTTalkContent.ContactInfo> users) {
                            // An empty pick returns without closing the picker pane or launching
                            // anything.
                            if (users.isEmpty()) {
                                return;
                            }
                            String[] userIds = TTTalkContent.ContactInfo.toIdArray(users);
                            // If a pane is stacked, the keyboard mode is reset and the pane offset
                            // set to 0,0 before a chat screen is launched.
                            if (!paneManager.isStackEmpty()) {
                                setKeyboardAdjust();
                                chatFragment.isLoadMoreEnabled();
                                paneManager.setOffset(0, 0);
                            }
                            // One user: reuse the stored direct room by topic when it exists with
                            // a non-empty topic, otherwise start a chat with that user id. Two or
                            // more users start a multi-user chat.
                            if (userIds.length == 1) {
                                TTTalkContent.ChatRoom chatRoom = contentStore.getDirectRoom(userIds[0]);
                                if (chatRoom != null && !TextUtils.isEmpty(chatRoom.topic)) {
                                    ChattActivity.launchByRoom(TTTalkMainActivity.this, chatRoom.topic);
                                } else {
                                    ChattActivity.launchWithUser(TTTalkMainActivity.this, userIds[0]);
                                }
                            } else {
                                ChattActivity.launchWithUsers(TTTalkMainActivity.this, userIds);
                            }
                        }

                        @Override
                        public void onCancelled(UserPickerFragment picker) {
                            // Cancelling goes through onBackPressed, which pops the picker pane
                            // from paneManager when its checks allow it.
                            onBackPressed();
                        }
                    });
                    // The picker is pushed onto paneManager, sliding up from the bottom while the
                    // page below holds still.
                    paneManager.showPage(pickerFragment, R.anim.slide_from_bottom, R.anim.hold);
                }

                @Override
                public void onBackClicked(ChatListFragment chatFragment) {
                    onBackPressed();
                }
            };

    private final NotificationFragment.NotificationListener alertListener =
            new NotificationFragment.NotificationListener() {
                @Override
                public void onBackClicked(NotificationFragment fragment) {
                    onBackPressed();
                }

                // readCount is subtracted from the alert badge: a badge of 7 with readCount 3
                // leaves 4, copied to the notification tab. A count of zero or less changes
                // nothing.
                @Override
                public void onUnreadCountChanged(NotificationFragment fragment, int readCount) {
                    if (readCount > 0) {
                        badgeCounter.addAlertBadge(-readCount);
                        int alertPosition = getTabPosition(2);
                        TabItemView tabItemView = (TabItemView) tabLayout.getTabView(alertPosition);
                        tabItemView.setBadgeNumber(badgeCounter.getAlertBadge());
                    }
                }
            };

    private final PostListFragment.PostListListener eventListener =
            new PostListFragment.PostListListener() {
                @Override
                public void onEventClicked(PostListFragment fragment, PostListFragment.EventItem event) {
                    FeedDetailActivity.startFeed(TTTalkMainActivity.this, 0, event.feedId);
                }

                @Override
                public void onComposeClicked(PostListFragment fragment, String channelId, long date) {
                    FeedComposeActivity.launchWithDate(TTTalkMainActivity.this, date);
                }

                @Override
                public void onRefresh(PostListFragment fragment) {}
            };

    private final PollListFragment.OnPollActionListener pollListener =
            new PollListFragment.OnPollActionListener() {
                @Override
                public void onWritePollRequested(PollListFragment fragment, String channelId) {
                    PollComposeActivity.launch(TTTalkMainActivity.this, channelId);
                }

                @Override
                public void onPollSelected(PollListFragment fragment, String channelId, TTTalkContent.Poll poll) {
                    if (poll != null) {
                        PollDetailActivity.launchWithPoll(TTTalkMainActivity.this, channelId, poll);
                    }
                }

                @Override
                public void onCloseRequested(PollListFragment fragment) {}
            };

    private final NoticeListFragment.NoticeCallback noticeListener =
            new NoticeListFragment.NoticeCallback() {
                @Override
                public void onShowNoticeContent(NoticeListFragment fragment, TTTalkContent.Notice notice, String channelId) {
                    if (notice != null) {
                        String noticeId = notice.noticeId;
                        if (noticeId != null) {
                            NoticeDetailActivity.launchById(TTTalkMainActivity.this, noticeId);
                        }
                    }
                }

                @Override
                public void onBacktoHome(NoticeListFragment fragment) {}
            };

    /**
     * Copies the stored alert and feed counts into their tabs and asks the side menu to refresh
     * badge 1; the notification argument is not read. No TAB_NONE check is made, so both tab types
     * must be configured.
     */
    private final PushManager.BadgeListener badgeUpdateListener =
            new PushManager.BadgeListener() {
                @Override
                public void onBadgeUpdated(TTTalkContent.Notification alert) {
                    int alertPosition = getTabPosition(2);
                    TabItemView alertTab = (TabItemView) tabLayout.getTabView(alertPosition);
                    alertTab.setBadgeNumber(badgeCounter.getAlertBadge());

                    int feedPosition = getTabPosition(0);
                    TabItemView feedTab = (TabItemView) tabLayout.getTabView(feedPosition);
                    feedTab.setBadgeNumber(badgeCounter.getFeedBadge());

                    if (menuFragment != null) {
                        menuFragment.refreshBadge(1);
                    }
                }
            };

    /**
     * Only room creation, new messages and unread changes touch the UI, each copying the stored
     * chat count into the chat tab when that tab exists; the other message events are left empty
     * here.
     */
    private final PushManager.MessageListener messageListener =
            new PushManager.MessageListener() {
                @Override
                public void onMessagesReceived(TTTalkContent.ChatMessage[] messages) {
                    int chatPosition = getTabPosition(1);
                    if (chatPosition != TAB_NONE) {
                        TabItemView tabItemView = (TabItemView) tabLayout.getTabView(chatPosition);
                        tabItemView.setBadgeNumber(badgeCounter.getChatBadge());
                    }
                }

                @Override
                public void onUnreadCountChanged(String topic, int count, long time) {
                    int chatPosition = getTabPosition(1);
                    if (chatPosition != TAB_NONE) {
                        TabItemView tabItemView = (TabItemView) tabLayout.getTabView(chatPosition);
                        tabItemView.setBadgeNumber(badgeCounter.getChatBadge());
                    }
                }

                @Override
                public void onRoomCreated(String topic, TTTalkContent.ChatRoom chatRoom) {
                    int chatPosition = getTabPosition(1);
                    if (chatPosition != TAB_NONE) {
                        TabItemView tabItemView = (TabItemView) tabLayout.getTabView(chatPosition);
                        tabItemView.setBadgeNumber(badgeCounter.getChatBadge());
                    }
                }

                @Override
                public void onMessageStatus(String topic, int status, String messageId) {}

                @Override
                public void onRoomLeft(String topic, String userId) {}

                @Override
                public void onRoomTitleChanged(String topic, String userId, String title) {}

                @Override
                public void onReadCountUpdated(String topic, String userId, String messageId, long time, HashMap<String, Integer> readCounts) {}

                @Override
                public void onMessageSent(String topic, TTTalkContent.ChatRoom chatRoom, TTTalkContent.ChatMessage message) {}

                @Override
                public void onMemberJoined(String topic, String userId, long time, TTTalkContent.ChatRoom chatRoom) {}

                @Override
                public void onMessageUpdated(String topic, String userId, TTTalkContent.ChatRoom chatRoom, TTTalkContent.ChatMessage message) {}

                @Override
                public void onMessageDeleted(String topic, int status, String userId, String messageId, long time) {}

                @Override
                public void onMemberLeft(String topic, String userId, TTTalkContent.ChatRoom chatRoom, String value) {}

                @Override
                public void onRoomInvited(String topic, String userId, long time, String value) {}

                @Override
                public void onConnected() {}
            };

    /**
     * Called from onPageSelected and directly when a tab is chosen in code. It hides the keyboard,
     * sets the title, marks exactly one tab view selected, then sets the more button and refreshes
     * the page for the tab's type.
     */
    private void setTabSelected(int nTabPosition) {

        ViewUtils.hideKeyboard(this);

        updateTitle(nTabPosition);

        // Every tab view is visited so that any previously selected one is cleared.
        int TAB_COUNT = tabLayout.getTabViewCount();

        for (int nTabIndex = 0; nTabIndex < TAB_COUNT; nTabIndex++) {

            TabItemView tabItemView = (TabItemView) tabLayout.getTabView(nTabIndex);

            if (nTabIndex == nTabPosition) {
                tabItemView.setSelected(true);
            } else {
                tabItemView.setSelected(false);
            }
        }

        int nTabType = getTabType(nTabPosition);

        SettingsStore2 settingsStore2 = SettingsStore2.getInstance(this);
        // This method only shows the QR button, never hides it, so once the setting is on it stays
        // visible across tab changes.
        if (settingsStore2.isEnterUnivOption()) {
            qrcodeButton.setVisibility(View.VISIBLE);
        }

        if (nTabType == 0) {

            if (Logger.enabled) {
                Logger.debug(TAG, "setTabSelected - [HOME_TAB_FEED] tabIndex is FeedList");
            }

            FeedListFragment feedFragment = (FeedListFragment) pagerAdapter.getItem(nTabPosition);

            // On the feed tab, the more button is shown for a channel view in the "com.lorsatix.fatima"
            // package and for feed types 0 and 2. All other feed types hide it.
            if (getPackageName().equals("com.lorsatix.fatima") && feedFragment != null && feedFragment.getFeedType() == 5) {

                moreButton.setVisibility(View.VISIBLE);

            } else if (feedFragment != null && (feedFragment.getFeedType() == 0 || feedFragment.getFeedType() == 2)) {

                moreButton.setVisibility(View.VISIBLE);
            } else {

                moreButton.setVisibility(View.GONE);
            }

        } else if (nTabType == 2) {

            // Opening the notification tab clears its badge in both the view and the counter, then
            // asks the fragment to reload notifications.
            TabItemView tabItemView = (TabItemView) tabLayout.getTabView(nTabPosition);
            tabItemView.setBadgeNumber(0);

            badgeCounter.setAlertBadge(0);

            moreButton.setVisibility(View.VISIBLE);

            NotificationFragment noticeFragment =
                    (NotificationFragment)
                            pagerAdapter.getItem(nTabPosition);

            if (noticeFragment != null) {
                noticeFragment.loadNotifications();
            }

        } else if (nTabType == 7) {

            // Home, chat and calendar pages are refreshed or reset each time their tab is
            // selected; the chat page leaves delete mode here.
            HomeFragment fragment =
                    (HomeFragment)
                            pagerAdapter.getItem(nTabPosition);
            fragment.refreshHome();

            moreButton.setVisibility(View.GONE);
        } else if (nTabType == 1) {

            ChatListFragment chatFragment =
                    (ChatListFragment)
                            pagerAdapter.getItem(nTabPosition);
            chatFragment.setDeleteMode(false);

            moreButton.setVisibility(View.VISIBLE);
        } else if (nTabType == 3) {

            PostListFragment calendarFragment = (PostListFragment) pagerAdapter.getItem(nTabPosition);
            calendarFragment.refreshEvents();

            moreButton.setVisibility(View.GONE);

        } else {

            // Members, poll, notice and any unknown tab type hide the more button.
            moreButton.setVisibility(View.GONE);

        }
    }

    // feed types: 0 all, 1 sent, 2 unread, 3 bookmark, 5 channel
    private void updateFeedTitle(FeedListFragment feedFragment) {

        // Any feed type not matched below, such as 4, falls through to the all-feeds title.
        int nFeedType = feedFragment.getFeedType();
        if (nFeedType == 2) {
            titleText.setText(R.string.side_menu_unread_feed);
        } else if (nFeedType == 1) {
            titleText.setText(R.string.side_menu_sent_feed);
        } else if (nFeedType == 3) {
            titleText.setText(R.string.side_menu_bookmark);
        } else if (nFeedType == 5) {
            titleText.setText(feedFragment.getChannelTitle());
        } else {
            // FEED_TYPE_ALL
            titleText.setText(R.string.main_title_feed_all);
        }
    }

    private void setTitleText(String channelTitle) {
        titleText.setText(channelTitle);
    }

    /**
     * Tab types without a case leave the current title unchanged; type 0 delegates to
     * updateFeedTitle so the title follows the feed filter or channel.
     */
    private void updateTitle(int nTabPosition) {

        int nTabType = getTabType(nTabPosition);
        switch (nTabType) {
            case 7: {
                titleText.setText(R.string.main_title_home);
            }
            break;

            case 3: {
                titleText.setText(R.string.main_title_calendar);
            }
            break;

            case 1: {
                titleText.setText(R.string.main_title_chat);
            }
            break;

            case 0: {
                FeedListFragment fragment = (FeedListFragment) pagerAdapter.getItem(nTabPosition);
                updateFeedTitle(fragment);
            }
            break;

            case 4: {
                titleText.setText(R.string.main_title_member);
            }
            break;

            case 2: {
                titleText.setText(R.string.main_title_notification);
            }
            break;

            case 5: {
                titleText.setText(R.string.main_title_poll);
            }
            break;

            case 6: {
                titleText.setText(R.string.main_title_notice);
            }
            break;
        }
    }

    /**
     * Deletes the feeds of the channel the feed fragment shows, after a confirm. It finds the
     * first FeedListFragment in tabEntries rather than going through getTabPosition, and returns
     * without a dialog when there is no feed fragment or it is not in channel view.
     */
    private void deleteChannelFeeds() {

        FeedListFragment feedFragment = null;

        for (int idx = 0; idx < tabEntries.size(); idx++) {

            if (tabEntries.get(idx).getFragment() instanceof FeedListFragment) {
                feedFragment = (FeedListFragment) tabEntries.get(idx).getFragment();
                break;
            }
        }
        if (feedFragment == null) {
            Logger.debug(TAG, "deleteChannelFeedAll - fail - feedFragment null");
            return;
        }

        String channelId = null;
        // Only feed type 5 carries a channel id; any filter view leaves channelId null and ends
        // the method.
        if (feedFragment.getFeedType() == 5) {
            channelId = feedFragment.getChannelId();
        }

        if (channelId == null) {
            // no channel selected
            return;
        }

        // Copied into a final local so the anonymous listener can capture it.
        final String fChannelId = channelId;

        DialogHelper.ConfirmListener listener =
                new DialogHelper.ConfirmListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loading dialog and request start only for the positive button; the
                        // confirm dialog is dismissed afterwards for every button.
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            final LoadingDialog loading = LoadingDialogs.create(TTTalkMainActivity.this);
                            loading.setCancelable(false);
                            loading.show();

                            UrlBuilder.deleteChannelFeeds(
                                    TTTalkMainActivity.this,
                                    0,
                                    fChannelId,
                                    new RequestCallback() {

                                        @Override
                                        public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                            loading.dismiss();

                                            try {
                                                Dialog alert =
                                                        DialogHelper.create(
                                                                TTTalkMainActivity.this,
                                                                4278190080L,
                                                                errorObj.message,
                                                                null);
                                                alert.show();
                                            } catch (Exception exc) {
                                                Logger.error(
                                                        TAG,
                                                        "onHttpSendFailure"
                                                                + " - Exception="
                                                                + exc
                                                                .getMessage(),
                                                        exc);
                                            }
                                        }

                                        @Override
                                        public void onStart(int requestType, String trid) {}

                                        @Override
                                        public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                            // The loading dialog is dismissed before the reply is
                                            // inspected, so it closes on both outcomes.
                                            loading.dismiss();
                                            if (!restResponse.isFailed()) {
                                                // On success the first feed fragment is emptied
                                                // locally and alert observers are notified; a failed
                                                // status shows a generic runtime error instead.
                                                for (int i = 0; i < tabEntries.size(); i++) {
                                                    if (tabEntries.get(i).getFragment() instanceof FeedListFragment) {
                                                        FeedListFragment feedFragment = (FeedListFragment) tabEntries.get(i).getFragment();
                                                        if (feedFragment != null) {
                                                            feedFragment.clearFeeds();
                                                            channelManager.notifyAlertsChanged();
                                                        }
                                                        break;
                                                    }
                                                }
                                            } else {

                                                int nMessageId =
                                                        R.string
                                                                .error_network_server_runtime;
                                                Dialog alert =
                                                        DialogHelper.create(
                                                                TTTalkMainActivity.this,
                                                                4278190080L,
                                                                nMessageId,
                                                                null);
                                                alert.show();
                                            }
                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestType, String requestPath, String restResult) {
                                            return BaseResponse.parseAs(ResponseStatus.class, restResult);
                                        }
                                    });
                        }

                        dialog.dismiss();
                    }
                };

        Dialog dialog = DialogHelper.create(
                TTTalkMainActivity.this,
                4278190335L,
                R.string.message_delete_question,
                listener);
        dialog.show();
    }

    // tab types: 0 feed, 1 chat, 2 notification, 3 calendar, 4 members, 5 poll, 6 notice, 7 home
    private int getTabPosition(int tabType) {
        // Both lookups delegate to tabMapper, so positions and types follow whatever order it
        // reports, matching the order tabEntries was filled.
        return tabMapper.getPosition(tabType);
    }

    private int getTabType(int position) {
        return tabMapper.getType(position);
    }

    /**
     * Deletes every notification on the server after a confirm; only a non-failed reply removes
     * them from contentStore and notifies alert observers.
     */
    private void confirmDeleteAllNotices() {

        DialogHelper.ConfirmListener listener =
                new DialogHelper.ConfirmListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {

                        // The confirm dialog closes before the request starts, for either button.
                        dialog.dismiss();

                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            final LoadingDialog loading = LoadingDialogs.create(TTTalkMainActivity.this);
                            loading.setCancelable(false);
                            loading.show();

                            UrlBuilder.deleteAllNotifications(
                                    TTTalkMainActivity.this,
                                    0,
                                    new RequestCallback() {
                                        @Override
                                        public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                            loading.dismiss();

                                            try {
                                                Dialog alert = DialogHelper.create(TTTalkMainActivity.this,
                                                        4278190080L,
                                                        errorObj.message, null);
                                                alert.show();
                                            } catch (Exception e) {
                                                Logger.error(TAG,
                                                        "onHttpSendFailure"
                                                                + " - Exception="
                                                                + e.getMessage(),
                                                        e);
                                            }
                                        }

                                        @Override
                                        public void onStart(int requestType, String trid) {}

                                        @Override
                                        public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                            loading.dismiss();
                                            if (!restResponse.isFailed()) {

                                                contentStore.deleteAllNotifications();
                                                channelManager.notifyAlertsChanged();
                                            } else {

                                                Dialog alert = DialogHelper
                                                        .create(
                                                                TTTalkMainActivity.this,
                                                                4278190080L,
                                                                R.string.error_network_server_runtime,
                                                                null);
                                                alert.show();
                                            }
                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestType, String requestPath, String restResult) {
                                            return BaseResponse.parseAs(ResponseStatus.class, restResult);
                                        }
                                    });
                        }
                    }
                };

        Dialog dialog =
                DialogHelper.create(
                        TTTalkMainActivity.this,
                        4278190335L,
                        R.string.notice_delete_all_question,
                        listener);
        dialog.show();
    }

    /**
     * After a confirm, asks the server to mark all notifications read. Success marks notifications
     * and feeds read locally, resets the feed badge, notifies feed, channel, group and alert
     * observers, and zeroes the notification tab badge if that tab exists.
     */
    private void confirmReadAllNotices() {

        DialogHelper.ConfirmListener listener =
                new DialogHelper.ConfirmListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {

                        dialog.dismiss();

                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            final LoadingDialog loading = LoadingDialogs.create(TTTalkMainActivity.this);
                            loading.setCancelable(false);
                            loading.show();

                            UrlBuilder.readAllNotifications(TTTalkMainActivity.this, 0, new RequestCallback() {
                                        @Override
                                        public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {

                                            loading.dismiss();

                                            try {
                                                Dialog alert = DialogHelper.create(TTTalkMainActivity.this,
                                                        4278190080L, errorObj.message, null);
                                                alert.show();
                                            } catch (Exception e) {
                                                Logger.error(TAG,
                                                        "onHttpSendFailure"
                                                                + " - Exception="
                                                                + e.getMessage(),
                                                        e);
                                            }
                                        }

                                        @Override
                                        public void onStart(int requestType, String trid) {}

                                        @Override
                                        public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {

                                            loading.dismiss();
                                            if (!restResponse.isFailed()) {

                                                contentStore.markAllNotificationRead();
                                                contentStore.markAllFeedRead();

                                                badgeCounter.setFeedBadge(0);
                                                badgeCounter.setFeedBadge(0);

                                                // All four observer groups are notified because both
                                                // notifications and feeds changed their read state.
                                                channelManager.notifyFeedsChanged();
                                                channelManager.notifyChannelsChanged();
                                                channelManager.notifyGroupsChanged();
                                                channelManager.notifyAlertsChanged();

                                                int noticeLoginTab = getTabPosition(2);
                                                if (noticeLoginTab != TAB_NONE) {
                                                    TabItemView tabItemView = (TabItemView) tabLayout.getTabView(noticeLoginTab);
                                                    tabItemView.setBadgeNumber(0);
                                                }

                                            } else {

                                                Dialog alert = DialogHelper.create(
                                                                TTTalkMainActivity.this,
                                                                4278190080L,
                                                                R.string.error_network_server_runtime,
                                                                null);
                                                alert.show();
                                            }
                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestType, String requestPath, String restResult) {
                                            return BaseResponse.parseAs(ResponseStatus.class, restResult);
                                        }
                                    });
                        }
                    }
                };

        Dialog dialog =
                DialogHelper.create(
                        TTTalkMainActivity.this,
                        4278190335L,
                        R.string.notice_read_all_question,
                        listener);
        dialog.show();
    }

    /**
     * Sends the token for the current user. Only a success status stores it locally, so a failed
     * upload leaves the old stored value, and the next launch's comparison sends again.
     */
    private void savePushToken(String token) {
        UrlBuilder.savePushToken(this, 0, AppConfig.UserSession.getUserId(), token, new RequestCallback() {
            @Override
            public void onFailure(int requestType, int statusCode, ErrorResponse errorObj) {
                Logger.debug("TTTalkMainActivity", "savePushToken - onHttpSendFailure - Exception=" + errorObj.message);
            }

            @Override
            public void onStart(int requestType, String trid) {
            }

            @Override
            public void onSuccess(int requestType, String requestPath, BaseResponse restResponse) {
                ResponseStatus status = (ResponseStatus) restResponse;
                // Storing the token only on success keeps the stored value equal to what the
                // server last accepted.
                if (status.isSuccess()) {
                    SharedPreferences.Editor prefs = settingsStore.openEditor();
                    settingsStore.setGcmPushId(prefs, token);
                    settingsStore.commitEditor(prefs);
                }
            }

            @Override
            public BaseResponse parseResponse(int requestType, String requestPath, String response) {
                return BaseResponse.parseAs(ResponseStatus.class, response);
            }
        });
    }

    /**
     * Order matters: pane switcher, channel and push managers, notification intent handling, title
     * buttons, side menu, tab fragments, adapter and tab layout are set up before any tab is
     * selected, and only then are the push token check and badge load started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before anything below or any later callback reads settingsStore.
        settingsStore = SettingsStore2.getInstance(this);
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 23) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Battery-optimisation prompt: only on API 23 or later, only when the app is not
            // exempt, and at most once every five days.
            boolean applyIgnore = pm.isIgnoringBatteryOptimizations(getPackageName());
            Logger.debug(TAG, "powerManager.isPowerSaveMode()" + applyIgnore);
            if (!applyIgnore) {

                long lastTime = settingsStore.getRunAppLastTime();
                long currentTime = System.currentTimeMillis();
                long diff = currentTime - lastTime;
                // 1000 * 60 * 60 * 24 * 5 is 432,000,000 ms, which still fits in an int, so the
                // product needs no long literal.
                if (diff > 1000 * 60 * 60 * 24 * 5) { // 5 day

                    final Intent openDeepSleepIntent = new Intent();
                    openDeepSleepIntent.setAction(
                            android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                    DialogHelper.ConfirmListener confirmListener =
                            new DialogHelper.ConfirmListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    // Only the positive button opens the system
                                    // battery-optimisation list.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startActivity(openDeepSleepIntent);
                                    }
                                }
                            };

                    Dialog alert =
                            DialogHelper.create(
                                    this,
                                    4278190335L,
                                    "메시지를 정상적으로 수신하기 위해서 배터리사용량 최적화(또는 절전기능예외)목록에서 제외해 주어야합니다.",
                                    confirmListener);

                    alert.show();

                    // The time is saved when the prompt is shown, whatever the user chooses, which
                    // is what limits it to once per five days.
                    SharedPreferences.Editor prefs = settingsStore.openEditor();
                    settingsStore.setRunAppLastTime(prefs, System.currentTimeMillis());
                    settingsStore.commitEditor(prefs);
                }
            }
        }

        // Storage permission is requested only when DebugFlags.enabled is set; the grant callback
        // does nothing more.
        if (DebugFlags.enabled && SDK_INT >= 23) {
            if (!Permissions.b(TTTalkMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                Permissions.Options builder = new Permissions.Options();
                String Rationale = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                builder.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
                builder.setSettingsText(getResources().getString(R.string.settings_title));
                builder.setSettingsDialogMessage(Rationale);

                Permissions.check(TTTalkMainActivity.this, permissions, null, builder, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                    }

                });
            }
        }

        /* NOTIFICATION CHANNEL  START */
        if (SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> list = mNotifyMgr.getNotificationChannels();

            // Notification channels are created only when the app has none yet, so existing
            // channel settings are left alone.
            if (list.size() <= 0) {
                Session.ensureNotificationChannel(this);
            }
        }
        /* NOTIFICATION CHANNEL  END */

        // Start PUSH service
        MQTTNServiceWatcher.startWatching(this);

        // Sets the keyboard to stay hidden and not adjust the layout before any view is shown.
        setKeyboardAdjust();

        View mainLayout =
                ViewFinder.find(this, R.id.main_layout);
        View onePaneLayout = ViewFinder.find(this, R.id.one_pane);

        // paneManager must exist before the chat listener, onBackPressed or isFeedPageActive use
        // it.
        paneManager =
                new MainPaneSwitcher(this, onePaneLayout, mainLayout);

        channelManager = ChannelManager.getInstance(this);

        pushManager = PushManager.getInstance(this);
        // Both listeners are removed again in onDestroy, so each add here must stay paired with
        // that removal.
        pushManager.addMessageListener(messageListener);
        pushManager.addBadgeListener(badgeUpdateListener);

        // Notification intents are handled in two passes: this one opens a detail screen right
        // away, and a later one after the tabs exist selects the matching tab.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.lorsatix.mthink.noti.action.CHAT")) {

                String topic = intent.getStringExtra("com.lorsatix.mthink.noti.TOPIC");
                if (Logger.enabled) {
                    Logger.debug(TAG, "onCreate - action=" + action + ", NOTI_EXTRA_TOPIC=" + topic);
                }

                if (!TextUtils.isEmpty(topic)) {
                    ChattActivity.launchByTopic(TTTalkMainActivity.this, topic);
                }
            } else if (action.equals("com.lorsatix.mthink.noti.action.FEED")) {

                String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
                int feedType = intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0);
                // feedType defaults to 0 when the extra is missing; lastIntMarker is the value
                // treated as invalid.
                if (!TextUtils.isEmpty(feedId) && feedType != lastIntMarker) {

                    FeedDetailActivity.startFeed(TTTalkMainActivity.this, feedType, feedId);
                }
            } else if (action.equals("com.lorsatix.mthink.noti.action.FEED_COMMENT")) {

                String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
                String feedCommentId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID");
                // The feed type comes from contentStore by id and is looked up before the id is
                // checked for emptiness.
                int feedType = contentStore.getFeedType(feedId);

                if (!TextUtils.isEmpty(feedId)) {
                    FeedDetailActivity.startAtComment(TTTalkMainActivity.this, feedType, feedId, feedCommentId);
                }
            } else if (action.equals("com.lorsatix.mthink.noti.action.NOTICE")) {
                // Notice and poll ids are read from extras whose keys contain ".action.", unlike
                // the chat and feed keys.
                String noticeId = intent.getStringExtra("com.lorsatix.mthink.noti.action.NOTICE_ID");
                if (!TextUtils.isEmpty(noticeId)) {
                    NoticeDetailActivity.launchById(TTTalkMainActivity.this, noticeId);
                }
            } else if (action.equals("com.lorsatix.mthink.noti.action.POLL")) {
                String pollId = intent.getStringExtra("com.lorsatix.mthink.noti.action.POLL_ID");
                if (!TextUtils.isEmpty(pollId)) {
                    PollDetailActivity.launchById(TTTalkMainActivity.this, pollId);
                }
            }
        }

        //초기화 하는 부분
        titleText = (TextView) ViewFinder.find(this, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(this, R.id.title_left_button);
        qrcodeButton = (Button) ViewFinder.find(this, R.id.title_qrcode_button);
        webviewButton = (Button) ViewFinder.find(this, R.id.title_webview_button);
        customButton = (Button) ViewFinder.find(this, R.id.title_custom_button);
        rightButton = (Button) ViewFinder.find(this, R.id.title_right_button);
        moreButton = (Button) ViewFinder.find(this, R.id.title_more_button);

        leftButton.setOnClickListener(clickListener); // 슬라이드 메뉴
        rightButton.setOnClickListener(clickListener); //돋보기
        moreButton.setOnClickListener(clickListener); //... 더보기

        qrcodeButton.setOnClickListener(clickListener);
        customButton.setOnClickListener(clickListener);
        webviewButton.setOnClickListener(clickListener);

        //현재 뷰를 감추는 부분임.
        moreButton.setVisibility(View.GONE);
        customButton.setVisibility(View.GONE);
        qrcodeButton.setVisibility(View.GONE);
        webviewButton.setVisibility(View.GONE);

        // The menu is attached to this activity and given its own view; paneManager receives it so
        // pane changes can interact with it.
        slidingMenu = new SlidingMenu(this);
        paneManager.setSlidingMenu(slidingMenu);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setShadowDrawable(R.drawable.shadow_sliding_menu);
        slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        // The behind offset is one sixth of the screen width, so on a 1080 px wide screen 180 px
        // of content stays visible while the menu is open.
        slidingMenu.setBehindOffset(DensityUtils.getScreenWidth(getResources()) / 6);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 0);
        slidingMenu.setMenu(R.layout.pane_menu);
        slidingMenu.setOnInterceptListener(this);
        slidingMenu.setOnOpenListener(this);
        slidingMenu.setTouchModeAbove(0);
        // Touch mode is set last to 0 and limited by a 35 dp margin threshold converted to pixels.
        slidingMenu.setTouchmodeMarginThreshold(DensityUtils.dpToPx(35.0f));

        menuFragment = SlidingMenuFragment.newInstance();
        menuFragment.setActionListener(menuListener);

        // The fragment transaction commits asynchronously, so menuFragment is not yet attached
        // when onCreate continues.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.sliding_menu_frame, menuFragment);
        t.commit();

        int dividerColor = getResources().getColor(R.color.title_bar_background_color);
        // A fragment is made and wired to its listener per tab type, in tabMapper order; a type
        // not handled here adds no entry.
        for (int nTabType : tabMapper.getTabTypes()) {

            if (nTabType == 7) {

                HomeFragment fragment = HomeFragment.newInstance();
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 3) {

                PostListFragment fragment = PostListFragment.newInstance();
                fragment.setListener(eventListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 0) {

                FeedListFragment fragment = FeedListFragment.newInstance();
                fragment.setListener(feedListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 1) {

                ChatListFragment fragment = ChatListFragment.newInstance();
                fragment.setListener(chatListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 4) {

                MemberListFragment fragment = MemberListFragment.newInstance();
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 2) {

                NotificationFragment fragment = NotificationFragment.newInstance();
                fragment.setListener(alertListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 6) {

                NoticeListFragment fragment = NoticeListFragment.newInstance();
                fragment.setCallback(noticeListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            } else if (nTabType == 5) {

                PollListFragment fragment = PollListFragment.newInstance();
                fragment.setListener(pollListener);
                tabEntries.add(new TabEntry(fragment, dividerColor, Color.WHITE));

            }
        }

        // The adapter keeps a reference to tabEntries itself, so it sees the same entries this
        // activity reads.
        pagerAdapter =
                new MainPagerAdapter(getSupportFragmentManager(), tabEntries);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // Offscreen limit 5 keeps up to five pages on each side of the current one created, so
        // with the at most eight tab types handled here every built page stays alive.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(Color.WHITE);
        tabLayout.setCustomTabView(R.layout.layout_tab_item);
        tabLayout.setViewPager(viewPager);
        // Page changes reach pagerAdapter, whose onPageSelected calls setTabSelected.
        tabLayout.setOnPageChangeListener(pagerAdapter);
        // Indicator and divider colours are read per position from tabEntries, which every tab
        // fills with the title bar colour and white.
        tabLayout.setCustomTabColorizer(
                new SlidingTabLayout.TabColorizer() {
                    @Override
                    public int getIndicatorColor(int position) {
                        return tabEntries.get(position).getIndicatorColor();
                    }

                    @Override
                    public int getDividerColor(int position) {
                        return tabEntries.get(position).getDividerColor();
                    }
                });

        // Each configured tab type gets its pair of normal and selected icons; tab views come from
        // tabLayout after setViewPager has created them.
        for (int tabType : tabMapper.getTabTypes()) {

            int tabPosition = getTabPosition(tabType);
            if (tabType == 0) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_feed2, R.drawable.tab_ic_feed_on2);

            } else if (tabType == 2) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_earth2, R.drawable.tab_ic_earth_on2);

            } else if (tabType == 7) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_home2, R.drawable.tab_ic_home_on2);

            } else if (tabType == 1) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_chat2, R.drawable.tab_ic_chat_on2);

            } else if (tabType == 3) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_calendar2, R.drawable.tab_ic_calendar_on2);

            } else if (tabType == 4) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_user2, R.drawable.tab_ic_user_on2);

            } else if (tabType == 6) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_notice, R.drawable.tab_ic_notice_on);

            } else if (tabType == 5) {

                TabItemView tabItem = (TabItemView) tabLayout.getTabView(tabPosition);
                tabItem.setIcons(R.drawable.tab_ic_poll, R.drawable.tab_ic_poll_on);

            }
        }

        // Second pass: chat, alert, poll and notice actions select their tab; any other action,
        // FEED included, selects the feed tab, and a missing tab type falls back to position 0.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.lorsatix.mthink.noti.action.CHAT")) {

                int activePosition = getTabPosition(1);
                if (activePosition == TAB_NONE) {
                    activePosition = 0;
                }
                setTabSelected(activePosition);
                viewPager.setCurrentItem(activePosition);
            } else if (action.equals("com.lorsatix.mthink.noti.action.ALERT")) {

                intent.getIntExtra("com.lorsatix.mthink.noti.TYPE", lastIntMarker);

                int alertPosition = getTabPosition(2);
                if (alertPosition == TAB_NONE) {
                    alertPosition = 0;
                }
                setTabSelected(alertPosition);
                viewPager.setCurrentItem(alertPosition);
            } else if (action.equals("com.lorsatix.mthink.noti.action.POLL")) {

                int pollPosition = getTabPosition(5);
                if (pollPosition == TAB_NONE) {
                    pollPosition = 0;
                }
                setTabSelected(pollPosition);
                viewPager.setCurrentItem(pollPosition);
            } else if (action.equals("com.lorsatix.mthink.noti.action.NOTICE")) {

                int noticeLoginTab = getTabPosition(6);
                if (noticeLoginTab == TAB_NONE) {
                    noticeLoginTab = 0;
                }
                setTabSelected(noticeLoginTab);
                viewPager.setCurrentItem(noticeLoginTab);
            } else {
                int activePosition = getTabPosition(0);
                if (activePosition == TAB_NONE) {
                    activePosition = 0;
                }
                setTabSelected(activePosition);
                viewPager.setCurrentItem(activePosition);
            }
        } else {

            // setTabSelected is called explicitly because the pager already sits at position 0,
            // and setCurrentItem on the current page does not fire onPageSelected.
            setTabSelected(0);
            viewPager.setCurrentItem(0);
        }

        // Compares the Firebase token with the stored one: an empty stored value, or one that
        // differs, triggers an upload, and a matching token uploads nothing.
        OnCompleteListener<InstanceIdResult> onCompleteListener = new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {

                String currentToken = settingsStore.getGcmPushId();
                String tokenId = null;
                if (task.isSuccessful()) {
                    InstanceIdResult instanceResult = task.getResult();
                    tokenId = instanceResult.getToken();

                    Logger.debug(TAG, "token isSuccessful");

                    // A stored token that differs is cleared locally so the check below treats it
                    // as missing.
                    if (!TextUtils.isEmpty(currentToken)) {
                        if (!currentToken.equals(tokenId)) {
                            currentToken = null;
                        }
                    }

                    if (TextUtils.isEmpty(currentToken)) {
                        Logger.debug(TAG, "token savePushToken");
                        savePushToken(tokenId);
                    }

                } else {
                    // When fetching fails and a token was stored, an error string replaces it on
                    // the server: "error-", the Play services availability code, ":" and the
                    // exception message, cut to 250 characters. With nothing stored, nothing is
                    // sent.
                    if (!TextUtils.isEmpty(currentToken)) {

                        tokenId = "error-" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TTTalkMainActivity.this) + ":";

                        String errorStr = tokenId + task.getException().getMessage();

                        errorStr = StringUtil.truncate(errorStr, 250);

                        savePushToken(errorStr);
                    }
                }
            }
        };

        // The listener runs when the instance id task completes, after onCreate has returned.
        final FirebaseInstanceId firebase = FirebaseInstanceId.getInstance();
        firebase.getInstanceId().addOnCompleteListener(onCompleteListener);

        // Badge counts load off the main thread; onPostExecute writes them to the tabs and clears
        // badgeTask.
        badgeTask = new BadgeLoadTask();
        badgeTask.execute(new Void[0]);

        intent.getBooleanExtra("MAIN_EXTRA_EQUAL_ID_PW", false);

        // Content is laid out stable and as if the navigation bar were hidden.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        SettingsStore2.getInstance(this).isEnterUnivOption();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK replies for request code 1 are handled; everything else returns after the
        // superclass call.
        if (resultCode != Activity.RESULT_OK) {

            return;
        }

        if (requestCode == 1) {

            try {
                // The menu is closed without animation on a later main-loop pass, posted through
                // viewPager.
                if (slidingMenu != null) {
                    if (slidingMenu.isMenuShowing()) {
                        viewPager.post(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        slidingMenu.showContent(false);
                                    }
                                });
                    }
                }

                // A returned channel retargets the feed tab the same way onChannelOpened does, but
                // the more button is left as it is; any exception in this block is logged and
                // swallowed.
                TTTalkContent.Channel channel = (TTTalkContent.Channel) intent.getParcelableExtra("tttalk_fragment_channel");
                if (channel != null) {
                    int HOME_PAGER_IDX = getTabPosition(0);

                    FeedListFragment feedFragment =
                            (FeedListFragment) pagerAdapter.getItem(HOME_PAGER_IDX);

                    if (feedFragment.getFeedType() != 5) {
                        feedFragment.setChannel(channel);

                        setTitleText(channel.channelName);

                        viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                        pagerAdapter.notifyDataSetChanged();
                    } else {

                        String currentChannelId = feedFragment.getChannelId();
                        if (currentChannelId != null
                                && !currentChannelId.equals(channel.channelId)) {

                            feedFragment.setChannel(channel);

                            setTitleText(channel.channelName);
                            viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                            pagerAdapter.notifyDataSetChanged();
                        } else {

                            viewPager.setCurrentItem(HOME_PAGER_IDX, true);
                        }
                    }
                }
            } catch (Exception exc) {
                Logger.error(TAG, "onActivityResult - Exeption=" + exc.getMessage(), exc);
            }
        }
    }

    /**
     * Re-attaches this activity's listeners to a fragment that reports itself, chosen by its
     * getInvalidId: 0 feed, 4 chat, 6 calendar posts, 25 notices, 29 polls. These codes differ
     * from tab types, and other values attach nothing.
     */
    @Override
    public void onEvent(TalkFragment fragment) {
        int fragmentType = fragment.getInvalidId();
        if (fragmentType == 0) {
            FeedListFragment feedFragment = (FeedListFragment) fragment;
            feedFragment.setListener(feedListener);
        } else if (fragmentType == 4) {
            ChatListFragment chatFragment = (ChatListFragment) fragment;
            chatFragment.setListener(chatListener);
        } else if (fragmentType == 6) {
            PostListFragment eventFragment = (PostListFragment) fragment;
            eventFragment.setListener(eventListener);
        } else if (fragmentType == 25) {
            NoticeListFragment noticeFragment = (NoticeListFragment) fragment;
            noticeFragment.setCallback(noticeListener);
        } else if (fragmentType == 29) {
            PollListFragment pollFragment = (PollListFragment) fragment;
            pollFragment.setListener(pollListener);
        }
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onInterceptMenuOpened() {
        if (Logger.enabled) {
            Logger.debug(TAG, "onInterceptMenuOpened - open menu");
        }
    }

    /**
     * Back order: an open menu closes; then the current page must allow it through
     * isRefreshEnabled or back is consumed; with no stacked pane the activity finishes, otherwise
     * the top pane must also allow it before it is popped.
     */
    @Override
    public void onBackPressed() {

        boolean slidingMenuOpened = slidingMenu.isMenuShowing();
        if (slidingMenuOpened) {
            slidingMenu.toggle();
            return;
        }

        int currentListener = viewPager.getCurrentItem();
        boolean refreshAvailable = currentListener == -1;
        if (!refreshAvailable) {
            TalkFragment talkFragment =
                    (TalkFragment)
                            pagerAdapter
                                    .getItem(currentListener);
            refreshAvailable = talkFragment.isRefreshEnabled();
        }

        if (!refreshAvailable) {
            return;
        }

        if (paneManager.isStackEmpty()) {

            finish();
        } else {

            TalkFragment fragment = paneManager.topPage();
            if (!fragment.isRefreshEnabled()) {
                return;
            }

            setKeyboardAdjust();

            // A top pane whose isLoadMoreEnabled is true and whose position is not 2 is popped on
            // a later main-handler pass rather than immediately.
            if (fragment.isLoadMoreEnabled()
                && fragment.getPosition() != 2) {

                TTTalkApplication.MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        paneManager.popDefault();
                    }
                });
            } else {

                paneManager.popDefault();
            }
        }
    }

    /**
     * Listener removal is wrapped so a failure is only logged and does not stop destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            pushManager.removeBadgeListener(badgeUpdateListener);
            pushManager.removeMessageListener(messageListener);
        } catch (Exception e) {
            Logger.error(TAG, "onDestroy - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * True only when no pane is stacked, the feed tab is current, its fragment is added and it
     * shows feed type 0 or 2.
     */
    public boolean isFeedPageActive() {

        boolean isFeedActive = false;

        if (paneManager.isStackEmpty()) {

            int HOME_PAGER_IDX = getTabPosition(0);
            int currentIdx = viewPager.getCurrentItem();
            if (currentIdx == HOME_PAGER_IDX) {
                FeedListFragment feedFragment =
                        (FeedListFragment)
                                pagerAdapter.getItem(currentIdx);
                if (feedFragment.isAdded()) {
                    if (feedFragment.getFeedType() == 0
                            || feedFragment.getFeedType() == 2) {
                        isFeedActive = true;
                    }
                }
            }
        }
        return isFeedActive;
    }

    /**
     * Compares the current pager position with the notification tab's configured position.
     */
    public boolean isNotificationTabSelected() {

        int currentPosition = viewPager.getCurrentItem();
        int notificationTabPosition = getTabPosition(2);

        return (currentPosition == notificationTabPosition);
    }

    /**
     * Does nothing when pos is already current; otherwise updates title, buttons and tab views,
     * then moves the pager.
     */
    public void selectTab(int pos) {

        int currentItem = viewPager.getCurrentItem();
        if (currentItem == pos) {
            return;
        }
        setTabSelected(pos);
        viewPager.setCurrentItem(pos);
    }

    /**
     * Immutable pairing of a tab's fragment with its divider and indicator colours.
     */
    private class TabEntry {

        private final TalkFragment fragment;
        private final int dividerColor;
        private final int indicatorColor;

        public TabEntry(TalkFragment fragment, int dividerColor, int indicatorColor) {

            this.fragment = fragment;
            this.dividerColor = dividerColor;
            this.indicatorColor = indicatorColor;
        }

        public int getIndicatorColor() {
            return indicatorColor;
        }

        public TalkFragment getFragment() {
            return fragment;
        }

        public int getDividerColor() {
            return dividerColor;
        }
    }

    /**
     * Serves the fragments already held in tabEntries instead of creating them in getItem, and
     * also acts as the pager's page-change listener.
     */
    private class MainPagerAdapter
            extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {

        /**
         * -1 means no page has been selected yet; previousPosition trails selectedPosition by one
         * selection.
         */
        private int selectedPosition = -1;
        private int previousPosition = -1;

        private List<TabEntry> entries;

        public MainPagerAdapter(FragmentManager fm, List<TabEntry> list) {
            super(fm);
            entries = list;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        /**
         * Only a FeedListFragment that reports isReplaced is dropped and re-added on
         * notifyDataSetChanged; all other fragments keep their place.
         */
        @Override
        public int getItemPosition(Object object) {

            TalkFragment fragment = (TalkFragment) object;

            int fragmentType = fragment.getInvalidId();

            if (fragmentType == 0) {

                FeedListFragment feedFragment = (FeedListFragment) fragment;
                if (feedFragment.isReplaced()) {

                    if (Logger.enabled) {
                        Logger.info(TAG, "getItemPosition - [POSITION_NONE] replace FeedList");
                    }

                    return -2; // POSITION_NONE
                }
            }
            return -1; // POSITION_UNCHANGED
        }

        /**
         * Returns the stored fragment for the position, so the same instance is handed back every
         * time; callers across this class cast it according to tab type.
         */
        @Override
        public Fragment getItem(int position) {
            if (Logger.enabled) {
                Logger.debug(
                        TAG,
                        "ViewPagerAdapter.getItem - position="
                                + position);
            }

            TalkFragment fragment = entries.get(position).getFragment();
            return fragment;
        }

        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Records the previous selection before updating the title, buttons and tab views.
         */
        @Override
        public void onPageSelected(int position) {
            if (Logger.enabled) {
                Logger.debug(TAG, "onPageSelected - ViewPager, position=" + position);
            }
            previousPosition = selectedPosition;
            selectedPosition = position;
            setTabSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            if (Logger.enabled) {
                Logger.debug(
                        TAG,
                        "onPageScrollStateChanged - ViewPager,"
                                + " state="
                                + state);
            }

            // State 0 is the idle state, so once a swipe settles the page just left is passed to
            // activatePage.
            if (state == 0) {

                activatePage(previousPosition);
            }
        }

        /**
         * -1 means there was no previous page; fragments not yet added are skipped.
         */
        public void activatePage(int position) {
            if (position == -1) {
                return;
            }

            TalkFragment fragment = entries.get(position).getFragment();
            if (fragment.isAdded()) {
                fragment.isLoadMoreEnabled();
            }
        }
    }

    /**
     * Runs badgeCounter.loadBadges off the main thread and writes the results into the chat,
     * notification and notice tabs on the main thread.
     */
    private class BadgeLoadTask extends AsyncTask<Void, Void, Void> {

        private int chatBadge = 0;
        private int noticeBadge = 0;

        @Override
        protected Void doInBackground(Void... params) {

            badgeCounter.loadBadges();

            // Chat and alert counts are copied into fields in the background; the notice count is
            // read in onPostExecute instead.
            chatBadge = badgeCounter.getChatBadge();
            noticeBadge = badgeCounter.getAlertBadge();

            return null;
        }

        /**
         * Each tab is updated only when its type is configured, checked against TAB_NONE.
         */
        @Override
        protected void onPostExecute(Void result) {

            int chatPageType = getTabPosition(1);
            if (chatPageType != TAB_NONE) {
                TabItemView tabItemView = (TabItemView) tabLayout.getTabView(chatPageType);
                tabItemView.setBadgeNumber(chatBadge);
            }

            int noticeLoginTab = getTabPosition(2);
            if (noticeLoginTab != TAB_NONE) {
                TabItemView tabItemView = (TabItemView) tabLayout.getTabView(noticeLoginTab);
                tabItemView.setBadgeNumber(noticeBadge);
            }

            int noticeTabType = getTabPosition(6);
            if (noticeTabType != TAB_NONE) {
                TabItemView tabItemView = (TabItemView) tabLayout.getTabView(noticeTabType);
                tabItemView.setBadgeNumber(badgeCounter.getNoticeCount());
            }

            // Clearing this lets onResume reset the alert badge while the notification tab is
            // showing.
            badgeTask = null;
        }
    } // end class

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SettingsStore2.getInstance(this).isEnterUnivOption();
    }

    /**
     * Listener removal is skipped while sensorManager is null.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    /**
     * Once the badge load has finished, returning to a showing notification tab zeroes the alert
     * count and tab badge.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.info(TAG, "onResume - TTTalkMainActivity is resume");
        }

        if (badgeTask == null) {
            if (isNotificationTabSelected()) {

                if (badgeCounter.getAlertBadge() > 0) {
                    badgeCounter.setAlertBadge(0);
                }

                int noticeLoginTab = getTabPosition(2);
                if (noticeLoginTab != TAB_NONE) {
                    TabItemView tabItemView = (TabItemView) tabLayout.getTabView(noticeLoginTab);
                    tabItemView.setBadgeNumber(0);
                }
            }
        }

        // A positive agreement step makes the session check agreement using the application
        // context rather than this activity.
        int agreementStep = settingsStore.getAgreementStep();
        if (agreementStep > 0) {

            Context appContext = TTTalkApplication.appContext;
            Session.getInstance(appContext).checkAgreement(appContext);
        }

        SettingsStore2.getInstance(this).isEnterUnivOption();

        if (sensorManager != null)
            sensorManager.unregisterListener(this);

    }

    /**
     * Keeps the soft keyboard hidden at start and stops it from resizing or panning the window.
     */
    private void setKeyboardAdjust() {
        Window activityWindow = getWindow();
        activityWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }


}
