package com.lorsatix.mthink.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorsatix.mthink.activity.TTTalkMainSplash;
import com.lorsatix.mthink.khu.R;

import java.util.HashSet;

import app.settings.SettingsStore2;

/**
 * What the user has open now (a feed, a notice, a poll) and the feeds deleted in this run: a
 * notification for either opens nothing. Also the launcher badge and the notification channels.
 */
public class Session {

    private static Session instance;

    private final Context context;
    private final HashSet<String> removedFeeds = new HashSet<String>();
    private String currentId;

    private Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Session getInstance(Context context) {
        if (instance == null)
            instance = new Session(context);
        return instance;
    }

    /** A new start of the app: nothing is open yet. */
    public synchronized void attach(Activity activity) {
        currentId = null;
    }

    public synchronized void setActiveFeed(String feedId) {
        currentId = feedId;
    }

    public synchronized void setCurrentNotice(String noticeId) {
        currentId = noticeId;
    }

    public synchronized void track(String pollId) {
        currentId = pollId;
    }

    public synchronized void removeFeed(String feedId) {
        removedFeeds.add(feedId);
    }

    /** True when the feed is the one open now, or was deleted. */
    public synchronized boolean isBlockedFeed(String feedId) {
        return feedId != null && (feedId.equals(currentId) || removedFeeds.contains(feedId));
    }

    /** True when the chat topic is the one open now. */
    public synchronized boolean isBlockedTopic(String topic) {
        return topic != null && topic.equals(currentId);
    }

    /** Shows the stored badge number on the launcher icon, where the launcher takes the broadcast. */
    public void updateBadge(Context context) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", SettingsStore2.getInstance(context).getBadgeNumber());
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", TTTalkMainSplash.class.getName());
        context.sendBroadcast(intent);
    }

    /** Opens the start screen again while an agreement step is pending; it walks the agreement. */
    public void checkAgreement(Context context) {
        if (SettingsStore2.getInstance(context).getAgreementStep() > 0) {
            Intent intent = new Intent(context, TTTalkMainSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Creates the notice, post, comment and chat channels on Android 8 and later; creating them again changes nothing. */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int[][] channels = {{R.string.notification_channel_id_notice, R.string.notification_channel_notice},
                {R.string.notification_channel_id_post, R.string.notification_channel_post},
                {R.string.notification_channel_id_comment, R.string.notification_channel_comment},
                {R.string.notification_channel_id_chat, R.string.notification_channel_chat}};
        for (int[] channel : channels) {
            manager.createNotificationChannel(new NotificationChannel(context.getString(channel[0]),
                    context.getString(channel[1]), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
