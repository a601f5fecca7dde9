/*
 * Hosts the settings screens as a stack of page fragments inside one activity, and sends the
 * user's option changes to the server. onCreate stores a snapshot of several preference values,
 * then picks the first page from the launch extra "tttalk_fragment_id". Each page reports through
 * a listener that either pushes the next page or saves preferences, sends a JSON option update and
 * pops itself. Listener close callbacks go through onBackPressed, which pops the top page. When
 * only one page is left, onBackPressed runs onPreload instead, which sends the options that differ
 * from the snapshot and finishes. Every NotificationSettingsFragment2 page shares
 * groupOptionListener, while the main SettingsFragment uses settingsListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import config.AppConfig;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

import dialog.DialogHelper;

import java.util.ArrayList;

import logging.Logger;

import api.HttpTasks;
import api.HttpTaskUtil;
import api.UrlBuilder;
import api.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

import settings.UserSettings;

import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;
import app.response.UserIdResponse;

public class SettingsActivity extends TTTalkActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * The logout request in flight, if any. onLogoutClicked checks it so that a second tap does
     * nothing while one runs. Only the logout path assigns it; option updates are not tracked
     * here.
     */
    private HttpTasks.HttpTask pendingRequest = null;
    /**
     * Page stack that every listener pushes onto and onBackPressed pops from. It is created in
     * getLayoutId rather than here, so any use of it needs getLayoutId to have run first.
     */
    private PaneManager fragmentStack = null;
    /**
     * Set to true when the activity is launched on the profile page (id 19) or on one group's
     * settings (id 22 with a group id). onPreload then closes with the slide-to-bottom animation
     * instead of slide-to-right.
     */
    private boolean closeFromBottom = false;
    /**
     * Group id from the launch extra, set only for launch id 22. getScreenName returns it, so the
     * screen name is null for every other launch.
     */
    private String groupId = null;

    /**
     * Preference wrapper obtained in onCreate; every listener reads and writes option values
     * through it.
     */
    private UserSettings settingsPrefs = null;

    // Option values taken at start; on close only the changed ones are sent
    class OptionSnapshot {
        /**
         * Each field mirrors a UserSettings getter read in onCreate. checkOptionUpdate compares
         * each field with its getter and sends the server key for any pair that differs.
         */
        private boolean alarmOffRepeatYn;
        private long alarmOffRepeatStart;
        private long alarmOffRepeatEnd;
        private int fileSizeType;
        private int previewCnt;
        private int grpDispCnt;
        private int chnlDispCnt;
        private boolean chnlIncludeYn;
        /**
         * notiDispCnt and linkDispCnt have no setters; onCreate assigns them directly, which the
         * outer class may do with the inner class's private fields.
         */
        private int notiDispCnt;
        private int linkDispCnt;

        public OptionSnapshot(){
        }

        public void setChnlDispCnt(int chnlDispCnt) {
            this.chnlDispCnt = chnlDispCnt;
        }

        public void setAlarmOffRepeatYn(boolean alarmOffRepeatYn) {
            this.alarmOffRepeatYn = alarmOffRepeatYn;
        }

        public void setAlarmOffRepeatEnd(long alarmOffRepeatEnd) {
            this.alarmOffRepeatEnd = alarmOffRepeatEnd;
        }

        public void setAlarmOffRepeatStart(long alarmOffRepeatStart) {
            this.alarmOffRepeatStart = alarmOffRepeatStart;
        }

        public void setChnlIncludeYn(boolean chnlIncludeYn) {
            this.chnlIncludeYn = chnlIncludeYn;
        }

        public void setGrpDispCnt(int grpDispCnt) {
            this.grpDispCnt = grpDispCnt;
        }

        public void setFileSizeType(int fileSizeType) {
            this.fileSizeType = fileSizeType;
        }

        public void setPreviewCnt(int previewCnt) {
            this.previewCnt = previewCnt;
        }
    }
    /**
     * Null until onCreate fills it, so checkOptionUpdate, reached through onPreload, relies on
     * onCreate having run.
     */
    private OptionSnapshot optionSnapshot = null;

    /**
     * Builds the difference against optionSnapshot. Each changed value goes into userOptionInfo
     * under its server key: booleans as "1"/"0", counts as decimal strings and the two
     * do-not-disturb times as raw longs. For example, previewCnt 2 at start and 3 now gives
     * {"userOption":{"previewCnt":"3"}}. A JSONException is only logged, and then no request is
     * made.
     */
    private void checkOptionUpdate() {
        JSONObject userOptionObject = new JSONObject();
        JSONObject userOptionInfo = new JSONObject();
        try {
            if (optionSnapshot.alarmOffRepeatYn != settingsPrefs.isDoNotDisturbEnabled()) {
                userOptionInfo.put ("alarmOffRepeatYn", settingsPrefs.isDoNotDisturbEnabled() ? "1" : "0" );
            }
            if (optionSnapshot.fileSizeType != settingsPrefs.getFileSizeType()) {
                userOptionInfo.put ("fileSizeType", Integer.toString(settingsPrefs.getFileSizeType()) );
            }

            if (optionSnapshot.previewCnt != settingsPrefs.getPreviewLines()) {
                userOptionInfo.put ("previewCnt", Integer.toString(settingsPrefs.getPreviewLines()) );
            }

            if (optionSnapshot.grpDispCnt != settingsPrefs.getGroupShowCount()) {
                userOptionInfo.put ("grpDispCnt", Integer.toString(settingsPrefs.getGroupShowCount()) );
            }

            if (optionSnapshot.chnlDispCnt != settingsPrefs.getChannelShowCount()) {
                userOptionInfo.put ("chnlDispCnt", Integer.toString(settingsPrefs.getChannelShowCount()) );
            }

            if (optionSnapshot.notiDispCnt != settingsPrefs.getNotiShowCount()) {
                userOptionInfo.put ("notiDispCnt", Integer.toString(settingsPrefs.getNotiShowCount()) );
            }

            if (optionSnapshot.linkDispCnt != settingsPrefs.getLinkShowCount()) {
                userOptionInfo.put ("linkDispCnt", Integer.toString(settingsPrefs.getLinkShowCount()) );
            }

            if (optionSnapshot.chnlIncludeYn != settingsPrefs.isFeedShowAllWithChannel()) {
                userOptionInfo.put ("chnlIncludeYn", settingsPrefs.isFeedShowAllWithChannel() ? "1" : "0");
            }

            // The server keys for the two times end in "time", unlike the snapshot field names,
            // and the value is put as a long rather than a string.
            if (optionSnapshot.alarmOffRepeatStart != settingsPrefs.getDoNotDisturbFrom()) {
                userOptionInfo.put ("alarmOffRepeatStarttime", settingsPrefs.getDoNotDisturbFrom() );
            }

            if (optionSnapshot.alarmOffRepeatEnd != settingsPrefs.getDoNotDisturbTo()) {
                userOptionInfo.put ("alarmOffRepeatEndtime", settingsPrefs.getDoNotDisturbTo() );
            }

            // This length check is what keeps a session with no changes from making any request.
            if (userOptionInfo.length() > 0) {
                userOptionObject.put ("userOption", userOptionInfo);

                if (Logger.enabled) {
                    Logger.debug(TAG, "optionUpdateCheck - userOption=" + userOptionObject.toString());
                }
                // Nothing waits for the result: requestOptionUpdate only logs a failure, and
                // onPreload calls finish right after this returns.
                requestOptionUpdate(userOptionObject.toString());
            }
        } catch (JSONException e) {
            Logger.error(TAG, "optionUpdateCheck - Exception=" +e.getMessage(), e);
        }
    }

    /**
     * Stops the window from resizing or panning for the soft keyboard and asks for the keyboard to
     * stay hidden. onCreate applies it, and onBackPressed applies it again before a pop unless the
     * top page's getInvalidId is 17.
     */
    private void applySoftInputMode() {
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * One listener shared by every NotificationSettingsFragment2 page this activity pushes. In its
     * ringtone and save callbacks, a null targetId selects the default settings and a non-null one
     * selects that group's settings.
     */
    private NotificationSettingsFragment2.NotificationSettingsListener groupOptionListener = new NotificationSettingsFragment2.NotificationSettingsListener() {

        @Override
        public void onGroupHeaderClicked(final NotificationSettingsFragment2 fragment, final String targetId) {
            // Opens the group menu for targetId. The menu's callbacks pop it again; when the group
            // changed, the header of the page that opened the menu is refreshed first.
            GroupMenuFragment nextPage = GroupMenuFragment.newInstance(targetId);
            nextPage.setListener(new GroupMenuFragment.GroupMenuListener() {
                @Override
                public void onClose(GroupMenuFragment menuFragment) {
                    // Closing the menu pops only the menu page.
                    onBackPressed();
                }

                @Override
                public void onGroupChanged(GroupMenuFragment menuFragment, TTTalkContent.Group groupInfo) {
                    fragment.updateGroupHeader(groupInfo);
                    onBackPressed();
                }

                @Override
                public void onMembersRequested(final GroupMenuFragment groupMenuFragment, ArrayList<String> members) {
                    // Member picker for the same group, given the member list the menu passed in.
                    // Its mode comes from the menu page's getInvalidId, and it slides up from the
                    // bottom over the menu.
                    MemberPickerFragment nextPage = MemberPickerFragment.newInstanceWithGroup(targetId, members);
                    nextPage.setMode(groupMenuFragment.getInvalidId());
                    nextPage.setListener(new MemberPickerFragment.MemberPickerListener() {
                        @Override
                        public void onClose(MemberPickerFragment fragment) {
                            onBackPressed();
                        }

                        @Override
                        public void onMembersSelected(MemberPickerFragment fragment, ArrayList<TTTalkContent.ContactInfo> selected) {
                            // An empty selection only closes the picker; addMembers is called only
                            // when something was picked.
                            if (!selected.isEmpty()) {
                                groupMenuFragment.addMembers(selected);
                            }
                            onBackPressed();
                        }
                    });
                    fragmentStack.pushPage(nextPage, R.anim.slide_from_bottom, R.anim.hold);
                }
            });
            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onOptionChanged(NotificationSettingsFragment2 fragment, final String targetId, boolean theme) {
            // The theme flag only chooses which GroupInviteFragment factory is used; both variants
            // close the same way.
            if (theme) {
                GroupInviteFragment nextPage = GroupInviteFragment.newInstanceWithTheme(targetId);
                nextPage.setFinishListener(new GroupInviteFragment.OnFinishedListener() {
                    @Override
                    public void onFinished(GroupInviteFragment fragment) {
                        onBackPressed();
                    }
                });
                fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
            } else {
                GroupInviteFragment nextPage = GroupInviteFragment.newInstance(targetId);
                nextPage.setFinishListener(new GroupInviteFragment.OnFinishedListener() {
                    @Override
                    public void onFinished(GroupInviteFragment fragment) {
                        onBackPressed();
                    }
                });
                fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
        }

        @Override
        public void onFinished(NotificationSettingsFragment2 fragment) {
            onBackPressed();
        }

        @Override
        public void onSettingsRequested(final NotificationSettingsFragment2 fragment, final String targetId) {
            String ringToneLocalName;

            // A null targetId starts the picker from the default ringtone; otherwise it starts
            // from the group's stored ringtone.
            if (targetId == null) {
                ringToneLocalName = settingsPrefs.getDefaultRingtoneUri();
            } else {
                ringToneLocalName = settingsPrefs.getGroupSettings(targetId).ringtone;
            }

            RingtoneFragment nextPage = null;
            // Whether the picker offers theme options follows the page that asked, not whether
            // targetId is set.
            if (fragment.isGroupTheme()) {
                nextPage = RingtoneFragment.newInstance(targetId, ringToneLocalName);
            } else {
                nextPage = RingtoneFragment.newInstanceWithoutTheme(targetId, ringToneLocalName);
            }

            nextPage.setListener(new RingtoneFragment.RingtoneListener() {
                @Override
                public void onClose(RingtoneFragment ringtoneFragment) {
                    onBackPressed();
                }

                @Override
                public void onRingtoneSelected(RingtoneFragment ringtoneFragment, String ringtoneLocalName) {
                    // Clears the picker's listener first, so no later callback from that picker
                    // runs this code again.
                    ringtoneFragment.setListener(null);

                    // A group ringtone is stored in the group's settings and sent as a bare
                    // {"alarmSound":...} object through updateGroupOption. The default ringtone is
                    // wrapped in "userOption", sent through requestOptionUpdate and then written
                    // through the preferences editor.
                    if (targetId != null) {
                        TTTalkContent.GroupAlarm group = settingsPrefs.getGroupSettings(targetId);
                        settingsPrefs.setGroupRingtone(group, ringtoneLocalName);
                        JSONObject userOptionObject = new JSONObject();
                        try {
                            userOptionObject.put("alarmSound", ringtoneLocalName);
                            if (Logger.enabled){
                                Logger.debug(TAG, "onRingToneChanged - ringtone=" + userOptionObject.toString());
                            }
                            updateGroupOption(targetId, userOptionObject.toString());

                        } catch (JSONException e) {
                            Logger.error(TAG, "onRingToneChanged - Exception=" +e.getMessage(), e);
                        }
                    } else {
                        JSONObject userOption = new JSONObject();
                        JSONObject userOptionObject = new JSONObject();
                        try {
                            userOptionObject.put("alarmSound", ringtoneLocalName);
                            userOption.put("userOption", userOptionObject);
                            if (Logger.enabled){
                                Logger.debug(TAG, "onRingToneChanged - ringtone=" + userOption.toString());
                            }
                            requestOptionUpdate(userOption.toString());

                        } catch (JSONException e) {
                            Logger.error(TAG, "onRingToneChanged - Exception=" +e.getMessage(), e);
                        }

                        // The local save comes after the request is queued and does not depend on
                        // it, because send failures are only logged.
                        SharedPreferences.Editor settings = settingsPrefs.edit();
                        settingsPrefs.setRingtone(settings, ringtoneLocalName);
                        settingsPrefs.save(settings);
                    }
                    if (Logger.enabled){
                        Logger.debug(TAG, "onRingToneChanged - ringToneLocalName=" + ringtoneLocalName);
                    }
                    // The page that asked for the picker shows the new name before the pop makes
                    // it the top page again.
                    fragment.updateRingtone(ringtoneLocalName);
                    onBackPressed();
                }
            });
            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onSaveSettings(NotificationSettingsFragment2 fragment, String targetId, int notifyFlags) {
            // Clears the page's listener before popping it, so no further callback from that page
            // reaches this code.
            fragment.setListener(null);

            // bits that differ from the stored flags
            int changedFlags = 0;
            if (targetId != null) {
                TTTalkContent.GroupAlarm group = settingsPrefs.getGroupSettings(targetId);
                // For example, stored flags 41 (0b101001) and new flags 33 (0b100001) XOR to 8, so
                // only the bit-8 key is sent.
                changedFlags = group.notification ^ notifyFlags;

                // The new flags are stored before the JSON is built, so the getGroupSettings reads
                // below return the new state. Swapping these steps would send the old values.
                settingsPrefs.setGroupNotifyFlags(group, notifyFlags);
                try {
                    JSONObject userOptionObject = new JSONObject();
                    // For a group, bits 1, 4, 8 and 0x20 are sent as pushAlarmYn, feedAlarmYn,
                    // cmntAlarmYn and chatAlarmYn. Each value is read back through the GroupAlarm
                    // getter used on its line; bit 2 has no group key.
                    if ((changedFlags & 1) != 0) {
                        boolean isPushOn = settingsPrefs.getGroupSettings(targetId).isNotify();
                        userOptionObject.put ("pushAlarmYn", isPushOn ? "1" : "0" );
                    }

                    if ((changedFlags & 4) != 0) {
                        boolean isFeedOn = settingsPrefs.getGroupSettings(targetId).isBanner();
                        userOptionObject.put ("feedAlarmYn", isFeedOn ? "1" : "0" );
                    }

                    if ((changedFlags & 8) != 0) {
                        boolean isCmntOn = settingsPrefs.getGroupSettings(targetId).isVibrate();
                        userOptionObject.put ("cmntAlarmYn", isCmntOn ? "1" : "0" );
                    }

                    if ((changedFlags & 0x20) != 0) {
                        boolean isChatOn = settingsPrefs.getGroupSettings(targetId).isPopup();
                        userOptionObject.put ("chatAlarmYn", isChatOn ? "1" : "0" );
                    }
                    if (Logger.enabled) {
                        Logger.debug(TAG, "onNotificationChanged - json GroupAlaram =" + userOptionObject.toString());
                    }

                    // Called even when no bit changed, in which case the body is an empty object.
                    // The group body is not wrapped in "userOption".
                    updateGroupOption(targetId, userOptionObject.toString());
                } catch (JSONException e2) {
                    Logger.error(TAG, "onNotificationChanged - Exception=" + e2.getMessage(), e2);
                }

            } else {
                SharedPreferences.Editor settings = settingsPrefs.edit();
                // The stored flags must be read before setNotifyFlags overwrites them; otherwise
                // the XOR would always be zero.
                changedFlags = settingsPrefs.getNotifyFlags() ^ notifyFlags;

                // Saved before the reads below, as in the group branch, so that isNotifyOn and the
                // other getters return the new flags.
                settingsPrefs.setNotifyFlags(settings, notifyFlags);
                settingsPrefs.save(settings);
                JSONObject userOption = new JSONObject();
                JSONObject userOptionObject = new JSONObject();
                try {
                    // For the default settings, bits 1, 2, 4, 8 and 0x20 are sent as pushOnOff,
                    // vibOnOff, feedAlarmYn, cmntAlarmYn and chatAlarmYn.
                    if ((changedFlags & 1) != 0) {
                        boolean isPushOn = settingsPrefs.isNotifyOn();
                        userOptionObject.put ("pushOnOff", isPushOn ? "1" : "0" );
                    }
                    if ((changedFlags & 2) != 0) {
                        boolean isVibOn = settingsPrefs.isVibrateOn();
                        userOptionObject.put ("vibOnOff", isVibOn ? "1" : "0" );
                    }

                    if ((changedFlags & 4) != 0) {
                        boolean isFeedOn = settingsPrefs.isFeedOn();
                        userOptionObject.put ("feedAlarmYn", isFeedOn ? "1" : "0" );
                    }

                    if ((changedFlags & 8) != 0) {
                        boolean isCmntOn = settingsPrefs.isCommentOn();
                        userOptionObject.put ("cmntAlarmYn", isCmntOn ? "1" : "0" );
                    }

                    if ((changedFlags & 0x20) != 0) {
                        boolean isChatOn = settingsPrefs.isChatOn();
                        userOptionObject.put ("chatAlarmYn", isChatOn ? "1" : "0" );
                    }
                    // The wrapper is added even when no bit changed, so an empty userOption object
                    // is still sent.
                    userOption.put ("userOption", userOptionObject);
                    if (Logger.enabled) {
                        Logger.debug(TAG, "onNotificationChanged - userOption=" + userOption.toString());
                    }
                    requestOptionUpdate(userOption.toString());

                } catch (JSONException e1) {
                    Logger.error(TAG, "onNotificationChanged - Exception=" + e1.getMessage(), e1);
                }
                // With more than one page stacked, the page registered as id 16 is cast to
                // SettingsFragment and given the new push state. When this notification page is
                // the only page, there is nothing beneath it to refresh.
                if (!fragmentStack.isSinglePage()) {
                    SettingsFragment settingsFragment = (SettingsFragment)fragmentStack.findPageById(16);

                    if (settingsFragment != null) {
                        settingsFragment.refreshNotificationState(settingsPrefs.isNotifyOn());
                    }
                }
            }
            // back action
            onBackPressed();
        }
    };

    private SettingsFragment.SettingsListener settingsListener = new SettingsFragment.SettingsListener() {
        @Override
        public void onProfileClicked(final SettingsFragment fragment) {
            // Profile page pushed over the main settings page. A save that returns non-null
            // contact info updates the main page before the profile page is popped.
            MyProfileFragment nextPage = MyProfileFragment.newInstance();
            nextPage.setListener(new MyProfileFragment.ProfileListener() {
                @Override
                public void onClose(MyProfileFragment profileFragment) {
                    onBackPressed();
                }

                @Override
                public void onPasswordChange(MyProfileFragment profileFragment) {
                    // Password page pushed above the profile page; its back callback pops only the
                    // password page.
                    SettingsPasswordFragment page = SettingsPasswordFragment.newInstance();
                    page.setBackListener(new SettingsPasswordFragment.PasswordBackListener() {
                        @Override
                        public void onBackClick(SettingsPasswordFragment fragment) {
                            onBackPressed();
                        }
                    });
                    fragmentStack.pushPage(page, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }

                @Override
                public void onProfileSaved(MyProfileFragment profileFragment, TTTalkContent.ContactInfo contactInfo) {
                    if (contactInfo != null) {
                        fragment.updateProfile(contactInfo);
                    }
                    onBackPressed();
                }
            });
            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onNotificationCenterClicked(SettingsFragment fragment) {
            // This page keeps its own flag set, read through getNotificationFlags and written
            // through setNotiFlags, separate from the notify flags that
            // NotificationSettingsFragment2 saves.
            NotificationSettingsFragment page = NotificationSettingsFragment.newInstance();
            page.setExitListener(new NotificationSettingsFragment.ExitListener() {

                @Override
                public void onClose(NotificationSettingsFragment fragment) {
                    onBackPressed();
                }

                @Override
                public void onExitWithChanges(NotificationSettingsFragment fragment, int newNotiFlags) {
                    // Follows the same order as onSaveSettings: detach the listener, XOR with the
                    // stored flags before overwriting them, save, then read the new values back.
                    fragment.setExitListener(null);

                    SharedPreferences.Editor settings = settingsPrefs.edit();
                    int changedFlags = settingsPrefs.getNotificationFlags() ^ newNotiFlags;
                    settingsPrefs.setNotiFlags(settings, newNotiFlags);
                    settingsPrefs.save(settings);
                    JSONObject userOption = new JSONObject();
                    JSONObject userOptionObject = new JSONObject();
                    try {
                        // Bits 1, 2 and 4 are sent as notiFeedYn, notiCmntYn and notiProfileYn. An
                        // empty userOption is still sent when no bit changed.
                        if ((changedFlags & 1) != 0) {
                            boolean isNotiFeedOn = settingsPrefs.isNotiFeed();
                            userOptionObject.put ("notiFeedYn", isNotiFeedOn ? "1" : "0" );
                        }

                        if ((changedFlags & 2) != 0) {
                            boolean isNotiCmntOn = settingsPrefs.isNotiCmnt();
                            userOptionObject.put ("notiCmntYn", isNotiCmntOn ? "1" : "0" );
                        }
                        if ((changedFlags & 4) != 0) {
                            boolean isNotiProfilOn = settingsPrefs.isNotiProfile();
                            userOptionObject.put ("notiProfileYn", isNotiProfilOn ? "1" : "0");
                        }
                        userOption.put ("userOption", userOptionObject);
                        if (Logger.enabled) {
                            Logger.debug(TAG, "onNotificationChanged - userOption=" + userOption.toString());
                        }
                        requestOptionUpdate(userOption.toString());

                    } catch (JSONException e1) {
                        Logger.error(TAG, "onNotificationChanged - Exception=" + e1.getMessage(), e1);
                    }
                    onBackPressed();
                }
            });
            fragmentStack.pushPage(page, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onNotificationSettingsClicked(SettingsFragment fragment) {
            NotificationSettingsFragment2 nextPage = NotificationSettingsFragment2.newInstance();
            // Uses the shared groupOptionListener, like every NotificationSettingsFragment2 page
            // here.
            nextPage.setListener(groupOptionListener);
            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onDoNotDisturbClicked(SettingsFragment fragment) {
            // Two-step flow: pick a group from the list, then open that group's
            // NotificationSettingsFragment2 without theme options. onCreate builds the same flow
            // for launch id 18.
            GroupListFragment nextPage = GroupListFragment.newInstance();
            nextPage.setListener(new GroupListFragment.GroupListener() {

                @Override
                public void onClose(GroupListFragment fragment) {
                    onBackPressed();
                }

                @Override
                public void onGroupSelected(GroupListFragment fragment, String groupId) {
                    NotificationSettingsFragment2 nextPage = NotificationSettingsFragment2.newGroupInstanceWithoutTheme(groupId);
                    nextPage.setListener(groupOptionListener);

                    fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }
            });
            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onChangePasswordClicked(SettingsFragment fragment) {
            SettingsPasswordFragment page = SettingsPasswordFragment.newInstance();
            page.setBackListener(new SettingsPasswordFragment.PasswordBackListener() {
                @Override
                public void onBackClick(SettingsPasswordFragment fragment) {
                    onBackPressed();
                }
            });
            fragmentStack.pushPage(page, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onBackClicked(final SettingsFragment fragment) {
            onBackPressed();
        }

        @Override
        public void onLogoutClicked(final SettingsFragment fragment) {
            // Ignores the tap while an earlier logout request is still running, so this activity
            // has at most one logout in flight.
            if (HttpTaskUtil.isRunning(pendingRequest)) {
                return;
            }
			
			// Default confirmation text. The group-only text replaces it when there is no
			// logged-in session, the group-only feature is on, or the user is a guest.
			int nResMessageId = R.string.settings_notification_logout_info;
	
			if(!AppConfig.UserSession.isLoggedIn() || AppConfig.AppFeatures.isGroupOnly() || AppConfig.UserSession.isGuest())
				nResMessageId = R.string.onlyGroup_settings_notification_logout_info;
				
            // Confirmation dialog. The logout request is sent only on the positive button, and the
            // dialog is dismissed whichever button was pressed.
            DialogHelper.create(SettingsActivity.this, 4278190335L,
                                         nResMessageId,
                                         new DialogHelper.ConfirmListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Stored in pendingRequest so that the running check above can see it.
                        pendingRequest = UrlBuilder.logout (SettingsActivity.this,
                                                            1, AppConfig.UserSession.getUserId(), new RequestCallback() {

                            @Override
                            public void onStart(int id, String tag) {
                            }

                            @Override
                            public void onSuccess(int id, String tag, BaseResponse response) {
                                // A parsed response can still report failure. Only a real success
                                // clears the session and opens the login screen; otherwise a
                                // generic network result error is shown.
                                if ( !response.isFailed() ) {
                                    AppConfig.UserSession.clear();
                                    // The app component may supply no login intent;
                                    // DefaultSettings then builds one as the fallback.
                                    Intent intent = TTTalkApplication.AppComponent.getActions().createLoginIntent(SettingsActivity.this);
                                    if (intent == null) {
                                        DefaultSettings defaultSettings = new DefaultSettings();
                                        intent = defaultSettings.createLoginIntent(SettingsActivity.this);
                                    }
                                    startActivity(intent);
                                } else {
                                    Resources res = SettingsActivity.this.getResources();
                                    String message = res.getString(R.string.error_network_result_state_error);
                                    DialogHelper.create(SettingsActivity.this, 4278190080L, message, null).show();
                                }
                            }

                            @Override
                            public void onFailure(int id, int status, ErrorResponse error) {
                                // Request failures show the error's own message in a dialog.
                                DialogHelper.create(SettingsActivity.this, 4278190080L, error.message, null).show();
                            }

                            @Override
                            public BaseResponse parseResponse(int id, String tag, String data) {
                                // The logout reply body is parsed as a UserIdResponse.
                                return BaseResponse.parseAs(UserIdResponse.class, data);
                            }
                        });
                    }
                    dialog.dismiss();
                }
            }).show();
        }

        @Override
        public void onProgramClicked(SettingsFragment fragment) {
            // Debug settings page; its back callback pops it.
            DebugSettingsFragment nextPage = DebugSettingsFragment.newInstance();
            nextPage.setListener(new DebugSettingsFragment.OnBackListener() {
                @Override
                public void onBack(DebugSettingsFragment fragment) {
                    onBackPressed();
                }
            });

            fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }
    };

    @Override
    public void onPreload() {
        checkOptionUpdate();
        finish();
        if (closeFromBottom) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Opens the main settings page. No fragment id is put, so onCreate takes its default branch.
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance in the task.
     */
    public static void startSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * Launches with id 19, which onCreate maps to the profile page with closeFromBottom set. The
     * entry animation slides up from the bottom to match the exit.
     */
    public static void startNotificationSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 19);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Launches with id 22 and the group id. onCreate opens that group's settings page, or the
     * general notification settings page when the group id is empty or null.
     */
    public static void startGroupSettings(Activity activity, String groupId) {
        Intent intent = new Intent(activity, SettingsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 22);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public String getScreenName() {
        return groupId;
    }

    @Override
    protected int getLayoutId() {
        // The pane manager is created here because the layout id comes from it; onCreate's
        // bindViews call relies on it already existing.
        fragmentStack = new OnePaneManager(this);

        return fragmentStack.getLayoutId();
    }

    /**
     * Sends one group's option JSON exactly as the caller built it. Success is ignored and failure
     * is logged only when logging is on; nothing is retried or shown to the user.
     */
    public void updateGroupOption(String groupId, String groupOption){
        UrlBuilder.sendGroupOption(SettingsActivity.this, 0, groupId, groupOption, new RequestCallback() {
            @Override
            public void onStart(int id, String tag) {
            }

            @Override
            public void onSuccess(int id, String tag, BaseResponse response) {
            }

            @Override
            public void onFailure(int id, int resultCode, ErrorResponse error) {
                if (Logger.enabled) {
                    Logger.warn(TAG, "[updateGroupOption] onHttpSendFailure, error=" + error.message);
                }
            }

            @Override
            public BaseResponse parseResponse(int id, String tag, String data) {
                return BaseResponse.parseAs(ResponseStatus.class, data);
            }
        });
    }

    /**
     * Sends a user option JSON body, which every caller has already wrapped in "userOption".
     * Results are handled the same way as in updateGroupOption.
     */
    public void requestOptionUpdate(String userOption) {
        UrlBuilder.sendUserOption(SettingsActivity.this, 0, userOption, new RequestCallback() {
            @Override
            public void onStart(int id, String tag) {
            }

            @Override
            public void onSuccess(int id, String tag, BaseResponse response) {
            }

            @Override
            public void onFailure(int id, int resultCode, ErrorResponse error) {
                if (Logger.enabled) {
                    Logger.warn(TAG, "[requestOptionUpdate] onHttpSendFailure, error=" + error.message);
                }
            }

            @Override
            public BaseResponse parseResponse(int id, String tag, String data) {
                return BaseResponse.parseAs(ResponseStatus.class, data);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (fragmentStack.isSinglePage()) {
            // runOnUiThread runs onPreload at once when called on the UI thread and posts it
            // otherwise.
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    onPreload();
                }
            });
        }
        else {
            PageFragment currentPage = fragmentStack.topPage();
            if (currentPage != null && currentPage.isRefreshEnabled()) {
                // The keyboard mode is applied again for any top page except one whose
                // getInvalidId returns 17.
                if (currentPage.getInvalidId() != 17) {
                    applySoftInputMode();
                }

                // When isLoadMoreEnabled is true and getPosition is not 2, the pop is posted to
                // the main handler, so it runs after the current message rather than inside this
                // call.
                if (currentPage.isLoadMoreEnabled() && currentPage.getPosition() != 2) {
                    TTTalkApplication.MainHandler.post (new Runnable() {
                        @Override
                        public void run() {
                            fragmentStack.popDefault();
                        }
                    });
                }
                else {
                    fragmentStack.popDefault();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The snapshot must be taken before any page can edit these prefs, or checkOptionUpdate
        // would miss changes.
        optionSnapshot = new OptionSnapshot();
        settingsPrefs = UserSettings.getInstance(this);
        optionSnapshot.setAlarmOffRepeatYn(settingsPrefs.isDoNotDisturbEnabled());
        optionSnapshot.setAlarmOffRepeatStart(settingsPrefs.getDoNotDisturbFrom());
        optionSnapshot.setAlarmOffRepeatEnd(settingsPrefs.getDoNotDisturbTo());
        optionSnapshot.setFileSizeType(settingsPrefs.getFileSizeType());
        optionSnapshot.setPreviewCnt(settingsPrefs.getPreviewLines());
        optionSnapshot.setGrpDispCnt(settingsPrefs.getGroupShowCount());
        optionSnapshot.setChnlDispCnt(settingsPrefs.getChannelShowCount());
        optionSnapshot.setChnlIncludeYn(settingsPrefs.isFeedShowAllWithChannel());
        // These two fields have no setters, so they are assigned directly.
        optionSnapshot.notiDispCnt = settingsPrefs.getNotiShowCount();
        optionSnapshot.linkDispCnt = settingsPrefs.getLinkShowCount();

        applySoftInputMode();

        // Needs the fragmentStack that getLayoutId created; views are bound before any page is
        // pushed.
        fragmentStack.bindViews();
        Intent intent = getIntent();
        int fragmentString = intent.getIntExtra("tttalk_fragment_id", -1);
        // Profile page as the root. Its onProfileSaved only closes, unlike the copy in
        // settingsListener, because no main settings page lies beneath it to update.
        if (fragmentString == 19) {
            closeFromBottom = true;
            MyProfileFragment nextPage = MyProfileFragment.newInstance();
            nextPage.setListener(new MyProfileFragment.ProfileListener() {
                @Override
                public void onClose(MyProfileFragment fragment) {
                    onBackPressed();
                }

                @Override
                public void onPasswordChange(MyProfileFragment fragment) {
                    SettingsPasswordFragment page = SettingsPasswordFragment.newInstance();
                    page.setBackListener(new SettingsPasswordFragment.PasswordBackListener() {
                        @Override
                        public void onBackClick(SettingsPasswordFragment fragment) {
                            onBackPressed();
                        }
                    });
                    fragmentStack.pushPage(page, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }

                @Override
                public void onProfileSaved(MyProfileFragment fragment, TTTalkContent.ContactInfo contactInfo) {
                    onBackPressed();
                }
            });
            fragmentStack.pushPage(nextPage, 0, 0);
        }
        else if (fragmentString == 18) {
            // closeFromBottom stays false in this branch, so closing from the group list slides to
            // the right.
            GroupListFragment nextPage = GroupListFragment.newInstance();
            nextPage.setListener(new GroupListFragment.GroupListener() {
                @Override
                public void onClose(GroupListFragment fragment) {
                    onBackPressed();
                }

                @Override
                public void onGroupSelected(GroupListFragment fragment, String groupId) {
                    NotificationSettingsFragment2 nextPage = NotificationSettingsFragment2.newGroupInstanceWithoutTheme(groupId);
                    nextPage.setListener(groupOptionListener);
                    fragmentStack.pushPage(nextPage, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }
            });
            fragmentStack.pushPage(nextPage, 0, 0);
        }
        else if (fragmentString == 22) {
            groupId = intent.getStringExtra("tttalk_fragment_group_id");
            // An empty or missing group id falls back to the general notification settings page
            // and leaves closeFromBottom false.
            if (!TextUtils.isEmpty(groupId)) {
                closeFromBottom = true;
                NotificationSettingsFragment2 nextPage = NotificationSettingsFragment2.newGroupInstance(groupId);
                nextPage.setListener(groupOptionListener);
                fragmentStack.pushPage(nextPage, 0, 0);
            }
            else {
                NotificationSettingsFragment2 nextPage = NotificationSettingsFragment2.newInstance();
                nextPage.setListener(groupOptionListener);
                fragmentStack.pushPage(nextPage, 0, 0);
            }
        }
        else {
            closeFromBottom = false;
            SettingsFragment nextPage = SettingsFragment.newInstance();
            nextPage.setListener(settingsListener);
            fragmentStack.pushPage(nextPage, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getInvalidId() {
        return 60;
    }
}
