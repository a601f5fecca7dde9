/*
 * Runs one chat room: it finds or creates the room from the launch intent, lists its stored
 * messages, and sends new text and attachments. Each outgoing message is inserted into the store
 * and added to the on-screen list before it is published or uploaded, so it appears at once.
 * Incoming push events for this room reload the list through loadMessages. loadMessages calls
 * markRead, which acts only between onResume and onPause. OnePaneManager pages hold overlay
 * screens (full text, member picker) that the back button removes before it closes the activity.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ActionChatt;
import com.lorsatix.mthink.store.TTTalkContent.AttachmentContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.TextChatt;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.IntLongListener;
import com.lorsatix.mthink.store.TTTalkContent.PhotoChatt;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import api.RequestCallback;
import api.UrlBuilder;
import app.chat.ChatFileDownloader;
import app.chat.ChatFileUploader;
import app.response.ErrorResponse;
import config.AppConfig;
import dialog.DialogHelper;
import logging.Logger;
import picker.OptionPicker;
import push.PushManager;

/**
 * A chat room: its messages from the store, new ones sent over MQTT through PushManager and
 * received through its MessageListener. A room that does not exist yet is made on the first start.
 */
public class ChattActivity extends TTTalkActivity
{
    /**
     * The launch intent carries exactly one of these three extras: a topic, user ids or a group
     * id. findOrMakeRoom checks them in the order topic, group, users.
     */
    private static final String EXTRA_TOPIC = "tttalk_fragment_chat_topic";
    private static final String EXTRA_USERS = "tttalk_fragment_chat_users";
    private static final String EXTRA_GROUP = "tttalk_fragment_group_id";
    /** A typed text longer than this goes out as a text file, with this many first characters as its preview. */
    private static final int LONG_TEXT_LENGTH = 1000;

    private final ContentStore store = ContentStore.getInstance();
    /**
     * The list the adapter shows. Messages sent here are appended to it, and loadMessages refills
     * it in sorted order.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    private PaneManager pages = null;
    private ChatRoom room = null;
    private String userId = null;
    private ArrayAdapter<ChatMessage> adapter = null;
    private EditText messageEdit = null;
    /**
     * True only between onResume and onPause. markRead checks it so that messages are not marked
     * read while the screen is hidden.
     */
    private boolean resumed = false;

    /**
     * The other topic-based start methods all lead here. startFromSearch ignores its search word
     * and row id.
     */
    public static void launchByRoom(Activity activity, String topic)
    {
        open(activity, new Intent(activity, ChattActivity.class).putExtra(EXTRA_TOPIC, topic));
    }

    public static void launchByTopic(Activity activity, String topic)
    {
        launchByRoom(activity, topic);
    }

