/*
 * Keeps the user's options in one private SharedPreferences file behind a single process-wide
 * instance, and keeps per-group alarms in the local content store instead. Setters for the
 * preference values only put into an Editor that the caller got from edit(); nothing is stored
 * until that editor goes to save(), so several changes can be written together. The group setters
 * work differently: they write the alarm row through the content resolver at once. Each getter
 * supplies its own default, so an unset key reads as that default.
 */
package settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.lorsatix.mthink.store.TTTalkContent;

/**
 * The user's options: alarm bits (0x01 push, 0x02 vibrate, 0x04 feed, 0x08 comment, 0x20 chat),
 * notification-centre bits (0x01 feed, 0x02 comment, 0x04 profile), do-not-disturb, the side
 * menu's display counts, preview lines and display choices. The login fills them and the settings
 * screens read and write them; a group's alarm lives in the local store.
 */
public class UserSettings {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static UserSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private UserSettings(Context context) {
        // The application context is kept so the long-lived instance holds no Activity; the
        // content resolver in saveGroup comes from it too.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("TTTalkUserSettings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling first cannot each create an instance.
     */
    public static synchronized UserSettings getInstance(Context context) {
        if (instance == null)
            instance = new UserSettings(context);
        return instance;
    }

    /**
     * Each call returns a fresh editor; pass the same one to every setter and then to save.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * commit writes synchronously and returns false when the write fails, and only then is apply
     * called.
     */
    public void save(SharedPreferences.Editor editor) {
        if (!editor.commit())
            editor.apply();
    }

    public int getNotifyFlags() {
        // Default 0x2F sets 0x01, 0x02, 0x04, 0x08 and 0x20 (1+2+4+8+32), so every listed alarm
        // starts on and bit 0x10 stays clear.
        return prefs.getInt("ALARM_FLAGS", 0x2F);
    }

    public void setNotifyFlags(SharedPreferences.Editor editor, int flags) {
        editor.putInt("ALARM_FLAGS", flags);
    }

    /**
     * Each of these tests one bit of the stored flags; with flags 0x05 only push and feed report
     * on.
     */
    public boolean isNotifyOn() {
        return (getNotifyFlags() & 0x01) != 0;
    }

    public boolean isVibrateOn() {
        return (getNotifyFlags() & 0x02) != 0;
    }

    public boolean isFeedOn() {
        return (getNotifyFlags() & 0x04) != 0;
    }

    public boolean isCommentOn() {
        return (getNotifyFlags() & 0x08) != 0;
    }

    public boolean isChatOn() {
        return (getNotifyFlags() & 0x20) != 0;
    }

    public int getNotificationFlags() {
        // Default 0x07 turns on all three notification-centre bits.
        return prefs.getInt("NOTI_FLAGS", 0x07);
    }

    public void setNotiFlags(SharedPreferences.Editor editor, int flags) {
        editor.putInt("NOTI_FLAGS", flags);
    }

    public boolean isNotiFeed() {
        return (getNotificationFlags() & 0x01) != 0;
    }

    public boolean isNotiCmnt() {
        return (getNotificationFlags() & 0x02) != 0;
    }

    public boolean isNotiProfile() {
        return (getNotificationFlags() & 0x04) != 0;
    }

    public boolean isDoNotDisturbEnabled() {
        return prefs.getBoolean("DND_ENABLED", false);
    }

    public void setDoNotDisturbEnabled(SharedPreferences.Editor editor, boolean enabled) {
        editor.putBoolean("DND_ENABLED", enabled);
    }

    /**
     * Both bounds default to 0 and are stored as given; nothing here reads them as a time range.
     */
    public long getDoNotDisturbFrom() {
        return prefs.getLong("DND_FROM", 0L);
    }

    public void setDoNotDisturbFrom(SharedPreferences.Editor editor, long time) {
        editor.putLong("DND_FROM", time);
    }

    public long getDoNotDisturbTo() {
        return prefs.getLong("DND_TO", 0L);
    }

    public void setDoNotDisturbTo(SharedPreferences.Editor editor, long time) {
        editor.putLong("DND_TO", time);
    }

