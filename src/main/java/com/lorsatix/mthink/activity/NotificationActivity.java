/*
 * Forwards a notification tap to the matching screen, chosen by the intent action, and finishes
 * itself on every path. When ActivityStack reports the app running, it opens the target directly
 * (chat, feed, feed comment, notice or poll); for alerts it resets the stack to a tab of the main
 * activity. When the app is not running, it starts TTTalkMainActivity, or NoticeActivity for
 * notices in notice mode, with CLEAR_TOP. That activity receives the same action and the relevant
 * extras, so it can continue the routing itself. An unrecognised action starts nothing and simply
 * reaches the final finish.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.store.TTTalkContent;
import config.AppConfig;
import logging.Logger;
import app.chat.ActivityStack;
import app.settings.Prefs;

public class NotificationActivity extends Activity {
    /**
     * Singletons fetched when the activity is constructed: prefs supplies the tab position for
     * alerts, and store supplies the cached feed type.
     */
    private Prefs prefs = Prefs.getInstance();
    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation is not applied on API level 26
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // The portrait request in onCreate passes through this override, so on every other API
            // level the activity is locked to portrait.
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        String action = intent.getAction();
        Session session = Session.getInstance(this);
        ActivityStack stack = ActivityStack.getInstance();

        if (action.equals("com.lorsatix.mthink.noti.action.CHAT")) {
            String topic = intent.getStringExtra("com.lorsatix.mthink.noti.TOPIC");
            // With the app running, a chat opens only for a non-empty topic that the session has
            // not blocked; otherwise nothing starts and the activity just finishes.
            if (stack.isRunning()) {
                if (!TextUtils.isEmpty(topic) && !session.isBlockedTopic(topic)) {
                    // If an activity is found under 20, startExisting reuses it; otherwise
                    // startNew creates one.
                    if (stack.find(20) != null) {
                        ChattActivity.startExisting(this, topic);
                    } else {
                        ChattActivity.startNew(this, topic);
                    }
                }
            } else {
                // Cold-start path: the main activity gets the original action and topic, so it
                // must handle this action itself.
                Intent i = new Intent(this, TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.TOPIC", topic);
                startActivity(i);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED")) {
            String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            // A missing FEED_TYPE extra gives type 0.
            int feedType = intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0);
            if (stack.isRunning()) {
                FeedDetailActivity.startFeed(this, feedType, feedId);
            } else {
                Intent i = new Intent(this, TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.FEED_ID", feedId);
                i.putExtra("com.lorsatix.mthink.noti.FEED_TYPE", feedType);
                startActivity(i);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED_COMMENT")) {
            String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            String commentId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID");
            if (stack.isRunning()) {
                // The blocked-feed check runs before the empty-id test, so the session and the
                // store are both queried even with an empty or null feedId.
                if (!session.isBlockedFeed(feedId)) {
                    int feedType = store.getFeedType(feedId);
                    if (!TextUtils.isEmpty(feedId)) {
                        // A store result of -1 is replaced by the intent's FEED_TYPE. For example,
                        // a feed the store returns -1 for, with no extra, opens with type 0.
                        if (feedType == -1)
                            feedType = intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0);
                        FeedDetailActivity.startWithComment(this, feedType, feedId, commentId);
                    }
                }

            } else {
                Intent i = new Intent(this, TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.FEED_ID", feedId);
                i.putExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID", commentId);
                startActivity(i);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.ALERT")) {
            int notiType = intent.getIntExtra("com.lorsatix.mthink.noti.TYPE", -1);
            if (stack.isRunning()) {
                // While an activity is found under 50, the alert changes nothing on the stack.
                if (stack.find(50) != null) {
                    if (Logger.enabled) {
                        Logger.log("MTHINK", "NotificationActivity.onCreate - FeedCompose is Activity");
                    }
                    // This path finishes the activity itself before returning, instead of using
                    // the finish() at the end.
                    finish();
                    return;
                } else {
                    // The stack is reset only when the top activity reports 10. In that case the
                    // cast requires it to be a TTTalkMainActivity, and the tab comes from
                    // prefs.getPosition(2).
                    TTTalkActivity tt = stack.getTop();

                    if (tt.getInvalidId() == 10) {
                        stack.popToRoot();
                        int selectedTab = prefs.getPosition(2);
                        ((TTTalkMainActivity) tt).selectTab(selectedTab);
                    }
                }

            } else {
                Intent i = new Intent(this, TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.TYPE", notiType);
                startActivity(i);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.NOTICE")) {
            String noticeId = intent.getStringExtra("com.lorsatix.mthink.noti.action.NOTICE_ID");
            if (stack.isRunning()) {
                NoticeDetailActivity.launchById(this, noticeId);
            } else {
                // The cold-start target for notices depends on AppConfig's notice mode.
                Intent i = new Intent(this, AppConfig.UserSession.isNoticeMode() ? NoticeActivity.class : TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.action.NOTICE_ID", noticeId);
                startActivity(i);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.POLL")) {
            String pollId = intent.getStringExtra("com.lorsatix.mthink.noti.action.POLL_ID");
            if (stack.isRunning()) {
                PollDetailActivity.launchById(this, pollId);
            } else {
                Intent i = new Intent(this, TTTalkMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(action);
                i.putExtra("com.lorsatix.mthink.noti.action.POLL_ID", pollId);
                startActivity(i);
            }
        }

        // Every branch except the alert early return reaches this line, and that branch finishes
        // on its own, so the activity never stays on the back stack.
        finish();
    }
}