    /** From a notification, while a chat room is already open: that screen shows this room. */
    public static void startExisting(Activity activity, String topic)
    {
        open(activity, new Intent(activity, ChattActivity.class).putExtra(EXTRA_TOPIC, topic).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void startNew(Activity activity, String topic)
    {
        launchByRoom(activity, topic);
    }

    public static void startFromSearch(Activity activity, String topic, String searchWord, long rowId)
    {
        launchByRoom(activity, topic);
    }

    public static void launchWithUser(Activity activity, String userId)
    {
        launchWithUsers(activity, new String[]{userId});
    }

    /** The one-to-one room with this user, opened or made. */
    public static void start(Activity activity, String userId)
    {
        // If a one-to-one room with this user is already stored, it opens by topic. Otherwise
        // findOrMakeRoom creates it from the user id.
        ChatRoom room = ContentStore.getInstance().getDirectRoom(userId);
        if (room != null) {
            launchByRoom(activity, room.topic);
        } else {
            launchWithUser(activity, userId);
        }
    }

    public static void launchWithUsers(Activity activity, String[] userIds)
    {
        open(activity, new Intent(activity, ChattActivity.class).putExtra(EXTRA_USERS, userIds));
    }

    /** The chat room of a group. */
    public static void startChat(Activity activity, String groupId)
    {
        open(activity, new Intent(activity, ChattActivity.class).putExtra(EXTRA_GROUP, groupId));
    }

    /**
     * Every launch slides the new screen in from the right; onBackPressed plays the reverse when
     * it finishes.
     */
    private static void open(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    protected int getLayoutId()
    {
        // pages is created here; onCreate calls pages.bindViews right after super.onCreate, so
        // pages must exist by then.
        pages = new OnePaneManager(this);
        return R.layout.chatt_activity;
    }

    @Override
    public int getInvalidId()
    {
        return 20;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pages.bindViews();
        userId = AppConfig.UserSession.getUserId();
        // Needs userId set first, and always returns a room. A room not in the store is inserted
        // and subscribed on the spot.
        room = findOrMakeRoom(getIntent());
        ((TextView) findViewById(R.id.title_title_text)).setText(room.getDisplayName(this));
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.title_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachPicker(v);
            }
        });
        messageEdit = (EditText) findViewById(R.id.edit_message);
        ((Button) findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(messageEdit.getText().toString());
            }
        });
        adapter = new ArrayAdapter<ChatMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatMessage message = getItem(position);
                // If the sender is not in the store, the row shows the raw sender id instead of a
                // name.
                ContactInfo sender = store.getUser(message.senderId);
                ((TextView) row.findViewById(android.R.id.text1)).setText(sender != null ? sender.userName : message.senderId);
                String text = message.getDisplayText();
                // On the user's own messages, the number of members who have not read it yet.
                int unread = userId.equals(message.senderId) ? Math.max(0, otherMemberCount() - message.count) : 0;
                ((TextView) row.findViewById(android.R.id.text2)).setText(unread > 0 ? text + "  " + unread : text);
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = messages.get(position);
                // A text message with a preview opens in full. Any other text message is
                // downloaded, and other message types ignore taps.
                if (message instanceof TextMessage && ((TextMessage) message).hasPreview()) {
                    showFullText(message);
                } else if (message instanceof TextMessage) {
                    try {
                        ChatFileDownloader.getInstance().download((TextMessage) message);
                    } catch (ChatFileDownloader.ReceiverNotRegisteredException e) {
                        Logger.error("ChattActivity", "download - Exception=" + e.getMessage(), e);
                    }
                }
            }
        });
        // Who read one of the user's own messages.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for other members' messages leaves the long press unconsumed.
                if (!userId.equals(messages.get(position).senderId)) {
                    return false;
                }
                MemberPopActivity.startForReads(ChattActivity.this, messages.get(position), 0);
                return true;
            }
        });
        // Registered here and unregistered in onDestroy, together with the push listener below.
        ChatFileDownloader.getInstance().registerDownloadReceiver(this);
        PushManager.getInstance(this).addMessageListener(messageListener);
        loadMessages();
    }

    /** While the room is on screen, its messages post no notification. */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Session is told which topic is on screen. onPause clears it with null.
        Session.getInstance(this).track(room.topic);
        resumed = true;
        // Marks whatever arrived while the screen was paused, now that resumed is true.
        markRead();
    }

    @Override
    protected void onPause()
    {
        resumed = false;
        Session.getInstance(this).track(null);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Removes exactly what onCreate registered, so no events reach a destroyed activity.
        PushManager.getInstance(this).removeMessageListener(messageListener);
        ChatFileDownloader.getInstance().unregisterDownloadReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // An overlay page (full text or member picker) is removed first. Only when none is left
        // does the activity close with the reverse slide.
        if (pages.size() > 0) {
            pages.popDefault();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /** A long text opens in full over the room. */
    private void showFullText(ChatMessage message)
    {
        TextViewFragment page = TextViewFragment.newInstance(room.topic, message.msgId);
        // Closing the text page goes through onBackPressed, which pops it off pages.
        page.setListener(new TextViewFragment.Listener() {
            @Override
            public void onClose(TextViewFragment fragment) {
                onBackPressed();
            }

            @Override
            public void onPreviewReady(TextViewFragment fragment, String topic, long timestamp, String fileName) {
            }
        });
        pages.pushPage(page, R.anim.slide_from_bottom, R.anim.hold);
    }

    private ChatRoom findOrMakeRoom(Intent intent)
    {
        // A topic extra whose room is stored returns that room. If the room is not stored, the
        // topic is kept and used for the new room below.
        String topic = intent.getStringExtra(EXTRA_TOPIC);
        if (topic != null) {
            ChatRoom found = store.getRoomByTopic(topic);
            if (found != null) {
                return found;
            }
        }
        // Built now but inserted only if no stored room matches the group or the one-to-one member
        // set.
        ChatRoom made = new ChatRoom();
        String groupId = intent.getStringExtra(EXTRA_GROUP);
        String[] userIds = intent.getStringArrayExtra(EXTRA_USERS);
        if (groupId != null) {
            ChatRoom found = store.getRoomByMembers(groupId);
            if (found != null) {
                return found;
            }
            Group group = store.getGroupInfo(groupId);
            made.roomType = 10;
            made.setGroup(group);
            // The topic is built from the group's chattId when it has one, otherwise from the
            // group id itself.
            topic = ChatRoom.getTopicPath(group != null && !TextUtils.isEmpty(group.chattId) ? group.chattId : groupId);
        } else if (userIds != null) {
            ArrayList<ContactInfo> members = new ArrayList<ContactInfo>();
            // Ids the store does not know are dropped, so the new room can have fewer members than
            // ids given.
            for (String id : userIds) {
                ContactInfo user = store.getUser(id);
                if (user != null) {
                    members.add(user);
                }
            }
            // One id gives type 20 (one-to-one), two or more give type 30. For example, ["a","b"]
            // makes a type 30 room with a new random topic.
            made.roomType = userIds.length == 1 ? 20 : 30;
            made.setMembers(members);
            // Only one-to-one rooms are matched against stored rooms by member ids. A new
            // multi-user room is always created.
            if (made.roomType == 20) {
                ChatRoom found = store.getDirectRoom(made.getMemberIds());
                if (found != null) {
                    return found;
                }
            }
        }
        // Without a topic from the intent or the group, the room gets a new random UUID topic.
        made.topic = topic != null ? topic : ChatRoom.getTopicPath(UUID.randomUUID().toString());
        made.createDate = made.updateDate = System.currentTimeMillis();
        // The room is stored and subscribed before it is returned, so the first message can be
        // published to it.
        made.insert(this);
        PushManager.getInstance(this).subscribe(made);
        return made;
    }

    private void loadMessages()
    {
        messages.clear();
        // The callback from loadRecentMessages is ignored, so only the returned list is used.
        messages.addAll(store.loadRecentMessages(room.topic, new IntLongListener() {
            @Override
            public void onResult(int count, long id) {
            }
        }));
        // TextChatt is used as the Comparator, so its compare method sets the display order.
        java.util.Collections.sort(messages, new TextChatt());
        adapter.notifyDataSetChanged();
        markRead();
    }

    private int otherMemberCount()
    {
        // Members other than the user: one is subtracted when room.containsTopic(userId) holds,
        // with a floor of 0. For example, 4 members including the user give 3, and a message with
        // count 1 then shows 2 unread.
        return Math.max(0, room.getMemberCount() - (room.containsTopic(userId) ? 1 : 0));
    }

    /** The others' messages shown here are read by this user: stored as read, and the room is told. */
    private void markRead()
    {
        // Returns early while the screen is not visible, so arriving messages stay unread.
        if (!resumed) {
            return;
        }
        // Stops at the first unread message from another member, so one update and one read event
        // cover the whole list.
        for (ChatMessage message : messages) {
            if (!message.msgRead && !userId.equals(message.senderId)) {
                ContentValues values = new ContentValues();
                values.put("msg_read", 1);
                // The update uses the room's topic URI with no selection, so it applies to
                // everything that URI covers, not only this message.
                getContentResolver().update(ChatMessage.topicUri(room.topic), values, null, null);
                // The read mark carries that first unread message's time.
                PushManager.getInstance(this).publishRead(room.topic, message.msgTime);
                return;
            }
        }
    }

    private void showAttachPicker(View anchor)
    {
        OptionPicker popup = new OptionPicker(this);
        popup.addItem(new OptionPicker.OptionItem(R.string.chatt_zoon_summary_photo));
        popup.addItem(new OptionPicker.OptionItem(R.string.chatt_zoon_summary_video));
        popup.addItem(new OptionPicker.OptionItem(R.string.chatt_zoon_summary_file));
        // Invite is offered only for user rooms (20 and 30), not for group rooms.
        if (room.roomType == 20 || room.roomType == 30) {
            popup.addItem(new OptionPicker.OptionItem(R.string.action_invite));
        }
        popup.setOnSelectListener(new OptionPicker.OptionSelectListener() {
            @Override
            public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                if (item.titleId == R.string.chatt_zoon_summary_photo) {
                    pickPhotoFromGallery(2);
                } else if (item.titleId == R.string.chatt_zoon_summary_video) {
                    pickVideoFromGallery(3);
                } else if (item.titleId == R.string.action_invite) {
                    showInvitePicker();
                } else {
                    // The remaining choice, file, opens any content type with request code 4. The
                    // request codes 2, 3 and 4 are checked in onActivityResult.
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 4);
                }
            }
        });
        popup.show(anchor, android.view.Gravity.RIGHT);
    }

    /** The member picker in its chat-invite mode (the chat page's id, 4); the picked members join the room on the server. */
    private void showInvitePicker()
    {
        // The current members go to the picker as already added.
        ArrayList<String> memberIds = new ArrayList<String>();
        for (ContactInfo member : room.getMembers()) {
            memberIds.add(member.userId);
        }
        MemberPickerFragment picker = MemberPickerFragment.newInstanceWithAdded(memberIds);
        picker.setMode(4);
        picker.setListener(new MemberPickerFragment.MemberPickerListener() {
            @Override
            public void onMembersSelected(MemberPickerFragment fragment, ArrayList<ContactInfo> picked) {
                // Closes the picker page first, then sends the invite request. New members show up
                // through onMemberJoined.
                onBackPressed();
                ArrayList<String> ids = new ArrayList<String>();
                for (ContactInfo member : picked) {
                    ids.add(member.userId);
                }
                UrlBuilder.requestChatInvite(ChattActivity.this, 0, userId, room.topic, ids, new RequestCallback() {
                    @Override
                    public void onFailure(int requestCode, int status, ErrorResponse error) {
                        DialogHelper.create(ChattActivity.this, 0xFF000000L, error.message, null).show();
                    }
                });
            }

            @Override
            public void onClose(MemberPickerFragment fragment) {
                onBackPressed();
            }
        });
        pages.pushPage(picker, R.anim.slide_from_bottom, R.anim.hold);
    }

    /** The room's members changed: its title lists them. */
    private void showMembers(String topic, ChatRoom changed)
    {
        // Only events for this room's topic replace the held room and retitle the screen.
        if (room.isTopic(topic)) {
            room = changed;
            ((TextView) findViewById(R.id.title_title_text)).setText(room.getDisplayName(this));
        }
    }

    /** A picked photo (2), video (3) or file (4) is stored, uploaded and then published. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        // Returns on cancel, on a result without data or on a request code outside 2 to 4. For
        // example, a picked photo arrives with code 2 and RESULT_OK.
        if (resultCode != RESULT_OK || uri == null || requestCode < 2 || requestCode > 4) {
            return;
        }
        File file = FileLoader.getFileFromUri(uri);
        // The message type comes from the request code, and the branches below fill the fields of
        // whichever attachment class createByType returned.
        AttachmentContent message = (AttachmentContent) ChatMessage.createByType(requestCode);
        if (message instanceof ActionChatt) {
            ((ActionChatt) message).localPath = file.getAbsolutePath();
            ((ActionChatt) message).fileName = file.getName();
        } else if (message instanceof PhotoChatt) {
            ((PhotoChatt) message).localVideoPath = file.getAbsolutePath();
            ((PhotoChatt) message).fileName = file.getName();
            ((PhotoChatt) message).fileSize = file.length();
        } else {
            ((TextMessage) message).localPath = file.getAbsolutePath();
            ((TextMessage) message).fileName = file.getName();
            ((TextMessage) message).fileSize = file.length();
        }
        sendAttachment(message, requestCode);
    }

    /** A long text is written to a text file, uploaded and then published with its beginning as the preview. */
    private void sendLongText(String text)
    {
        TextMessage message = new TextMessage();
        try {
            // The full text is written as UTF-8 into a temporary file in the app's cache
            // directory. On an I/O error it is logged and nothing is sent.
            File file = File.createTempFile("text_", ".txt", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            message.localPath = file.getAbsolutePath();
            message.fileName = file.getName();
            message.fileSize = file.length();
        } catch (IOException e) {
            Logger.error("ChattActivity", "sendLongText - Exception=" + e.getMessage(), e);
            return;
        }
        // sendText only calls this when the text is longer than LONG_TEXT_LENGTH, so the substring
        // is always in range. A 1500-character text keeps its first 1000 characters as the
        // preview.
        message.previewText = text.substring(0, LONG_TEXT_LENGTH);
        messageEdit.setText("");
        sendAttachment(message, 4);
    }

    private void sendAttachment(AttachmentContent message, int contentType)
    {
        message.topic = room.topic;
        // Each message gets a fresh UUID as its id.
        message.msgId = UUID.randomUUID().toString();
        message.senderId = userId;
        message.msgType = 1;
        message.contentType = contentType;
        message.msgTime = System.currentTimeMillis();
        // The user's own messages are stored as read, so markRead never picks them.
        message.msgRead = true;
        message.insert(this);
        messages.add(message);
        adapter.notifyDataSetChanged();
        // The room's member ids go with the upload, and the uploader publishes once the upload is
        // done.
        HashSet<String> members = new HashSet<String>();
        for (ContactInfo member : room.getMembers()) {
            members.add(member.userId);
        }
        ChatFileUploader.getInstance().launchUpload(this, 0, null, new ChatMessage[]{message}, members);
    }

    private void sendText(String text)
    {
        // Empty or whitespace-only input is dropped without clearing the field.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // For example, 1001 characters take the long-text path, while 1000 characters are sent as
        // plain text.
        if (text.length() > LONG_TEXT_LENGTH) {
            sendLongText(text);
            return;
        }
        final TextChatt message = new TextChatt();
        message.topic = room.topic;
        message.msgId = UUID.randomUUID().toString();
        message.senderId = userId;
        message.msgType = 1;
        message.contentType = 1;
        message.msgTime = System.currentTimeMillis();
        message.msgRead = true;
        message.setContentText(text);
        // The message is stored and listed before publishing, so it shows up even if the publish
        // fails.
        message.insert(this);
        messageEdit.setText("");
        messages.add(message);
        adapter.notifyDataSetChanged();
        // The MQTT result only changes the message's state: 1 on success, 3 on failure.
        PushManager.getInstance(this).publish(this, userId, message, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                message.setState(1);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable throwable) {
                message.setState(3);
            }
        });
    }

    private final PushManager.MessageListener messageListener = new PushManager.MessageListener() {
        @Override
        public void onMessagesReceived(ChatMessage[] received) {
            // One message for this room is enough to reload everything, so the loop stops at the
            // first match.
            for (ChatMessage message : received) {
                if (room.isTopic(message.topic)) {
                    loadMessages();
                    return;
                }
            }
        }

        @Override
        public void onReadCountUpdated(String topic, String userId, String messageId, long time, HashMap<String, Integer> readCounts) {
            // Read counts change the unread number shown on the user's own messages, so the list
            // is reloaded.
            if (room.isTopic(topic)) {
                loadMessages();
            }
        }

        @Override
        public void onMessageSent(String topic, ChatRoom chatRoom, ChatMessage message) {
        }

        @Override
        public void onUnreadCountChanged(String topic, int count, long time) {
        }

        @Override
        public void onRoomCreated(String topic, ChatRoom chatRoom) {
        }

        @Override
        public void onMessageStatus(String topic, int status, String messageId) {
        }

        @Override
        public void onRoomLeft(String topic, String userId) {
        }

        @Override
        public void onRoomTitleChanged(String topic, String userId, String title) {
        }

        // Joins and leaves replace the room with the changed one, which updates the title and the
        // member count used for unread numbers.
        @Override
        public void onMemberJoined(String topic, String userId, long time, ChatRoom chatRoom) {
            showMembers(topic, chatRoom);
        }

        @Override
        public void onMessageUpdated(String topic, String userId, ChatRoom chatRoom, ChatMessage message) {
        }

        @Override
        public void onMessageDeleted(String topic, int status, String userId, String messageId, long time) {
        }

        @Override
        public void onMemberLeft(String topic, String userId, ChatRoom chatRoom, String value) {
            showMembers(topic, chatRoom);
        }

        @Override
        public void onRoomInvited(String topic, String userId, long time, String value) {
        }

        @Override
        public void onConnected() {
        }
    };
}
