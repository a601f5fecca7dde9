/*
 * Tests of the in-app notification centre and of the system notifications pushed to the device.
 * Events are made on the stub server with AppDriver.actAs as other users, before or after the app
 * starts. centre() starts the app and switches its ViewPager to the notification tab, and row()
 * finds a row by any text in its subtree through collect(). Push tests start through
 * startWithPushes; tap() waits for the one posted notification, sends its content intent and
 * follows NotificationActivity to the target screen. Groups and options changed on the server are
 * reverted in @After or in finally blocks.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.khu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import app.settings.Prefs;
import stubserver.StubServer;
import testutil.AppDriver;

/** The notification centre: events by other users reach it, each opens its target, invitations are answered. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest {

    /** Starts as userId and shows the notification tab. */
    private static TTTalkMainActivity centre(String userId) {
        TTTalkMainActivity main = AppDriver.start(userId);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Prefs.getInstance().getPosition(2));
        AppDriver.idle();
        return main;
    }

    /** The shown row of the centre whose texts hold that text. */
    private static View row(TTTalkMainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            // collect appends every TextView's text, depth first and followed by a newline, so
            // indexOf matches a piece of any text in the row, such as "Bake sale".
            collect(list.getChildAt(i), texts);
            if (texts.indexOf(text) >= 0) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppDriver.screenText(main));
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Alice opens a new group "name" and invites bruno by his address; returns the group id. */
    private static String invite(String id, String name) throws Exception {
        // The new group has only alice as a member, so bruno joins only if he accepts.
        AppDriver.server().data.getJSONArray("groups").put(new JSONObject().put("grpId", id).put("grpName", name)
                .put("grpType", 10).put("ownerId", "alice").put("members", new JSONArray().put("alice")));
        String email = null;
        JSONArray users = AppDriver.server().data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // Keeps bruno's email; email stays null if no user is bruno.
            email = "bruno".equals(users.getJSONObject(i).getString("userId")) ? users.getJSONObject(i).getString("email") : email;
        }
        // The invitation goes to bruno's email address, not to his user id.
        AppDriver.actAs("alice", "/api/group/invite", new JSONObject().put("groupId", id).put("emails", new JSONArray().put(email)));
        return id;
    }

    /** Removes the groups that invite opened. */
    @After
    public void removeGroups() throws Exception {
        JSONArray groups = AppDriver.server().data.getJSONArray("groups");
        for (int i = groups.length() - 1; i >= 0; i--) {
            // Removes every group whose id starts with "GT", the prefix this class's invite calls
            // use.
            if (groups.getJSONObject(i).getString("grpId").startsWith("GT")) {
                groups.remove(i);
            }
        }
    }

    private static boolean isMember(String groupId, String userId) throws Exception {
        JSONArray groups = AppDriver.server().data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("grpId").equals(groupId)) {
                // Matches the quoted id inside the JSON text, so "bruno" would not match a member
                // such as "brunos".
                return groups.getJSONObject(i).getJSONArray("members").toString().contains("\"" + userId + "\"");
            }
        }
        return false;
    }

    @Test
    public void aCommentOnTheUsersFeedReachesTheCentreAndOpensTheFeed() throws Exception {
        // alice posts to group G2 with recipientType 20, and the response gives the feedId.
        String feedId = AppDriver.actAs("alice", "/api/feed/post", new JSONObject().put("message", "Rowing regatta on Sunday")
                .put("sumupText", "Rowing regatta on Sunday").put("recipients", new JSONArray().put(new JSONObject()
                        .put("recipientId", "G2").put("recipientType", 20)))).getString("feedId");
        // bruno's comment on alice's post is the event that alice's centre shows.
        AppDriver.actAs("bruno", "/api/feed/comment", new JSONObject().put("feedId", feedId).put("comment", "Count me in"));
        TTTalkMainActivity main = centre("alice");
        row(main, "Count me in").performClick();
        FeedDetailActivity feed = AppDriver.next(FeedDetailActivity.class);
        assertEquals(feedId, feed.getIntent().getStringExtra("tttalk_fragment_feed_id"));
        assertTrue(AppDriver.screenText(feed), AppDriver.screenText(feed).contains("Count me in"));
    }

    @Test
    public void anAcceptedInvitationJoinsTheGroup() throws Exception {
        String groupId = invite("GT1", "Choir");
        TTTalkMainActivity main = centre("bruno");
        View invitation = row(main, "Choir");
        // The row is clicked first, and btn_accept is then taken from that same row view.
        invitation.performClick();
        AppDriver.idle();
        invitation.findViewById(R.id.btn_accept).performClick();
        AppDriver.idle();
        assertTrue(isMember(groupId, "bruno"));
        // After accepting, the refreshed row shows its state_text.
        assertTrue(AppDriver.screenText(main), row(main, "Choir").findViewById(R.id.state_text).isShown());
        // The joined group is also in the app's local store.
        assertTrue(com.lorsatix.mthink.store.TTTalkContent.ContentStore.getInstance().hasGroup(groupId));
    }

    @Test
    public void aRejectedInvitationLeavesTheGroupUnjoined() throws Exception {
        String groupId = invite("GT2", "Chess club");
        TTTalkMainActivity main = centre("bruno");
        View invitation = row(main, "Chess club");
        invitation.performClick();
        AppDriver.idle();
        invitation.findViewById(R.id.btn_reject).performClick();
        AppDriver.idle();
        assertFalse(isMember(groupId, "bruno"));
        // The row's state text reads the reject label.
        assertEquals(main.getString(R.string.action_reject), ((TextView) row(main, "Chess club").findViewById(R.id.state_text)).getText().toString());
    }

    @Test
    public void aDeletedNotificationLeavesTheCentreAndTheServer() throws Exception {
        AppDriver.actAs("bruno", "/api/feed/post", new JSONObject().put("message", "Bake sale on Friday")
                .put("sumupText", "Bake sale on Friday").put("recipients", new JSONArray().put(new JSONObject()
                        .put("recipientId", "G2").put("recipientType", 20))));
        TTTalkMainActivity main = centre("chen");
        // A long click opens a popup, and its first item is taken as the delete option.
        row(main, "Bake sale").performLongClick();
        android.view.ViewGroup items = (android.view.ViewGroup) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        items.getChildAt(0).performClick();
        AppDriver.idle();
        assertFalse(AppDriver.screenText(main).contains("Bake sale"));
        main.finish();
        // A fresh start reloads the centre from the server, which shows the deletion was stored
        // there.
        assertFalse(AppDriver.screenText(centre("chen")).contains("Bake sale"));
    }

    /** Starts as alice with the push connection up; the system notifications it posts. */
    private static ShadowNotificationManager startWithPushes() throws Exception {
        TTTalkMainActivity main = AppDriver.startWithPushes("alice");
        return org.robolectric.Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits for the one notification posted, checks its channel and taps it; returns the screen it opens. */
    private static <T extends android.app.Activity> T tap(ShadowNotificationManager posted, int channelId, Class<T> screen) throws Exception {
        // Idles for up to 15 seconds until a notification has been posted.
        long end = System.currentTimeMillis() + 15000;
        while (posted.size() == 0 && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        // Exactly one, so an extra notification fails the test.
        assertEquals(1, posted.size());
        Notification notification = posted.getAllNotifications().get(0);
        // The channel id is compared with the string resource the caller names.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(channelId), notification.getChannelId());
        ((NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Sending the content PendingIntent acts as the user's tap.
        notification.contentIntent.send();
        AppDriver.idle();
        // The tap first starts NotificationActivity, which then starts the target screen.
        next(NotificationActivity.class);
        return next(screen);
    }

    /** The next screen started; the main screens that the finished splash asks for meanwhile (the test host never destroys it) are passed over. */
    private static <T extends android.app.Activity> T next(Class<T> type) {
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // Skips queued starts of TTTalkMainActivity that have no action, and stops at the first
        // other intent.
        for (android.content.Intent i = app.peekNextStartedActivity(); i != null && i.getAction() == null
                && TTTalkMainActivity.class.getName().equals(i.getComponent().getClassName()); i = app.peekNextStartedActivity()) {
            app.getNextStartedActivity();
        }
        return AppDriver.next(type);
    }

    /** The detail's texts and the HTML of its post's body. */
    private static String shown(FeedDetailActivity detail) {
        android.webkit.WebView body = FeedDetailTest.body(detail);
        // The post body's HTML is read from the WebView shadow's last loadDataWithBaseURL call, or
        // treated as empty when there was none.
        return AppDriver.screenText(detail) + (body != null && org.robolectric.Shadows.shadowOf(body).getLastLoadDataWithBaseURL() != null
                ? org.robolectric.Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data : "");
    }

    private static String postToAlicesGroup(String userId, String text) throws Exception {
        return AppDriver.actAs(userId, "/api/feed/post", new JSONObject().put("message", text).put("sumupText", text)
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20)))).getString("feedId");
    }

    @Test
    public void aNoticeAPostAndAPollEachPostANotificationOnTheirChannelThatOpensTheirScreen() throws Exception {
        ShadowNotificationManager posted = startWithPushes();
        JSONArray notices = AppDriver.server().data.getJSONArray("notices");
        notices.put(new JSONObject().put("notiMsgId", "NP1").put("category", "G000").put("sendUserId", "bruno").put("notiTitle", "Hall closed Monday")
                .put("notiMessage", "Repairs").put("htmlYn", 0).put("issueDatetime", System.currentTimeMillis()).put("readUsers", new JSONArray())
                .put("deletedUsers", new JSONArray()).put("files", new JSONArray()));
        try {
            // notify is a private StubServer method, called by reflection to push a notice event
            // of type 40 to alice from bruno.
            java.lang.reflect.Method notify = StubServer.class.getDeclaredMethod("notify", Iterable.class, String.class, int.class, String.class, JSONObject.class);
            notify.setAccessible(true);
            notify.invoke(AppDriver.server(), java.util.List.of("alice"), "bruno", 40, "NP1",
                    new JSONObject().put("notiMsgId", "NP1").put("notiTitle", "Hall closed Monday").put("sendUserName", "Bruno"));
            NoticeDetailActivity notice = tap(posted, R.string.notification_channel_id_notice, NoticeDetailActivity.class);
            assertTrue(AppDriver.screenText(notice), AppDriver.screenText(notice).contains("Hall closed Monday"));
        } finally {
            // Removes NP1, the last notice added above.
            notices.remove(notices.length() - 1);
        }

        String feedId = postToAlicesGroup("chen", "Kayaks are in");
        FeedDetailActivity feed = tap(posted, R.string.notification_channel_id_post, FeedDetailActivity.class);
        assertEquals(feedId, feed.getIntent().getStringExtra("tttalk_fragment_feed_id"));
        assertTrue(shown(feed), shown(feed).contains("Kayaks are in"));

        // A poll's notification arrives on the notice channel.
        String pollId = PollTest.postPoll("chen", "Picnic colour", System.currentTimeMillis());
        PollDetailActivity poll = tap(posted, R.string.notification_channel_id_notice, PollDetailActivity.class);
        assertTrue(AppDriver.screenText(poll), AppDriver.screenText(poll).contains("Picnic colour"));
    }

    @Test
    public void aCommentsNotificationShowsThePostWithTheComment() throws Exception {
        // The post comes before the push connection starts, so only the comment produces a
        // notification.
        String feedId = postToAlicesGroup("alice", "Lanterns for the parade");
        ShadowNotificationManager posted = startWithPushes();
        AppDriver.actAs("chen", "/api/feed/comment", new JSONObject().put("feedId", feedId).put("comment", "I have six"));
        FeedDetailActivity feed = tap(posted, R.string.notification_channel_id_comment, FeedDetailActivity.class);
        long end = System.currentTimeMillis() + 15000;
        // The comment may appear after the screen opens, so the text is polled for up to 15
        // seconds.
        while (!AppDriver.screenText(feed).contains("I have six") && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        assertTrue(shown(feed), shown(feed).contains("Lanterns for the parade") && shown(feed).contains("I have six"));
    }

    @Test
    public void withAGroupsPostsTurnedOffAPostThereNotifiesNothingWhileOneToTheUserDoes() throws Exception {
        // feedAlarmYn 0 turns off post notifications from G2 for alice.
        AppDriver.actAs("alice", "/api/option/group", new JSONObject().put("groupId", "G2").put("option", new JSONObject().put("feedAlarmYn", 0)));
        try {
            ShadowNotificationManager posted = startWithPushes();
            postToAlicesGroup("chen", "Stalls go up at nine");
            AppDriver.actAs("chen", "/api/feed/post", new JSONObject().put("message", "Your stall is B4").put("sumupText", "Your stall is B4")
                    .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "alice").put("recipientType", 0))));
            // The one notification posted (tap checks there is one) is the post to alice.
            FeedDetailActivity feed = tap(posted, R.string.notification_channel_id_post, FeedDetailActivity.class);
            assertTrue(shown(feed), shown(feed).contains("Your stall is B4"));
        } finally {
            AppDriver.actAs("alice", "/api/option/group", new JSONObject().put("groupId", "G2").put("option", new JSONObject().put("feedAlarmYn", 1)));
        }
    }

    @Test
    public void withPostsTurnedOffAPostNotifiesNothing() throws Exception {
        // Here feedAlarmYn is sent as the string "0".
        AppDriver.actAs("alice", "/api/option/user", new JSONObject().put("userOption", new JSONObject().put("feedAlarmYn", "0")));
        try {
            ShadowNotificationManager posted = startWithPushes();
            int before = config.AppConfig.AppSettings.getInstance().getAlertBadge();
            postToAlicesGroup("chen", "Ferry times changed");
            long end = System.currentTimeMillis() + 15000;
            // A rise in the badge shows the push arrived even though no system notification should
            // appear.
            while (config.AppConfig.AppSettings.getInstance().getAlertBadge() == before && System.currentTimeMillis() < end) {
                AppDriver.idle();
            }
            AppDriver.idle();
            assertEquals(before + 1, config.AppConfig.AppSettings.getInstance().getAlertBadge());
            assertEquals(0, posted.size());
        } finally {
            // Turns post notifications back on so later tests receive them.
            AppDriver.actAs("alice", "/api/option/user", new JSONObject().put("userOption", new JSONObject().put("feedAlarmYn", "1")));
        }
    }
}