    public boolean isFeedShowAllWithChannel() {
        return prefs.getBoolean("CHANNEL_INCLUDED", true);
    }

    public void setFeedShowAllWithChannel(SharedPreferences.Editor editor, boolean included) {
        editor.putBoolean("CHANNEL_INCLUDED", included);
    }

    /**
     * Each side-menu count defaults to 3 when unset.
     */
    public int getGroupShowCount() {
        return prefs.getInt("GROUP_COUNT", 3);
    }

    public void setGroupShowCount(SharedPreferences.Editor editor, int count) {
        editor.putInt("GROUP_COUNT", count);
    }

    public int getChannelShowCount() {
        return prefs.getInt("CHANNEL_COUNT", 3);
    }

    public void setChannelShowCount(SharedPreferences.Editor editor, int count) {
        editor.putInt("CHANNEL_COUNT", count);
    }

    public int getNotiShowCount() {
        return prefs.getInt("NOTICE_COUNT", 3);
    }

    public void setNotiShowCount(SharedPreferences.Editor editor, int count) {
        editor.putInt("NOTICE_COUNT", count);
    }

    public int getLinkShowCount() {
        return prefs.getInt("LINK_COUNT", 3);
    }

    public void setLinkShowCount(SharedPreferences.Editor editor, int count) {
        editor.putInt("LINK_COUNT", count);
    }

    public int getPreviewLines() {
        return prefs.getInt("PREVIEW_LINES", 3);
    }

    public void setPreviewLines(SharedPreferences.Editor editor, int lines) {
        editor.putInt("PREVIEW_LINES", lines);
    }

    /**
     * Defaults are 2 here and 1 for the font size; the values are stored without range checks.
     */
    public int getFileSizeType() {
        return prefs.getInt("FILE_SIZE_TYPE", 2);
    }

    public void setFileSizeType(SharedPreferences.Editor editor, int type) {
        editor.putInt("FILE_SIZE_TYPE", type);
    }

    public int getFontSize() {
        return prefs.getInt("FONT_SIZE", 1);
    }

    public void setFontSize(SharedPreferences.Editor editor, int size) {
        editor.putInt("FONT_SIZE", size);
    }

    public boolean isSideUserEnabled() {
        return prefs.getBoolean("SIDE_USER", true);
    }

    public void setSideUserEnabled(SharedPreferences.Editor editor, boolean enabled) {
        editor.putBoolean("SIDE_USER", enabled);
    }

    public boolean isShowAllEnabled() {
        return prefs.getBoolean("SHOW_ALL", true);
    }

    public void setShowAllEnabled(SharedPreferences.Editor editor, boolean enabled) {
        editor.putBoolean("SHOW_ALL", enabled);
    }

    /** The user's notification sound; the device's default when none was chosen. */
    public String getDefaultRingtoneUri() {
        // The default URI is built on every call, even when a ringtone is already stored.
        return prefs.getString("RINGTONE",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public void setRingtone(SharedPreferences.Editor editor, String ringtone) {
        editor.putString("RINGTONE", ringtone);
    }

    /** A group's alarm, or a new one with every alarm on. */
    public TTTalkContent.GroupAlarm getGroupSettings(String groupId) {
        return TTTalkContent.ContentStore.getInstance().getGroupAlarm(groupId);
    }

    /**
     * Unlike the preference setters, this updates the object and writes it to the store at once,
     * without an editor.
     */
    public void setGroupNotifyFlags(TTTalkContent.GroupAlarm group, int flags) {
        group.notification = flags;
        saveGroup(group);
    }

    public void setGroupRingtone(TTTalkContent.GroupAlarm group, String ringtone) {
        group.ringtone = ringtone;
        saveGroup(group);
    }

    private void saveGroup(TTTalkContent.GroupAlarm group) {
        ContentValues values = group.toContentValues();
        // A positive rowId means the row already exists and is updated by its id; zero or less
        // inserts a new row.
        if (group.rowId > 0)
            context.getContentResolver().update(ContentUris.withAppendedId(TTTalkContent.GroupAlarm.ALARM_URI, group.rowId), values, null, null);
        else
            context.getContentResolver().insert(TTTalkContent.GroupAlarm.ALARM_URI, values);
    }
}
