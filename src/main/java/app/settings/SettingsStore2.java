/*
 * Holds the app's login identity, connection and push ids, counters, timestamps, section labels
 * and option flags in one private SharedPreferences file, with most entries mirrored in fields.
 * One instance is shared through getInstance; creating it or calling reload runs loadAllSettings,
 * which fills the fields from the file and, for missing entries, from literals, string resources
 * or AppActions feature checks. Setters change a field at once but only stage the write in an
 * editor the caller passes, so the expected order is openEditor, one or more setters, then
 * commitEditor. addBadgeNumber and clear write through editors of their own.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import util.DensityUtils;

/**
 * Callers share one instance, so a setter's field change is seen by every holder of it even before
 * the editor carrying that change is committed.
 */
public class SettingsStore2 {

    /**
     * Static so all callers share it; getInstance creates it lazily and resetInstance sets it back
     * to null.
     */
    private static SettingsStore2 instance;

    /**
     * The file TTTalkSettingPreferences, opened in MODE_PRIVATE by the constructor; every read and
     * write in this class goes through it or an editor taken from it.
     */
    private SharedPreferences prefs;
    /**
     * Application context taken from the caller's context, so the static instance keeps no
     * Activity; also used to resolve the default section labels.
     */
    private Context appContext;
    /**
     * Supplies feature defaults for option flags; loadAllSettings fetches it before any load
     * method that calls isFeatureEnabled, and fetches it again on each reload.
     */
    private AppActions appActions;

    /**
     * Cached copies of stored entries; the plain getters return these fields, so they reflect the
     * last load or setter call rather than the file.
     */
    private String uuid;
    private String loginId;
    private String userNo;
    private String userId;
    private String realName;
    private String userName;
    private int badgeNumber;
    private String thumbUrl;
    private int groupListType;
    private String netAccessKey;
    private String mqttClientId;
    private String gcmPushId;
    private String customerId;
    private String lastCacheTime;
    private long lastPatchTime;
    private int keypadHeight;
    private int notifiedNumber;
    private String lastFilePickerPath;
    private long loginTime;
    private long notiLastTime;
    private long runAppLastTime;

    /**
     * Section labels; the first three fall back to string resources when no entry is stored, the
     * last two to null.
     */
    private String baseGroupSection;
    private String workGroupSection;
    private String channelSection;
    private String linkSection;
    private String noticeSection;

    /**
     * Option flags; some defaults come from appActions.isFeatureEnabled with a fixed code, the
     * rest from a literal true or false in their load methods.
     */
    private boolean phoneNumberOption;
    private boolean emailOption;
    private boolean nameOption;
    private boolean channelOption;
    private String chatName;
    private boolean userPhotoOption;
    private boolean shareOutsideOption;
    private boolean inviteOutsideOption;
    private boolean inviteEmailOption;
    private boolean pollPhotoOption;
    private boolean logoutOption;
    private boolean passwordOption;
    private boolean groupCountOption;
    private boolean createWorkgroupOption;
    private boolean writeFeedOption;
    private boolean privacyOption;
    private boolean realNameOption;
    private boolean downloadOption;
    private boolean enterUnivOption;
    private boolean restChatListOption;
    private boolean duplicationNotiOption;
    private boolean appReportOption;
    private boolean organizationOption;
    private String dashboardUrl;

    public String getUuid() {
        return uuid;
    }

    /**
     * Like the other setters, updates the field at once and only stages the value in the given
     * editor; nothing reaches the file until that editor is committed or applied, for example
     * through commitEditor.
     */
    public void setUuid(SharedPreferences.Editor edit, String uuid) {
        this.uuid = uuid;
        edit.putString("TTT_UUID", uuid);
    }

    public String getUserNo() {
        return userNo;
    }

