/*
 * Exercises ContentStore and the TTTalkContent records against the app's real schema. Records are
 * saved through their own insert methods or the store's batch saves, then read back through
 * searches, paged queries, unread counts and mark-read calls. Each test starts with kim01 stored
 * as the signed-in user, and the recipient queries leave that user out. The column helper turns a
 * cursor into the list of one column's values, so results and their order can be compared as plain
 * lists.
 */
package com.lorsatix.mthink.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.settings.SettingsStore2;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.TextChatt;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Feed;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.Notification;
import com.lorsatix.mthink.store.TTTalkContent.Poll;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store as the app uses it, through the content provider and its SQLite schema. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {

    private Context context;
    private ContentStore store;

    /**
     * Runs before each test: it opens an editor, sets the id and commits it, in that order, so
     * kim01 is the stored user throughout.
     */
    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        store = ContentStore.getInstance();
        SettingsStore2 settings = SettingsStore2.getInstance(context);
        SharedPreferences.Editor editor = settings.openEditor();
        settings.setUserId(editor, "kim01");
        settings.commitEditor(editor);
    }

    /**
     * Reads every remaining row, throwing if the column is missing, then closes the cursor, so a
     * cursor passed in cannot be used afterwards.
     */
    private static ArrayList<String> column(Cursor cursor, String name) {
        ArrayList<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    /**
     * Stores one user with a fixed state of 1; the sort key is stored as given.
     */
    private void saveUser(String userId, String name, String dept, String sort) {
        ContactInfo user = new ContactInfo();
        user.userId = userId;
        user.userName = name;
        user.deptName = dept;
        user.userState = 1;
        user.sortKey = sort;
        user.insert(context);
    }

    @Test
    public void usersAndGroupsAreFoundByNameAndAsRecipients() {
        saveUser("kim01", "김민수", "인사팀", "1");
        saveUser("park02", "박지영", "총무팀", "2");
        Group group = new Group();
        group.groupId = "g1";
        group.groupName = "기획모임";
        group.groupType = 1;
        group.insert(context);

        // initial consonants of the first two syllables, then a plain part of a department
        assertEquals(Arrays.asList("kim01"), column(store.searchUsers("ㄱㅁ", false), "user_id"));
        // With the flag set, the department fragment 총무 finds park02, whose department is 총무팀.
        assertEquals(Arrays.asList("park02"), column(store.searchUsers("총무", true), "user_id"));
        // the current user is no recipient; groups come first
        assertEquals(Arrays.asList("g1", "park02"), column(store.queryRecipients("kim01"), "recpt_id"));
        // ㄱ matches the group 기획모임. 김민수 also starts with ㄱ but is the current user, and 박지영 starts
        // with ㅂ, so g1 is the only hit.
        assertEquals(Arrays.asList("g1"), column(store.searchRecipients("kim01", "ㄱ"), "recpt_id"));
    }

    @Test
    public void aMemberWithoutDepartmentLoadsAsARecipientUnderOwnName() {
        saveUser("lee03", "이수진", "", "3");
        Cursor cursor = store.queryRecipients("kim01");
        assertTrue(cursor.moveToFirst());
        // Maps the first row into a FeedRecipient; with an empty department, the name still comes
        // back as the user's own.
        FeedRecipient recipient = TTTalkContent.fromCursor(cursor, FeedRecipient.class);
        cursor.close();
        assertEquals("이수진", recipient.recipientName);
    }

    @Test
    public void feedWithCommentsIsSavedReadBackAndMarkedRead() {
        Feed feed = new Feed();
        feed.feedId = "f1";
        feed.senderId = "park02";
        feed.sumupText = "회의 일정";
        feed.read = false; // as the feed list marks a feed that the user has not read
        feed.createDate = System.currentTimeMillis();
        // Saved as a one-element batch, because saveFeeds takes an ArrayList.
        store.saveFeeds(new ArrayList<Feed>(Arrays.asList(feed)));
        FeedComment comment = new FeedComment();
        comment.feedId = "f1";
        comment.commentId = "c1";
        comment.senderId = "kim01";
        comment.comment = "확인";
        store.saveFeedComments(new ArrayList<FeedComment>(Arrays.asList(comment)));
        // saved again under the same id, the comment is replaced, not added
        comment.comment = "확인했습니다";
        store.saveFeedComments(new ArrayList<FeedComment>(Arrays.asList(comment)));

        assertEquals("회의 일정", store.getFeed(0, "f1").sumupText);
        ArrayList<FeedComment> comments = store.getFeedComments("f1");
        // A single comment holding the second text confirms the replacement.
        assertEquals(1, comments.size());
        assertEquals("확인했습니다", comments.get(0).comment);
        // The count is 1 because this feed's read flag is false; markAllFeedRead then brings it to
        // 0.
        assertEquals(1, store.getUnreadFeedCount());
        store.markAllFeedRead();
        assertEquals(0, store.getUnreadFeedCount());
    }

    @Test
    public void chatMessagesArePagedAndCountedUnread() {
        ChatRoom room = new ChatRoom();
        room.topic = "chat/r1";
        room.roomType = 20;
        // The room is saved under the same topic that the 202 messages use.
        store.saveGroups(new ArrayList<ChatRoom>(Arrays.asList(room)));
        // 202 messages is two more than page 1 returns, so a second, partial page exists.
        for (int i = 0; i < 202; i++) {
            TextChatt message = new TextChatt();
            message.topic = "chat/r1";
            message.msgId = "m" + i;
            message.senderId = "park02";
            message.msgType = 1;
            message.contentType = 1;
            // Rising times make m201 the newest message and m0 the oldest.
            message.msgTime = 1000 + i;
            message.msgRead = i == 0;
            message.setContentText("text " + i);
            message.insert(context);
        }

        int total = store.countMessages("chat/r1");
        assertEquals(202, total);
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        // Page 1 returns the newest 200, m2 to m201, with m2 at the front. Page 2 returns the
        // remaining 2, after which the list starts at m0.
        assertEquals(200, store.loadMessagePage(messages, "chat/r1", 1, total));
        assertEquals("m2", messages.get(0).msgId);
        assertEquals(2, store.loadMessagePage(messages, "chat/r1", 2, total));
        assertEquals("m0", messages.get(0).msgId);
        // Only m0 was saved as read, so 201 of the 202 messages count as unread for the topic.
        assertEquals(Integer.valueOf(201), store.getUnreadCounts().get("chat/r1"));
    }

    @Test
    public void notificationIsFoundByPushIdAndMarkedRead() {
        // a poll alert as the push manager receives it
        Notification notification = new Notification().parse(store, "kim01",
                "{\"id\":\"p1\",\"type\":80,\"contents\":{\"pollId\":\"v1\",\"pollTitle\":\"점심\",\"userId\":\"park02\"}}", 5000L);
        // Parsed for kim01 from the pushed JSON, with 5000 as its timestamp. As the asserts check,
        // idKey is taken from the poll id v1.
        notification.insert(context);

        // Found by the JSON's id p1, not by the poll id.
        Notification found = store.getNotificationByPushId("p1");
        assertEquals("v1", found.idKey);
        assertEquals(5000L, found.timestamp);
        // markRead returns 1 for the single stored alert.
        assertEquals(1, found.markRead(context));
        // Called with null, it returns the one stored alert, now with its read flag set.
        ArrayList<Notification> all = store.getNotifications(null);
        assertEquals(1, all.size());
        assertTrue(all.get(0).read);
        // restored from the stored alert, the poll keeps its sender
        assertEquals("park02", ((Poll) all.get(0).content).senderId);
    }
}
