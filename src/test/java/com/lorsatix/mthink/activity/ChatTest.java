/*
 * Robolectric tests drive the app as alice, and later as bruno or chen, through AppDriver, while a
 * Paho client on the stub server's MQTT broker plays the other side. That client publishes chat
 * JSON built by message() and collects everything it receives. connectBruno runs before each test
 * and subscribes the client to two user topics and every chat/ topic, feeding each arrival into
 * the brunoGot queue. brunoGets drains that queue while idling the app, so app work and broker
 * traffic advance together. The UI helpers find fragments, rows and popup options by what they
 * show. waitFor polls up to 15 seconds, and the assertion after it checks the same condition again
 * so a timeout fails with the screen's state.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ActionChatt;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;
import com.lorsatix.mthink.ui.view.slidingtab.SlidingTabLayout;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.settings.Prefs;
import stubserver.StubServer;
import testutil.AppDriver;

/**
 * Chat between the app's user (alice) and bruno, who acts over the stub server's broker with a
 * Paho client of his own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Replaced before each test; the random client id gives every test its own broker session, and
     * MemoryPersistence keeps nothing on disk.
     */
    private MqttClient bruno;
    /**
     * Each entry is {topic, payload text}, added from Paho's callback threads and taken by
     * brunoGets; JUnit makes a new instance per test method, so the queue starts empty in every
     * test.
     */
    private final LinkedBlockingQueue<String[]> brunoGot = new LinkedBlockingQueue<>();

    @Before
    public void connectBruno() throws Exception {
        // The broker address comes from the shared stub server that AppDriver runs, the same one
        // the app connects to.
        bruno = new MqttClient(AppDriver.server().getMqttUrl(), "bruno-test-" + UUID.randomUUID(), new MemoryPersistence());
        bruno.connect(new MqttConnectOptions());
        // QoS 1 on all three filters; chat/# matches every room topic, so the text and receipts
        // the app publishes arrive here, and so do the messages bruno publishes himself.
        bruno.subscribe(new String[]{"bruno", "chen", "chat/#"}, new int[]{1, 1, 1},
                new org.eclipse.paho.client.mqttv3.IMqttMessageListener[]{this::got, this::got, this::got});
    }

    /**
     * Listener for all three subscriptions; it only queues, so no assertion runs on Paho's thread.
     */
    private void got(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
        brunoGot.add(new String[]{topic, new String(message.getPayload())});
    }

    @After
    public void disconnectBruno() throws Exception {
        // Ends the session after each test so the next test's client subscribes afresh.
        bruno.disconnect();
    }

    /** The next payload on a topic that starts with the prefix, whose JSON has the key; "msgType" asks for a read receipt. */
    private JSONObject brunoGets(String prefix, String key) throws Exception {
        // Gives up after 15 seconds of wall time, however many entries were polled in between.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each poll lets the app run its queued work, including publishing what
            // a test just triggered.
            AppDriver.idle();
            // Entries taken here that do not match are dropped, not put back, so a later call
            // cannot find them and the order of brunoGets calls must follow the order of arrival.
            String[] got = brunoGot.poll(100, TimeUnit.MILLISECONDS);
            // The last clause sorts receipts: asking for "msgType" only accepts payloads whose
            // msgType is 2; asking for any other key only accepts payloads whose msgType is not 2.
            // For example, a receipt built by message() with msgType 2 has a "content" key holding
            // "", yet brunoGets(topic, "content") passes it over.
            if (got != null && got[0].startsWith(prefix) && new JSONObject(got[1]).has(key)
                    && key.equals("msgType") == (new JSONObject(got[1]).optInt("msgType") == 2)) {
                return new JSONObject(got[1]);
            }
        }
        throw new AssertionError("bruno got nothing on " + prefix + " with " + key);
    }

    private void brunoSends(String topic, String json) throws Exception {
        // QoS 1, not retained, so an app that subscribes later never gets this message from the
        // broker as a retained one.
        bruno.publish(topic, json.getBytes("UTF-8"), 1, false);
    }

    /**
     * Every call makes a new msgId and stamps the current time; roomType and members are fixed
     * here, and tests that need other values parse the result and put over them.
     */
    private static String message(String topic, String senderId, int msgType, int contentType, String content) throws Exception {
        return new JSONObject().put("topic", topic).put("msgId", UUID.randomUUID().toString()).put("senderId", senderId)
                .put("msgType", msgType).put("contentType", contentType).put("content", content)
                .put("msgTime", System.currentTimeMillis()).put("roomType", 20).put("members", "alice").toString();
    }

    private static ChatListFragment openChatTab(TTTalkMainActivity main) {
        // Prefs maps the chat tab's logical index 1 to its place in the tab strip; idling
        // afterwards lets the fragment attach before the search below.
        main.selectTab(Prefs.getInstance().getPosition(1));
        AppDriver.idle();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment) {
                return (ChatListFragment) f;
            }
        }
        throw new AssertionError("no chat tab");
    }

    /** The rows of the room list, one a line. */
    private static String roomRows(ChatListFragment chats) {
        // Only laid-out children are read, so rows scrolled out of view never appear; each line is
        // the row's first text, ": ", then its second text.
        ListView list = chats.getView().findViewById(R.id.list_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** Taps the first shown row whose second line starts with the text. */
    private static void clickRow(ListView list, String text) {
        int row = 0;
        // There is no upper bound on the scan; it stops at the first laid-out row whose second
        // line starts with the text.
        while (!((TextView) list.getChildAt(row).findViewById(android.R.id.text2)).getText().toString().startsWith(text)) {
            row++;
        }
        // Child indexes count from the first visible row, so the adapter position is that row's
        // position plus the child index.
        list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0);
    }

    /** Picks the option with the label from the popup shown last. */
    private static void pickOption(Activity activity, int label) {
        // Takes the popup Robolectric recorded last, so it must be called straight after the tap
        // that opened it.
        android.view.ViewGroup popup = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < popup.getChildCount(); i++) {
            // Every child whose text equals the label is clicked, not just the first one.
            if (((TextView) popup.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                popup.getChildAt(i).performClick();
            }
        }
        AppDriver.idle();
    }

    /** The room's invite option: the member picker it opens. */
    private static MemberPickerFragment openInvitePicker(ChattActivity room) {
        // The title's right button opens the room's option popup; picking invite is what adds the
        // MemberPickerFragment.
        room.findViewById(R.id.title_right_button).performClick();
        pickOption(room, R.string.action_invite);
        for (androidx.fragment.app.Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof MemberPickerFragment) {
                return (MemberPickerFragment) f;
            }
        }
        throw new AssertionError("no member picker");
    }

    /** Taps the picker's row of the member whose shown name starts with the name. */
    private static void tapMember(MemberPickerFragment picker, String name) {
        ListView list = picker.getView().findViewById(R.id.list_member);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.user_name_text);
            // Rows without the name view are passed over instead of failing on a null.
            if (shown != null && shown.getText().toString().startsWith(name)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row of " + name);
    }

    /** The room list's line that holds the text. */
    private static String rowWith(ChatListFragment chats, String text) {
        for (String row : roomRows(chats).split("\n")) {
            if (row.contains(text)) {
                return row;
            }
        }
        // An empty string lets callers chain startsWith in waitFor without a null check; it just
        // stays false until the row shows up.
        return "";
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before idling, so a condition that already holds returns at
        // once; on timeout it returns quietly and leaves the failure to the caller's assertion.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
    }

    @Test
    public void aTextInANewRoomReachesTheOtherMemberUnreadAndIsReadWhenOpened() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChatListFragment chats = openChatTab(main);
        // A fresh topic per test keeps rooms made by other tests out of the shared store and
        // broker.
        String topic = "chat/" + UUID.randomUUID();
        String sent = message(topic, "bruno", 1, 1, "Hello Alice");
        brunoSends(topic, sent);
        String msgId = new JSONObject(sent).getString("msgId");
        // The "(1)" in the expected row is the unread count, so this waits until the room is
        // listed and the message counted as unread.
        waitFor(() -> roomRows(chats).contains("Bruno (Bruno Silva) (1): Hello Alice"));

        ChatMessage stored = ContentStore.getInstance().getMessage(topic, msgId);
        assertNotNull("not stored", stored);
        assertFalse(stored.msgRead);
        assertTrue(roomRows(chats), roomRows(chats).contains("Bruno (Bruno Silva) (1): Hello Alice"));

        ListView rooms = chats.getView().findViewById(R.id.list_view);
        // The new room is the only row here, so child 0 and position 0 both refer to it.
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        ChattActivity room = AppDriver.next(ChattActivity.class);
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains("Hello Alice"));
        // Opening the room must publish a receipt from alice on the room topic; brunoGets accepts
        // only msgType 2 for this key.
        JSONObject receipt = brunoGets(topic, "msgType");
        assertEquals(2, receipt.getInt("msgType"));
        assertEquals("alice", receipt.getString("senderId"));
        // getOrDefault turns a room missing from the map into 0, so both a cleared entry and a
        // removed one pass.
        assertEquals(0, (int) ContentStore.getInstance().getUnreadCounts().getOrDefault(topic, 0));
    }

    @Test
    public void aMessageToARoomNotOnScreenRaisesTheChatBadgeAndPostsANotificationThatOpensTheRoom() throws Exception {
        // Unlike start, this launch also makes the app post notifications for incoming chat.
        TTTalkMainActivity main = AppDriver.startWithPushes("alice");
        // The badge belongs to the tab view at the chat tab's place in the strip, the same index
        // openChatTab selects.
        TextView badge = ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabView(Prefs.getInstance().getPosition(1)).findViewById(R.id.tab_badge_text);
        String topic = "chat/" + UUID.randomUUID();
        // A group room, so that no later test finds it as alice's direct room with chen.
        brunoSends(topic, new JSONObject(message(topic, "chen", 1, 1, "Choir at six")).put("roomType", 30).toString());
        waitFor(() -> badge.isShown() && "1".contentEquals(badge.getText()));
        assertTrue("no chat badge", badge.isShown() && "1".contentEquals(badge.getText()));
        org.robolectric.shadows.ShadowNotificationManager posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The shadow manager records posts, so this sees the notification without a real status
        // bar.
        waitFor(() -> posted.size() > 0);
        // The new room's first message, which comes with its history, notifies as a live one does.
        assertEquals("Choir at six", posted.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // cancelAll above emptied the shadow list, so from here on a size above zero means a
        // second notification was posted.
        brunoSends(topic, message(topic, "chen", 1, 1, "Bring the scores"));
        waitFor(() -> posted.size() > 0 && "2".contentEquals(badge.getText()));
        Notification notification = posted.getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_channel_id_chat), notification.getChannelId());
        assertEquals("2", badge.getText().toString());
        // Firing the content intent stands in for the user tapping the notification.
        notification.contentIntent.send();
        AppDriver.idle();
        // The notification leads to NotificationActivity first, which in turn starts the room;
        // both are taken off the started-activity queue in that order.
        AppDriver.next(NotificationActivity.class);
        ChattActivity room = AppDriver.next(ChattActivity.class);
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains("Bring the scores"));
    }

    @Test
    public void aChatStartedByPickingAUserIsSentAndItsReadersShown() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChatListFragment chats = openChatTab(main);
        // The chat list's right title button brings up the user picker as a fragment of the main
        // activity.
        chats.getView().findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        UserPickerFragment picker = null;
        // Keeps the last UserPickerFragment found, so one left over from earlier would be replaced
        // by a newer one.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserPickerFragment) {
                picker = (UserPickerFragment) f;
            }
        }
        assertNotNull("no user picker", picker);
        ListView users = picker.getView().findViewById(R.id.list_view);
        for (int i = 0; i < users.getCount(); i++) {
            // Walks the whole adapter, not only laid-out rows, checking chen and unchecking every
            // other contact.
            users.setItemChecked(i, "chen".equals(((com.lorsatix.mthink.store.TTTalkContent.ContactInfo) users.getItemAtPosition(i)).userId));
        }
        // Confirming the pick creates the room and starts ChattActivity, which AppDriver.next then
        // takes.
        picker.getView().findViewById(R.id.title_right_button).performClick();
        ChattActivity room = AppDriver.next(ChattActivity.class);
        ((EditText) room.findViewById(R.id.edit_message)).setText("Lunch at noon?");
        room.findViewById(R.id.btn_send).performClick();

        // The text goes first to the room topic; prefix "chat/" matches it before its id is known.
        JSONObject text = brunoGets("chat/", "content");
        assertEquals("Lunch at noon?", text.getString("content"));
        // The invite to chen goes on his own topic and names the room by id; the room's topic is
        // "chat/" plus that id.
        JSONObject invite = brunoGets("chen", "chattRoomId");
        assertEquals(text.getString("topic"), "chat/" + invite.getString("chattRoomId"));
        // Two spaces and a 1 after the text are the count of members yet to read it; the wait ends
        // once the room shows that count.
        waitFor(() -> AppDriver.screenText(room).contains("Lunch at noon?  1"));
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains("Lunch at noon?  1"));

        // chen reads it: the count goes and he is listed as a reader.
        brunoSends(text.getString("topic"), new JSONObject(message(text.getString("topic"), "chen", 2, 1, ""))
                .put("msgTime", text.getLong("msgTime")).toString());
        waitFor(() -> !AppDriver.screenText(room).contains("Lunch at noon?  1"));
        // With the count gone, the text is followed directly by a line break in the screen text.
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains("Lunch at noon?\n"));
        ListView list = room.findViewById(R.id.list_view);
        // The listener is called directly because Robolectric clicks do not fire long clicks; the
        // readers list opens as MemberPopActivity.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        MemberPopActivity readers = AppDriver.next(MemberPopActivity.class);
        AppDriver.idle();
        assertTrue(AppDriver.screenText(readers), AppDriver.screenText(readers).contains("Chen"));
    }

    @Test
    public void aPhotoIsUploadedAndArrivesWithItsUrl() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChattActivity.launchWithUser(main, "bruno");
        ChattActivity room = AppDriver.next(ChattActivity.class);
        File photo = File.createTempFile("photo", ".png");
        // Seven bytes are written, the same length the download below must return.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The result is delivered straight to the activity, as if the image picker had returned
        // this file's URI.
        room.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        JSONObject sent = brunoGets("chat/", "content");
        assertEquals(2, sent.getInt("contentType"));
        // The message content is itself JSON, and its remote_path_url is a path relative to the
        // stub server's base URL.
        String url = new JSONObject(sent.getString("content")).getString("remote_path_url");
        try (InputStream in = new URL(AppDriver.server().getBaseUrl() + url).openStream()) {
            assertEquals(7, in.readAllBytes().length);
        }
        // The sent message must be stored as an ActionChatt carrying the same URL the server
        // serves.
        ActionChatt stored = (ActionChatt) ContentStore.getInstance().getMessage(sent.getString("topic"), sent.getString("msgId"));
        assertEquals(url, stored.remoteUrl);
        assertEquals(4, stored.msgState);
    }

    @Test
    public void aLongTextOpensInFull() throws Exception {
        String full = "The whole text of a long message, with every line of it. " + "More. ".repeat(200);
        // The stub server keeps its upload directory in a private field; reflection places the
        // file where the server serves it under /files/.
        java.lang.reflect.Field dir = StubServer.class.getDeclaredField("uploadDir");
        dir.setAccessible(true);
        File file = new File((File) dir.get(AppDriver.server()), "long-" + UUID.randomUUID() + ".txt");
        Files.write(file.toPath(), full.getBytes("UTF-8"));
        TTTalkMainActivity main = AppDriver.start("alice");
        String topic = "chat/" + UUID.randomUUID();
        // Only the preview text travels in the message; the full text is fetched from
        // remote_path_url when the row is tapped.
        String content = new JSONObject().put("remote_path_url", "/files/" + file.getName()).put("file_name", file.getName())
                .put("file_size", file.length()).put("preview_text", "The whole text of a long message").toString();
        String sent = message(topic, "bruno", 1, 4, content);
        brunoSends(topic, sent);
        String msgId = new JSONObject(sent).getString("msgId");
        // Opening the room before the message is stored would show an empty list.
        waitFor(() -> ContentStore.getInstance().getMessage(topic, msgId) != null);

        ChattActivity.launchByRoom(main, topic);
        ChattActivity room = AppDriver.next(ChattActivity.class);
        ListView list = room.findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // "More. More." occurs only in the full text, never in the preview, so this waits for the
        // download to be shown.
        waitFor(() -> AppDriver.screenText(room).contains("More. More."));
        // trim() drops the trailing space left by the last "More. ".
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains(full.trim()));
    }

    @Test
    public void aLongTypedTextGoesAsAFileShownByItsPreviewAndOpensInFull() throws Exception {
        // At 22 plus 150 times 17 characters, 2572 in all, this is long enough to be sent as a
        // file and not as a plain text.
        String full = "Start of a long text. " + "Line after line. ".repeat(150);
        TTTalkMainActivity main = AppDriver.start("alice");
        ChattActivity.launchWithUser(main, "bruno");
        ChattActivity room = AppDriver.next(ChattActivity.class);
        ((EditText) room.findViewById(R.id.edit_message)).setText(full);
        room.findViewById(R.id.btn_send).performClick();
        ((EditText) room.findViewById(R.id.edit_message)).setText("See the notes above");
        room.findViewById(R.id.btn_send).performClick();
        JSONObject first = brunoGets("chat/", "content");
        // The file and the short text may arrive in either order; if the first is not contentType
        // 4, the next non-receipt on a chat/ topic is the file.
        JSONObject file = first.getInt("contentType") == 4 ? first : brunoGets("chat/", "content");
        TextMessage mine = (TextMessage) ContentStore.getInstance().getMessage(file.getString("topic"), file.getString("msgId"));
        // Once uploaded, the local copy of the sent text is expected to be deleted, so the wait
        // ends when its path no longer exists.
        waitFor(() -> !new File(mine.localPath).exists());
        assertFalse("the sent text's file stays", new File(mine.localPath).exists());

        // Starting as bruno replaces alice's session; the room then shows both messages from the
        // other side.
        ChatListFragment chats = openChatTab(AppDriver.start("bruno"));
        waitFor(() -> roomRows(chats).contains("See the notes above"));
        clickRow(chats.getView().findViewById(R.id.list_view), "See the notes above");
        ChattActivity brunos = AppDriver.next(ChattActivity.class);
        String shown = AppDriver.screenText(brunos);
        // Together with the next assertion this pins the preview to the first 1000 characters:
        // character 1001 of the full text must not be shown.
        assertTrue(shown, shown.contains("See the notes above") && shown.contains(full.substring(0, 1000)));
        assertFalse(shown, shown.contains(full.substring(0, 1001)));
        // The long message's row starts with its preview, and tapping it loads the full text from
        // the server.
        clickRow(brunos.findViewById(R.id.list_view), "Start of a long text.");
        waitFor(() -> AppDriver.screenText(brunos).contains(full.trim()));
        assertTrue(AppDriver.screenText(brunos), AppDriver.screenText(brunos).contains(full.trim()));
    }

    @Test
    public void aRoomDeletedInTheChatTabIsLeftSoARefreshLeavesItGoneAndTheOtherSeesItLeft() throws Exception {
        String topic = "chat/" + UUID.randomUUID();
        // Sent before the app starts, so the room reaches bruno's app only once it connects.
        brunoSends(topic, message(topic, "bruno", 1, 1, "Shall we close this?"));
        TTTalkMainActivity main = AppDriver.start("bruno");
        ChatListFragment chats = openChatTab(main);
        waitFor(() -> roomRows(chats).contains("Shall we close this?"));
        main.findViewById(R.id.title_more_button).performClick();
        // After the delete option, tapping a row deletes that room rather than opening it.
        pickOption(main, R.string.action_chat_room_delete);
        clickRow(chats.getView().findViewById(R.id.list_view), "Shall we close this?");
        AppDriver.idle();
        main.findViewById(R.id.title_more_button).performClick();
        // The refresh reloads the list from the server, so the room stays gone only if the server
        // also saw bruno leave.
        pickOption(main, R.string.action_chat_room_refresh);
        assertFalse(roomRows(chats), roomRows(chats).contains("Shall we close this?"));

        ChatListFragment alices = openChatTab(AppDriver.start("alice"));
        // alice's row for the room must carry the " - Left" mark after bruno's leave.
        waitFor(() -> rowWith(alices, "Shall we close this?").startsWith("Bruno (Bruno Silva) - Left"));
        assertTrue(roomRows(alices), rowWith(alices, "Shall we close this?").startsWith("Bruno (Bruno Silva) - Left"));
    }

    @Test
    public void aRoomLeftWhileTheOtherIsOnlineTurnsLeftInTheirListAtOnce() throws Exception {
        String topic = "chat/" + UUID.randomUUID();
        brunoSends(topic, message(topic, "bruno", 1, 1, "I am off now"));
        ChatListFragment chats = openChatTab(AppDriver.start("alice"));
        waitFor(() -> roomRows(chats).contains("I am off now"));
        assertFalse(roomRows(chats), rowWith(chats, "I am off now").contains(" - Left"));
        // bruno leaves through the server API directly while alice's app stays open; no refresh is
        // done before the wait.
        AppDriver.actAs("bruno", "/api/chat/leave", new JSONObject().put("topic", topic));
        waitFor(() -> rowWith(chats, "I am off now").startsWith("Bruno (Bruno Silva) - Left"));
        assertTrue(roomRows(chats), rowWith(chats, "I am off now").startsWith("Bruno (Bruno Silva) - Left"));
    }

    @Test
    public void aMemberInvitedIntoARoomSeesItAndTheirReplyReachesBoth() throws Exception {
        String topic = "chat/" + UUID.randomUUID();
        brunoSends(topic, message(topic, "bruno", 1, 1, "Who else can help?"));
        ChatListFragment chats = openChatTab(AppDriver.start("alice"));
        waitFor(() -> roomRows(chats).contains("Who else can help?"));
        clickRow(chats.getView().findViewById(R.id.list_view), "Who else can help?");
        ChattActivity room = AppDriver.next(ChattActivity.class);
        MemberPickerFragment picker = openInvitePicker(room);
        // The picker lists users who are not yet in the room; Chen is tapped by shown name.
        tapMember(picker, "Chen");
        picker.getView().findViewById(R.id.title_right_button).performClick();
        // Confirming publishes the invite on chen's topic, naming this very room.
        assertEquals(topic, "chat/" + brunoGets("chen", "chattRoomId").getString("chattRoomId"));
        TextView title = room.findViewById(R.id.title_title_text);
        // The room title lists its members, so it changes once the server has added Chen.
        waitFor(() -> title.getText().toString().contains("Chen"));
        assertTrue(title.getText().toString(), title.getText().toString().contains("Bruno") && title.getText().toString().contains("Chen"));

        ChatListFragment chens = openChatTab(AppDriver.start("chen"));
        waitFor(() -> roomRows(chens).contains("Who else can help?"));
        clickRow(chens.getView().findViewById(R.id.list_view), "Who else can help?");
        ChattActivity chensRoom = AppDriver.next(ChattActivity.class);
        // Earlier traffic on this topic would otherwise still be queued; clearing it leaves only
        // what arrives after the send.
        brunoGot.clear();
        ((EditText) chensRoom.findViewById(R.id.edit_message)).setText("Count me in");
        chensRoom.findViewById(R.id.btn_send).performClick();
        // The reply must go out on the same room topic the other members use.
        assertEquals("Count me in", brunoGets(topic, "content").getString("content"));
        ChatListFragment alices = openChatTab(AppDriver.start("alice"));
        waitFor(() -> roomRows(alices).contains("Count me in"));
        assertTrue(roomRows(alices), roomRows(alices).contains("Count me in"));
    }

    @Test
    public void theInvitePickerRefusesAMemberWithChattingOff() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChattActivity.launchWithUser(main, "bruno");
        MemberPickerFragment picker = openInvitePicker(AppDriver.next(ChattActivity.class));
        // The picker's title shows the invite wording, which tells this picker apart from others.
        assertEquals(main.getString(R.string.chatt_zone_invite), ((TextView) picker.getView().findViewById(R.id.title_title_text)).getText().toString());
        tapMember(picker, "Dana");
        // Tapping Dana shows the not-allowed message instead of picking her.
        assertTrue(AppDriver.screenText(picker.getActivity()), AppDriver.screenText(picker.getActivity()).contains(main.getString(R.string.state_chatt_not_allow)));
        // With no one picked, the confirm button stays disabled.
        assertFalse(picker.getView().findViewById(R.id.title_right_button).isEnabled());
    }

    @Test
    public void aMessageArrivingWhileTheRoomIsPausedStaysUnreadUntilTheRoomShowsAgain() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        String topic = "chat/" + UUID.randomUUID();
        String first = message(topic, "bruno", 1, 1, "Are you there?");
        String firstId = new JSONObject(first).getString("msgId");
        brunoSends(topic, first);
        waitFor(() -> ContentStore.getInstance().getMessage(topic, firstId) != null);
        ChattActivity.launchByRoom(main, topic);
        // Built from the started intent instead of taken by AppDriver.next, so the test holds the
        // controller and can pause and resume the room.
        ActivityController<ChattActivity> room = Robolectric.buildActivity(ChattActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Waiting for the first message's receipt makes sure the room is fully open before it is
        // paused.
        brunoGets(topic, "msgType");
        room.pause();
        String later = message(topic, "bruno", 1, 1, "Call me back");
        String msgId = new JSONObject(later).getString("msgId");
        brunoSends(topic, later);
        waitFor(() -> ContentStore.getInstance().getMessage(topic, msgId) != null);
        AppDriver.idle();
        // A paused room must not mark new messages read, even though they are stored.
        assertFalse("read while away", ContentStore.getInstance().getMessage(topic, msgId).msgRead);
        room.resume();
        AppDriver.idle();
        // Resuming the room marks what arrived while it was paused as read.
        assertTrue(ContentStore.getInstance().getMessage(topic, msgId).msgRead);
    }

    @Test
    public void aMemberPickedAndTakenOffTheStripAgainLeavesNothingToInvite() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChattActivity.launchWithUser(main, "bruno");
        MemberPickerFragment picker = openInvitePicker(AppDriver.next(ChattActivity.class));
        tapMember(picker, "Chen");
        AppDriver.idle();
        // The strip above the list holds one entry per picked member; Chen's is child 0.
        RecyclerView strip = picker.getView().findViewById(R.id.recycler_header);
        // Tapping a strip entry takes that member off the pick again.
        strip.getChildAt(0).performClick();
        AppDriver.idle();
        assertFalse(picker.getView().findViewById(R.id.title_right_button).isEnabled());
    }
}