    /**
     * A null value goes through putString, which SharedPreferences treats as removing the entry,
     * so the next load returns the null default.
     */
    public void setUserNo(SharedPreferences.Editor editor, String userNo) {
        this.userNo = userNo;
        editor.putString("KEY_USER_NO", userNo);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(SharedPreferences.Editor editor, String userId) {
        this.userId = userId;
        editor.putString("USER_ID", userId);
    }

    public String getUserRealName() {
        return realName;
    }

    public void setUserRealName(SharedPreferences.Editor editor, String realName) {
        this.realName = realName;
        editor.putString("USER_REAL_NAME", realName);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(SharedPreferences.Editor editor, String userName) {
        this.userName = userName;
        editor.putString("USER_NAME", userName);
    }

    public String getUserThumbUrl() {
        return thumbUrl;
    }

    public void setUserThumbUrl(SharedPreferences.Editor editor, String thumbUrl) {
        this.thumbUrl = thumbUrl;
        editor.putString("USER_THUMB_URL", thumbUrl);
    }

    /**
     * Returns the cached count, which setBadgeNumber and addBadgeNumber both update before
     * anything is written.
     */
    public int getBadgeNumber() {
        return badgeNumber;
    }

    /**
     * Overwrites the count and waits for the caller's commit; addBadgeNumber instead adds to it
     * and persists right away.
     */
    public void setBadgeNumber(SharedPreferences.Editor editor, int badgeNumber) {
        this.badgeNumber = badgeNumber;
        editor.putInt("BADGE_NUMBER", badgeNumber);
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(SharedPreferences.Editor edit, String loginId) {
        this.loginId = loginId;
        edit.putString("LOGIN_ID", loginId);
    }

    public String getNetAccessKey() {
        return netAccessKey;
    }

    public void setNetAccessKey(SharedPreferences.Editor edit, String netAccessKey) {
        this.netAccessKey = netAccessKey;
        edit.putString("NET_ACCESSKEY", netAccessKey);
    }

    public int getGroupListType() {
        return groupListType;
    }

    /**
     * Field and stored entry hold the same int; loadGroupListType reads the stored entry back.
     */
    public void setGroupListType(SharedPreferences.Editor editor, int groupListMode) {
        this.groupListType = groupListMode;
        editor.putInt("GROUP_LISTTYPE", groupListMode);
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(SharedPreferences.Editor edit, String mqttClientId) {
        this.mqttClientId = mqttClientId;
        edit.putString("MQTT_CLIENT_ID", mqttClientId);
    }

    public String getGcmPushId() {
        return gcmPushId;
    }

    public void setGcmPushId(SharedPreferences.Editor edit, String gcmPushId) {
        this.gcmPushId = gcmPushId;
        edit.putString("GCM_PUSH_ID", gcmPushId);
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(SharedPreferences.Editor edit, String customerId) {
        this.customerId = customerId;
        edit.putString("CUSTOMER_ID", customerId);
    }

    /**
     * Until an entry is stored this holds the loadKeypadHeight default.
     */
    public int getKeypadHeight() {
        return keypadHeight;
    }

    public void setKeypadHeight(SharedPreferences.Editor edit, int keypadHeight) {
        this.keypadHeight = keypadHeight;
        edit.putInt("KEYPAD_HEIGHT", keypadHeight);
    }

    public String getLastCacheTime() {
        return lastCacheTime;
    }

    /**
     * Writes the single LAST_CACHE_TIME entry; the per-key variants below use that name with a
     * suffix appended.
     */
    public void setLastCacheTime(SharedPreferences.Editor edit, String lastCacheTime) {
        this.lastCacheTime = lastCacheTime;
        edit.putString("LAST_CACHE_TIME", lastCacheTime);
    }

    public long getLastPatchTime() {
        return lastPatchTime;
    }

    public void setLastPatchTime(SharedPreferences.Editor edit, long lastPatchTime) {
        this.lastPatchTime = lastPatchTime;
        edit.putLong("LAST_PATCH_TIME", lastPatchTime);
    }

    /**
     * Reads the file on each call instead of a field, appending the key to LAST_CACHE_TIME; for
     * key "Chat" the entry is LAST_CACHE_TIMEChat. A missing entry returns the same default string
     * as loadLastCacheTime.
     */
    public String getLastCacheTimeFor(String key) {
        return prefs.getString("LAST_CACHE_TIME" + key, "19700101000000");
    }

    /**
     * Touches no field, so getLastCacheTimeFor sees the value only after this editor has been
     * committed or applied.
     */
    public void setLastCacheTimeFor(SharedPreferences.Editor edit, String key, String lastCacheTime) {
        edit.putString("LAST_CACHE_TIME" + key, lastCacheTime);
    }

    public String getLastFilePickerPath() {
        return lastFilePickerPath;
    }

    public void setLastFilePickerPath(SharedPreferences.Editor edit, String lastFilePickerPath) {
        this.lastFilePickerPath = lastFilePickerPath;
        edit.putString("LAST_PATH_FILE_PICKER", lastFilePickerPath);
    }

    /**
     * Adds incs to the cached count and writes it through its own editor right away; a negative
     * incs lowers it and no bound is checked. With a count of 3 and incs 2, 5 is stored and
     * returned.
     */
    public int addBadgeNumber(int incs) {
        SharedPreferences.Editor editor = prefs.edit();

        badgeNumber += incs;
        editor.putInt("BADGE_NUMBER", badgeNumber);

        if (! editor.commit()) {
            editor.apply();
        }

        return badgeNumber;
    }

    public int getNotifiedNumber() {
        return notifiedNumber;
    }

    public void setNotifiedNumber(SharedPreferences.Editor edit, int notifiedNumber) {
        this.notifiedNumber = notifiedNumber;
        edit.putInt("NOTIFIED_NUMBER", notifiedNumber);
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(SharedPreferences.Editor edit, long loginTime) {
        this.loginTime = loginTime;
        edit.putLong("LOGIN_TIME", loginTime);
    }

    public long getNotiLastTime() {
        return notiLastTime;
    }

    public void setNotiLastTime(SharedPreferences.Editor edit, long notiLastTime) {
        this.notiLastTime = notiLastTime;
        edit.putLong("NOTI_LAST_TIME", notiLastTime);
    }

    public long getRunAppLastTime() {
        return runAppLastTime;
    }

    public void setRunAppLastTime(SharedPreferences.Editor edit, long runAppLastTime) {
        this.runAppLastTime = runAppLastTime;
        edit.putLong("RUN_APP_LAST_TIME", runAppLastTime);
    }

    public String getBaseGroupSection() {
        return baseGroupSection;
    }

    /**
     * Storing null removes the entry under the SharedPreferences API, so after a reload the field
     * falls back to the group_base_group string resource rather than staying null.
     */
    public void setBaseGroupSection(SharedPreferences.Editor edit, String baseGroupSection) {
        this.baseGroupSection = baseGroupSection;
        edit.putString("SECTION_BASEGROUP", baseGroupSection);
    }

    public String getWorkGroupSection() {
        return workGroupSection;
    }

    public void setWorkGroupSection(SharedPreferences.Editor edit, String workGroupSection) {
        this.workGroupSection = workGroupSection;
        edit.putString("SECTION_WORKGROUP", workGroupSection);
    }

    public String getChannelSection() {
        return channelSection;
    }

    public void setChannelSection(SharedPreferences.Editor edit, String channelSection) {
        this.channelSection = channelSection;
        edit.putString("SECTION_CHANNEL", channelSection);
    }

    public String getLinkSection() {
        return linkSection;
    }

    public void setLinkSection(SharedPreferences.Editor edit, String linkSection) {
        this.linkSection = linkSection;
        edit.putString("SECTION_LINK", linkSection);
    }

    public String getNoticeSection() {
        return noticeSection;
    }

    public void setNoticeSection(SharedPreferences.Editor edit, String noticeSection) {
        this.noticeSection = noticeSection;
        edit.putString("SECTION_NOTICE", noticeSection);
    }

    public boolean isPhoneNumberOption() {
        return phoneNumberOption;
    }

    /**
     * Once stored, this value wins over the feature-based default that loadPhoneNumberOption would
     * otherwise use.
     */
    public void setPhoneNumberOption(SharedPreferences.Editor edit, boolean phoneNumberOption) {
        this.phoneNumberOption = phoneNumberOption;
        edit.putBoolean("KEY_OPTION_PHONE_NUMBER", phoneNumberOption);
    }

    public boolean isEmailOption() {
        return emailOption;
    }

    public void setEmailOption(SharedPreferences.Editor edit, boolean emailOption) {
        this.emailOption = emailOption;
        edit.putBoolean("KEY_OPTION_EMAIL", emailOption);
    }

    public boolean isNameOption() {
        return nameOption;
    }

    public void setNameOption(SharedPreferences.Editor edit, boolean nameOption) {
        this.nameOption = nameOption;
        edit.putBoolean("KEY_OPTION_NAME", nameOption);
    }

    public boolean isChannelOption() {
        return channelOption;
    }

    public void setChannelOption(SharedPreferences.Editor edit, boolean channelOption) {
        this.channelOption = channelOption;
        edit.putBoolean("KEY_OPTION_CHANNEL", channelOption);
    }

    public String getChatName() {
        return chatName;
    }

    /**
     * A string, not a flag, despite its option key; loads as null when absent.
     */
    public void setChatName(SharedPreferences.Editor edit, String chatName) {
        this.chatName = chatName;
        edit.putString("KEY_OPTION_CHAT_NAME", chatName);
    }

    public boolean isUserPhotoOption() {
        return userPhotoOption;
    }

    public void setUserPhotoOption(SharedPreferences.Editor edit, boolean userPhotoOption) {
        this.userPhotoOption = userPhotoOption;
        edit.putBoolean("KEY_OPTION_USER_PHOTO", userPhotoOption);
    }

    public boolean isShareOutsideOption() {
        return shareOutsideOption;
    }

    public void setShareOutsideOption(SharedPreferences.Editor edit, boolean shareOutsideOption) {
        this.shareOutsideOption = shareOutsideOption;
        edit.putBoolean("KEY_OPTION_SHARE_OUTSIDE", shareOutsideOption);
    }

    public boolean isInviteOutsideOption() {
        return inviteOutsideOption;
    }

    public void setInviteOutsideOption(SharedPreferences.Editor edit, boolean inviteOutsideOption) {
        this.inviteOutsideOption = inviteOutsideOption;
        edit.putBoolean("KEY_OPTION_INVITE_OUTSIDE", inviteOutsideOption);
    }

    public boolean isInviteEmailOption() {
        return inviteEmailOption;
    }

    public void setInviteEmailOption(SharedPreferences.Editor edit, boolean inviteEmailOption) {
        this.inviteEmailOption = inviteEmailOption;
        edit.putBoolean("KEY_OPTION_INVITE_EMAIL", inviteEmailOption);
    }

    public boolean isPollPhotoOption() {
        return pollPhotoOption;
    }

    public void setPollPhotoOption(SharedPreferences.Editor edit, boolean pollPhotoOption) {
        this.pollPhotoOption = pollPhotoOption;
        edit.putBoolean("KEY_OPTION_POLLPHOTO", pollPhotoOption);
    }

    public boolean isLogoutOption() {
        return logoutOption;
    }

    public void setLogoutOption(SharedPreferences.Editor edit, boolean logoutOption) {
        this.logoutOption = logoutOption;
        edit.putBoolean("KEY_OPTION_LOGOUT", logoutOption);
    }

    public boolean isPasswordOption() {
        return passwordOption;
    }

    public void setPasswordOption(SharedPreferences.Editor edit, boolean passwordOption) {
        this.passwordOption = passwordOption;
        edit.putBoolean("KEY_OPTION_PASSWORD", passwordOption);
    }

    public boolean isGroupCountOption() {
        return groupCountOption;
    }

    public void setGroupCountOption(SharedPreferences.Editor edit, boolean groupCountOption) {
        this.groupCountOption = groupCountOption;
        edit.putBoolean("KEY_OPTION_GROUP_COUNT", groupCountOption);
    }

    /**
     * Only drops the static reference; the next getInstance builds a new object that reads the
     * file again, while callers still holding this object keep its fields. Unlike getInstance, it
     * is not synchronized.
     */
    public void resetInstance() {
        instance = null;
    }

    public boolean isCreateWorkgroupOption() {
        return createWorkgroupOption;
    }

    public void setCreateWorkgroupOption(SharedPreferences.Editor edit, boolean createWorkgroupOption) {
        this.createWorkgroupOption = createWorkgroupOption;
        edit.putBoolean("KEY_OPTION_CREATE_WORKGROUP", createWorkgroupOption);
    }

    public boolean isWriteFeedOption() {
        return writeFeedOption;
    }

    public void setWriteFeedOption(SharedPreferences.Editor edit, boolean writeFeedOption) {
        this.writeFeedOption = writeFeedOption;
        edit.putBoolean("KEY_OPTION_WRITE_FEED", writeFeedOption);
    }

    public boolean isPrivacyOption() {
        return privacyOption;
    }

    public void setPrivacyOption(SharedPreferences.Editor edit, boolean privacyOption) {
        this.privacyOption = privacyOption;
        edit.putBoolean("KEY_OPTION_PRIVACY", privacyOption);
    }

    public boolean isRealNameOption() {
        return realNameOption;
    }

    public void setRealNameOption(SharedPreferences.Editor edit, boolean realNameOption) {
        this.realNameOption = realNameOption;
        edit.putBoolean("KEY_OPTION_REAL_NAME", realNameOption);
    }

    /**
     * Wipes the whole preference file and sets the cached identity, counters and sections back to
     * their load defaults.
     */
    public void clear() {
        uuid = null;
        loginId = null;
        userNo = null;
        userId = null;
        realName = null;
        userName = null;
        thumbUrl = null;
        netAccessKey = null;
        mqttClientId = null;
        customerId = null;
        // Same default string as loadLastCacheTime and getLastCacheTimeFor.
        lastCacheTime = "19700101000000";
        lastPatchTime = 0L;
        // Matches the default loadKeypadHeight() returns when no entry is stored.
        keypadHeight = DensityUtils.dpToPx(200.0F);
        notifiedNumber = 0;
        badgeNumber = 0;

        // These match a fresh load, which falls back to the resource strings for the base group,
        // work group and channel sections.
        baseGroupSection = appContext.getResources().getString(R.string.group_base_group);
        workGroupSection = appContext.getResources().getString(R.string.group_work_group);
        channelSection = appContext.getResources().getString(R.string.channel_channel);
        linkSection = null;
        noticeSection = null;

        // In memory only the fields assigned above change; the other option flags, gcmPushId,
        // groupListType, chatName, lastFilePickerPath, loginTime, notiLastTime, runAppLastTime and
        // dashboardUrl keep their values until reload or a new instance reads the emptied file.
        emailOption = false;

        SharedPreferences.Editor editor = prefs.edit();
        // Removes every entry in the file, including the per-key cache times and AGREEMENT_STEP,
        // which have no field here.
        editor.clear();

        if (! editor.commit()) {
            editor.apply();
        }
    }

    public boolean isRestChatListOption() {
        return restChatListOption;
    }

    public void setRestChatListOption(SharedPreferences.Editor edit, boolean restChatListOption) {
        this.restChatListOption = restChatListOption;
        edit.putBoolean("KEY_OPTION_REST_CHAT_LIST", restChatListOption);
    }

    public boolean isDuplicationNotiOption() {
        return duplicationNotiOption;
    }

    public void setDuplicationNotiOption(SharedPreferences.Editor edit, boolean duplicationNotiOption) {
        this.duplicationNotiOption = duplicationNotiOption;
        edit.putBoolean("KEY_OPTION_DUPLICATION_NOTI", duplicationNotiOption);
    }

    public boolean isAppReportOption() {
        return appReportOption;
    }

    public void setAppReportOption(SharedPreferences.Editor edit, boolean appReportOption) {
        this.appReportOption = appReportOption;
        edit.putBoolean("KEY_OPTION_APP_REPORT", appReportOption);
    }

    public boolean isDownloadOption() {
        return downloadOption;
    }

    public void setDownloadOption(SharedPreferences.Editor edit, boolean downloadOption) {
        this.downloadOption = downloadOption;
        edit.putBoolean("KEY_OPTION_DOWNLOAD", downloadOption);
    }

    /** Reads the file again, after another editor changed it. */
    public void reload() {
        // Also fetches appActions again; a field changed by a setter whose editor was never
        // committed is overwritten with the stored value.
        loadAllSettings();
    }

    /**
     * The step of a terms agreement that the user still has to pass; 0 when none is pending.
     */
    public int getAgreementStep() {
        // Read from the file on each call; nothing in this class writes AGREEMENT_STEP, and after
        // clear it reads as 0.
        return prefs.getInt("AGREEMENT_STEP", 0);
    }

    public boolean isEnterUnivOption() {
        return enterUnivOption;
    }

    public void setEnterUnivOption(SharedPreferences.Editor edit, boolean enterUnivOption) {
        this.enterUnivOption = enterUnivOption;
        edit.putBoolean("KEY_OPTION_ENTER_UNIV", enterUnivOption);
    }

    public boolean isOrganizationOption() {
        return organizationOption;
    }

    public void setOrganizationOption(SharedPreferences.Editor edit, boolean organizationOption) {
        this.organizationOption = organizationOption;
        edit.putBoolean("KEY_OPTION_ORGANIZATION", organizationOption);
    }

    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public void setDashboardUrl(SharedPreferences.Editor edit, String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
        edit.putString("KEY_OPTION_DASHBOARD_URL", dashboardUrl);
    }

    /**
     * NOTE: SharedPreferences.Editor을 획득한 뒤 preference 변경후
     * 반드시 SharedPreferences.Editor를 Editor 의 commit(), apply() 메소드로 공유처리 시켜야 합니다.
     *
     * @return SharedPreferences.Editor
     */
    public SharedPreferences.Editor openEditor() {
        // Hands out an editor on prefs; pass it to the setters, then to commitEditor, or their
        // staged values never reach the file.
        return prefs.edit();
    }

    /**
     * @param editor SharedPreferences.Editor
     */
    public void commitEditor(SharedPreferences.Editor editor) {
        // commit writes synchronously and returns false if that write fails; only then is apply
        // called, which writes asynchronously. addBadgeNumber and clear use the same
        // commit-then-apply sequence.
        if (! editor.commit()) {
            editor.apply();
        }
    }

    /**
     * The stored value wins; only when KEY_OPTION_PHONE_NUMBER is absent does
     * appActions.isFeatureEnabled(11) decide, so appActions must be assigned before this runs.
     */
    private boolean loadPhoneNumberOption() {
        return prefs.getBoolean("KEY_OPTION_PHONE_NUMBER",
                appActions.isFeatureEnabled(11));
    }

    /**
     * Defaults to false with no feature check, the same value clear puts into the field.
     */
    private boolean loadEmailOption() {
        return prefs.getBoolean("KEY_OPTION_EMAIL", false);
    }

    /**
     * Same pattern as the phone number option, with its own feature code; each feature-backed load
     * passes a different code.
     */
    private boolean loadNameOption() {
        return prefs.getBoolean("KEY_OPTION_NAME",
                appActions.isFeatureEnabled(10));
    }

    private boolean loadChannelOption() {
        return prefs.getBoolean("KEY_OPTION_CHANNEL",
                appActions.isFeatureEnabled(5));
    }

    private String loadChatNameOption() {
        return prefs.getString("KEY_OPTION_CHAT_NAME", null);
    }

    private boolean loadUserPhotoOption() {
        return prefs.getBoolean("KEY_OPTION_USER_PHOTO",
                appActions.isFeatureEnabled(14));
    }

    private boolean loadShareOutsideOption() {
        return prefs.getBoolean("KEY_OPTION_SHARE_OUTSIDE",
                appActions.isFeatureEnabled(9));
    }

    private boolean loadInviteOutsideOption() {
        return prefs.getBoolean("KEY_OPTION_INVITE_OUTSIDE",
                appActions.isFeatureEnabled(7));
    }

    private boolean loadInviteEmailOption() {
        return prefs.getBoolean("KEY_OPTION_INVITE_EMAIL",
                appActions.isFeatureEnabled(12));
    }

    private boolean loadPollPhotoOption() {
        return prefs.getBoolean("KEY_OPTION_POLLPHOTO",
                appActions.isFeatureEnabled(8));
    }

    private boolean loadLogoutOption() {
        return prefs.getBoolean("KEY_OPTION_LOGOUT",
                appActions.isFeatureEnabled(15));
    }

    private boolean loadPasswordOption() {
        return prefs.getBoolean("KEY_OPTION_PASSWORD",
                appActions.isFeatureEnabled(1));
    }

    /**
     * Last of the feature-backed defaults; the codes used across them are 1, 5, 7 to 12, 14, 15
     * and 16.
     */
    private boolean loadGroupCountOption() {
        return prefs.getBoolean("KEY_OPTION_GROUP_COUNT",
                appActions.isFeatureEnabled(16));
    }

    private boolean loadCreateWorkgroupOption() {
        // From here on the boolean defaults are literals with no feature check: true for write
        // feed and download, false for the others.
        return prefs.getBoolean("KEY_OPTION_CREATE_WORKGROUP", false);
    }

    private boolean loadWriteFeedOption() {
        return prefs.getBoolean("KEY_OPTION_WRITE_FEED", true);
    }

    private boolean loadPrivacyOption() {
        return prefs.getBoolean("KEY_OPTION_PRIVACY", false);
    }

    private boolean loadRealNameOption() {
        return prefs.getBoolean("KEY_OPTION_REAL_NAME", false);
    }

    private boolean loadDownloadOption() {
        return prefs.getBoolean("KEY_OPTION_DOWNLOAD", true);
    }

    private boolean loadRestChatListOption() {
        return prefs.getBoolean("KEY_OPTION_REST_CHAT_LIST", false);
    }

    private boolean loadDuplicationNotiOption() {
        return prefs.getBoolean("KEY_OPTION_DUPLICATION_NOTI", false);
    }

    private boolean loadEnterUnivOption() {
        return prefs.getBoolean("KEY_OPTION_ENTER_UNIV", false);
    }

    private boolean loadAppReportOption() {
        return prefs.getBoolean("KEY_OPTION_APP_REPORT", false);
    }

    private boolean loadOrganizationOption() {
        return prefs.getBoolean("KEY_OPTION_ORGANIZATION", false);
    }

    private String loadDashboardUrl() {
        return prefs.getString("KEY_OPTION_DASHBOARD_URL", null);
    }

    private String loadSiteImageUrl() {
        return prefs.getString("SITE_IMAGE_URL", null);
    }

    private String loadSiteCustomerId() {
        return prefs.getString("SITE_CUSTOMER_ID", null);
    }

    private boolean loadNotificationChannelOption() {
        return prefs.getBoolean("NOTIFICAION_CHANNEL", false);
    }

    /**
     * Private, so instances come only from getInstance; everything is loaded before it returns, so
     * the first getter call already sees stored values.
     */
    private SettingsStore2(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("TTTalkSettingPreferences", Context.MODE_PRIVATE);

        loadAllSettings();
    }

    /**
     * Synchronized so two concurrent first calls cannot build two instances; once an instance
     * exists the context argument is ignored.
     */
    public static synchronized SettingsStore2 getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore2(context);
        }
        return instance;
    }

    /**
     * Overwrites each cached field with its stored value or default. appActions is assigned on the
     * first line because the option loads further down call isFeatureEnabled on it.
     */
    private void loadAllSettings() {
        this.appActions = TTTalkApplication.AppComponent.getActions();
        this.uuid = loadUuid();
        this.userNo = loadUserNo();
        this.userId = loadUserId();
        this.realName = loadUserRealName();
        this.userName = loadUserName();
        this.loginId = loadLoginId();
        this.thumbUrl = loadUserThumbUrl();
        this.groupListType = loadGroupListType();

        this.netAccessKey = loadNetAccessKey();
        this.mqttClientId = loadMqttClientId();
        this.gcmPushId = loadGcmPushId();
        this.customerId = loadCustomerId();
        loadSiteCustomerId();
        loadSiteImageUrl();
        this.lastCacheTime = loadLastCacheTime();
        this.lastPatchTime = loadLastPatchTime();
        this.keypadHeight = loadKeypadHeight();
        this.notifiedNumber = loadNotifiedNumber();
        this.badgeNumber = loadBadgeNumber();
        this.lastFilePickerPath = loadLastFilePickerPath();

        this.baseGroupSection = loadBaseGroupSection();
        this.workGroupSection = loadWorkGroupSection();
        this.channelSection = loadChannelSection();
        this.linkSection = loadLinkSection();
        this.noticeSection = loadNoticeSection();

        this.loginTime = loadLoginTime();
        this.notiLastTime = loadNotiLastTime();
        this.runAppLastTime = loadRunAppLastTime();

        loadNotificationChannelOption();

        // These loads depend on appActions assigned at the top of this method.
        this.nameOption = loadNameOption();
        this.phoneNumberOption = loadPhoneNumberOption();
        this.userPhotoOption = loadUserPhotoOption();
        this.channelOption = loadChannelOption();
        this.emailOption = loadEmailOption();
        this.inviteOutsideOption = loadInviteOutsideOption();
        this.inviteEmailOption = loadInviteEmailOption();
        this.pollPhotoOption = loadPollPhotoOption();
        this.logoutOption = loadLogoutOption();
        this.shareOutsideOption = loadShareOutsideOption();
        this.passwordOption = loadPasswordOption();
        this.groupCountOption = loadGroupCountOption();
        this.createWorkgroupOption = loadCreateWorkgroupOption();
        this.writeFeedOption = loadWriteFeedOption();
        this.realNameOption = loadRealNameOption();
        this.privacyOption = loadPrivacyOption();
        this.downloadOption = loadDownloadOption();
        this.enterUnivOption = loadEnterUnivOption();
        this.chatName = loadChatNameOption();
        this.restChatListOption = loadRestChatListOption();
        this.duplicationNotiOption = loadDuplicationNotiOption();
        this.appReportOption = loadAppReportOption();
        this.organizationOption = loadOrganizationOption();
        this.dashboardUrl = loadDashboardUrl();
    }

    // Loading Methods

    private String loadUuid() {
        return prefs.getString("TTT_UUID", null);
    }

    private String loadUserNo() {
        return prefs.getString("KEY_USER_NO", null);
    }

    private String loadUserId() {
        return prefs.getString("USER_ID", null);
    }

    private String loadUserRealName() {
        return prefs.getString("USER_REAL_NAME", null);
    }

    private String loadUserName() {
        return prefs.getString("USER_NAME", null);
    }

    private int loadBadgeNumber() {
        return prefs.getInt("BADGE_NUMBER", 0);
    }

    private String loadLoginId() {
        return prefs.getString("LOGIN_ID", null);
    }

    private String loadUserThumbUrl() {
        return prefs.getString("USER_THUMB_URL", null);
    }

    /**
     * Public and reads the file directly, so it can differ from getGroupListType when a setter
     * changed the field without a commit.
     */
    public int loadGroupListType() {
        return prefs.getInt("GROUP_LISTTYPE", 0);
    }

    private String loadNetAccessKey() {
        return prefs.getString("NET_ACCESSKEY", null);
    }

    private String loadMqttClientId() {
        return prefs.getString("MQTT_CLIENT_ID", null);
    }

    private String loadGcmPushId() {
        return prefs.getString("GCM_PUSH_ID", null);
    }

    private String loadCustomerId() {
        return prefs.getString("CUSTOMER_ID", null);
    }

    /**
     * Default is DensityUtils.dpToPx(200.0F); clear assigns the same value.
     */
    private int loadKeypadHeight() {
        return prefs.getInt("KEYPAD_HEIGHT", DensityUtils.dpToPx(200.0F));
    }

    /**
     * Default string shared with getLastCacheTimeFor and clear.
     */
    private String loadLastCacheTime() {
        return prefs.getString("LAST_CACHE_TIME", "19700101000000");
    }

    private String loadLastFilePickerPath() {
        return prefs.getString("LAST_PATH_FILE_PICKER", null);
    }

    /**
     * A missing timestamp loads as 0, as do the login, notification and run-app times below.
     */
    private long loadLastPatchTime() {
        return prefs.getLong("LAST_PATCH_TIME", 0);
    }

    private int loadNotifiedNumber() {
        return prefs.getInt("NOTIFIED_NUMBER", 0);
    }

    private long loadLoginTime() {
        return prefs.getLong("LOGIN_TIME", 0);
    }

    private long loadNotiLastTime() {
        return prefs.getLong("NOTI_LAST_TIME", 0);
    }

    private long loadRunAppLastTime() {
        return prefs.getLong("RUN_APP_LAST_TIME", 0);
    }

    // default
    private String loadBaseGroupSection() {
        // The resource fallback is resolved through appContext at load time, so it follows the
        // configuration active then; a stored label always takes precedence.
        return prefs.getString("SECTION_BASEGROUP", appContext.getResources().getString(R.string.group_base_group));
    }

    // default
    private String loadWorkGroupSection() {
        return prefs.getString("SECTION_WORKGROUP", appContext.getResources().getString(R.string.group_work_group));
    }

    // default
    private String loadChannelSection() {
        return prefs.getString("SECTION_CHANNEL", appContext.getResources().getString(R.string.channel_channel));
    }

    /**
     * No resource fallback here: a missing link or notice section loads as null.
     */
    private String loadLinkSection() {
        return prefs.getString("SECTION_LINK", null);
    }

    private String loadNoticeSection() {
        return prefs.getString("SECTION_NOTICE", null);
    }
}
