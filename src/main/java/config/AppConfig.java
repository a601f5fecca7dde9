package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.RequestTypes;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.UUID;

import app.settings.AppActions;
import app.settings.Prefs;
import app.settings.SettingsStore2;

/**
 * The app's configuration: the logged-in user's session, the feature switches that the login's
 * options set, the badge and unread counters, and fixed display values.
 */
public class AppConfig {

    /** Width and height of a picked profile image after cropping. */
    public static final int imageSize = 640;
    public static final int DEFAULT_CROP_SIZE = imageSize;
    /** Thumbnail size in pixels. */
    public static final int thumbSize = 160;
    /** Glide's memory cache, in bytes. */
    public static final int memoryCacheSize = 16 * 1024 * 1024;
    /** When set, a message keeps no list of its readers. */
    public static boolean hideReaders = false;

    private static SettingsStore2 store() {
        return SettingsStore2.getInstance(TTTalkApplication.appContext);
    }

    /** A color code such as "#3f51b5" or "3f51b5"; an empty or bad code gives gray. */
    public static int parseColor(String code) {
        if (TextUtils.isEmpty(code))
            return Color.GRAY;
        try {
            return Color.parseColor(code.startsWith("#") ? code : "#" + code);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    /** Height of an image in a feed's detail: the screen width. */
    public static int getImageHeight(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean useSetBackground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The logged-in user, as the login stored it. */
    public static class UserSession {

        private static final UserSession instance = new UserSession();

        public static UserSession getInstance() {
            return instance;
        }

        public static String getUserId() {
            return store().getUserId();
        }

        public static String getCustomerId() {
            return store().getCustomerId();
        }

        public static String getUserName() {
            return store().getUserName();
        }

        public static String getRealName() {
            return store().getUserRealName();
        }

        public static String getThumbUrl() {
            return store().getUserThumbUrl();
        }

        /** The access key the server gave at login. */
        public static String getSessionToken() {
            return store().getNetAccessKey();
        }

        /** An id made once on this device and kept. */
        public static String getDeviceId() {
            SettingsStore2 store = store();
            if (store.getUuid() == null) {
                SharedPreferences.Editor editor = store.openEditor();
                store.setUuid(editor, UUID.randomUUID().toString());
                store.commitEditor(editor);
            }
            return store.getUuid();
        }

        /** The server's address, from the build's settings. */
        public static String getBaseUrl() {
            return TTTalkApplication.AppComponent.getActions().getSubtitle();
        }

        public static boolean isLoggedIn() {
            return !TextUtils.isEmpty(getUserId()) && !TextUtils.isEmpty(getSessionToken());
        }

        /** A stored login means the user agreed to the terms when logging in. */
        public static boolean isAgreed() {
            return isLoggedIn();
        }

        /** A user without a member number is a guest. */
        public static boolean isGuest() {
            return TextUtils.isEmpty(store().getUserNo());
        }

        public static boolean isChatEnabled() {
            return Prefs.getInstance().getPosition(1) != -1;
        }

        /** Notifications are set as a whole when the app has no chat. */
        public static boolean isBasicNotificationMode() {
            return !isChatEnabled();
        }

        /** The app shows notices only. */
        public static boolean isNoticeMode() {
            ArrayList<Integer> types = Prefs.getInstance().getTabTypes();
            return types.size() == 1 && types.get(0) == 6;
        }

        private static final ArrayList<String> blockedExtensions = new ArrayList<String>();

        /** Extensions of files that may not be sent: the session's one list, which FileExplorer hides. */
        public static ArrayList<String> getBlockedExtensions() {
            return blockedExtensions;
        }

        /** The side menu's feed rows of this build, or null for the default ones. */
        public static ArrayList<RequestTypes.BaseRequest> getMenus(Context context) {
            return TTTalkApplication.AppComponent.getActions().getItemsFor(context);
        }

        /** The side menu's link rows of this build, or null. */
        public static ArrayList<RequestTypes.BaseRequest> getCustomMenus() {
            return TTTalkApplication.AppComponent.getActions().getItemList();
        }

        public static String getVersionName() {
            PackageInfo info = packageInfo();
            return info != null ? info.versionName : "";
        }

        public static int getVersionCode() {
            PackageInfo info = packageInfo();
            return info != null ? info.versionCode : 0;
        }

        private static PackageInfo packageInfo() {
            Context context = TTTalkApplication.appContext;
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        /** Forgets the login's key, so the next start asks for the password again. */
        public static void clearLogin() {
            SettingsStore2 store = store();
            SharedPreferences.Editor editor = store.openEditor();
            store.setNetAccessKey(editor, null);
            store.setUserId(editor, null);
            store.commitEditor(editor);
        }

        /** Forgets everything stored for the user. */
        public static void clear() {
            store().clear();
            AppSettings.getInstance().clear();
        }
    }

    /** Switches that the login's options set. */
    public static class AppFeatures {

        public static boolean isEmailEnabled() {
            return store().isEmailOption();
        }

        public static boolean isNameEditable() {
            return store().isNameOption();
        }

        public static boolean isPhoneEditable() {
            return store().isPhoneNumberOption();
        }

        public static boolean isPhotoEditable() {
            return store().isUserPhotoOption();
        }

        public static boolean isPasswordChangeEnabled() {
            return store().isPasswordOption();
        }

        public static boolean isChannelEnabled() {
            return store().isChannelOption();
        }

        public static boolean isInviteEnabled() {
            return store().isInviteOutsideOption();
        }

        public static boolean isPollImageEnabled() {
            return store().isPollPhotoOption();
        }

        public static boolean isLogoutEnabled() {
            return store().isLogoutOption();
        }

        public static boolean isExternalShareEnabled() {
            return store().isShareOutsideOption();
        }

        public static boolean isInternalShareEnabled() {
            return store().isWriteFeedOption();
        }

        public static boolean isGroupCountEnabled() {
            return store().isGroupCountOption();
        }

        public static boolean isAddGroupEnabled() {
            return store().isCreateWorkgroupOption();
        }

        public static boolean isShowRealName() {
            return store().isRealNameOption();
        }

        public static boolean isDownloadEnabled() {
            return store().isDownloadOption();
        }

        public static boolean isServerSyncEnabled() {
            return store().isOrganizationOption();
        }

        /** Only groups: no feed and no chat tab. */
        public static boolean isGroupOnly() {
            Prefs prefs = Prefs.getInstance();
            return prefs.getPosition(0) == -1 && prefs.getPosition(1) == -1;
        }
    }

    /** The badge and unread counters, kept while the app runs. */
    public static class AppSettings {

        private static final AppSettings instance = new AppSettings();

        private int feedBadge;
        private int noticeCount;
        private int pollCount;

        public static AppSettings getInstance() {
            return instance;
        }

        /** Counts the unread feeds in the local store. */
        public void loadBadges() {
            int feeds = TTTalkContent.ContentStore.getInstance().getUnreadFeedCount();
            synchronized (this) {
                feedBadge = feeds;
            }
        }

        /** The unread chat messages, counted in the local store at each call. */
        public int getChatBadge() {
            int chats = 0;
            for (Integer count : TTTalkContent.ContentStore.getInstance().getUnreadCounts().values())
                chats += count;
            return chats;
        }

        public synchronized int getFeedBadge() {
            return feedBadge;
        }

        public synchronized void setFeedBadge(int count) {
            feedBadge = count;
        }

        public synchronized void addFeedBadge(int count) {
            feedBadge = Math.max(0, feedBadge + count);
        }

        /** The notification badge, kept in the settings file. */
        public int getAlertBadge() {
            return store().getBadgeNumber();
        }

        public void setAlertBadge(int count) {
            SettingsStore2 store = store();
            SharedPreferences.Editor editor = store.openEditor();
            store.setBadgeNumber(editor, count);
            store.commitEditor(editor);
        }

        public void addAlertBadge(int count) {
            if (store().addBadgeNumber(count) < 0)
                setAlertBadge(0);
        }

        /** Unread notices. */
        public synchronized int getNoticeCount() {
            return noticeCount;
        }

        public synchronized void setNoticeCount(int count) {
            noticeCount = count;
        }

        public synchronized void adjustUnreadCount(int count) {
            noticeCount = Math.max(0, noticeCount + count);
        }

        /** How many rows of the notification list count as seen when it is read: all of them. */
        public int getVisibleCount() {
            return Integer.MAX_VALUE;
        }

        /** Polls not yet answered. */
        public synchronized int getPollCount() {
            return pollCount;
        }

        public synchronized void setPollCount(int count) {
            pollCount = count;
        }

        synchronized void clear() {
            feedBadge = noticeCount = pollCount = 0;
        }
    }
}
