/*
 * Keeps one process-wide MQTT client for the signed-in user, subscribed to the user's own topic
 * and to every stored chat room's topic. Payloads on the user topic are either room invitations,
 * which store the room and fetch its history, or notifications, which raise the badge and may post
 * a system notification. Payloads on room topics are chat messages or read receipts, checked
 * against and stored in the content store. After every connect the server's room list is fetched,
 * so rooms and messages missed while offline are stored. init must run before start, which needs
 * the broker address.
 */
package push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.NotificationActivity;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Notification;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.RequestCallback;
import api.UrlBuilder;
import app.response.BaseResponse;
import app.response.ChatRoomListResponse;
import app.response.ChatRoomPostResponse;
import app.response.ChatSaveListResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.settings.SettingsStore2;
import config.AppConfig;
import logging.Logger;
import settings.UserSettings;

/**
 * The MQTT connection of the logged-in user. Chat messages travel on the topic of their room;
 * notifications for the user arrive on the topic named by the user's id. Listeners are called on
 * the main thread.
 */
public class PushManager implements MqttCallbackExtended {

    private static final String TAG = "PushManager";

    public interface MessageListener {
        void onMessagesReceived(ChatMessage[] messages);

        void onUnreadCountChanged(String topic, int count, long time);

        void onRoomCreated(String topic, ChatRoom chatRoom);

        void onMessageStatus(String topic, int status, String messageId);

        void onRoomLeft(String topic, String userId);

        void onRoomTitleChanged(String topic, String userId, String title);

        void onReadCountUpdated(String topic, String userId, String messageId, long time, HashMap<String, Integer> readCounts);

        void onMessageSent(String topic, ChatRoom chatRoom, ChatMessage message);

        void onMemberJoined(String topic, String userId, long time, ChatRoom chatRoom);

        void onMessageUpdated(String topic, String userId, ChatRoom chatRoom, ChatMessage message);

        void onMessageDeleted(String topic, int status, String userId, String messageId, long time);

        void onMemberLeft(String topic, String userId, ChatRoom chatRoom, String value);

        void onRoomInvited(String topic, String userId, long time, String value);

        void onConnected();
    }

    public interface BadgeListener {
        void onBadgeUpdated(Notification alert);
    }

    public interface PushListener {
        void onPushMessageArrived(Notification notification);
    }

    public interface PushRefreshListener {
        void onPushRefresh();
    }

    /**
     * Created lazily by getInstance and kept for the process.
     */
    private static PushManager instance;

    private final Context context;
    /**
     * Copy-on-write lists let listeners be added or removed while a posted loop is iterating them.
     */
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<BadgeListener> badgeListeners = new CopyOnWriteArrayList<>();
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final List<PushRefreshListener> refreshListeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced on each start and set to null by stop.
     */
    private MqttAsyncClient client;
    private String serverUrl;
    /**
     * Set by start; it is the notification topic and tells own messages from others'. Null until
     * start has run.
     */
    private String userId;

    private PushManager(Context context) {
        // The application context keeps the singleton from holding the caller's activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    /** Reads the broker address from the server settings. */
    public void init() {
        // Read once; a changed server setting needs another init before start uses it.
        serverUrl = TTTalkApplication.AppComponent.getActions().getKey();
    }

    /** Connects with the login's client id; nothing happens before a login or while connected. */
    public synchronized void start() {
        String clientId = SettingsStore2.getInstance(context).getMqttClientId();
        userId = AppConfig.UserSession.getUserId();
        // A missing value or a live connection makes start return quietly, so it can be called
        // repeatedly.
        if (serverUrl == null || clientId == null || userId == null || isConnected()) {
            return;
        }
        try {
            if (client != null) {
                // A previous client, e.g. one whose connect failed, is torn down at once: zero
                // quiesce and disconnect timeouts, and no disconnect packet sent.
                client.disconnectForcibly(0, 0, false);
                client.close();
            }
            // In-memory persistence: QoS 1 messages still in flight are lost if the process dies.
            client = new MqttAsyncClient(serverUrl, clientId, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            // The library reconnects by itself after a loss and calls connectComplete again; a
            // clean session drops subscriptions, which is why connectComplete subscribes every
            // time.
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            // Asynchronous: returns before the connection exists; subscribing happens in
            // connectComplete.
            client.connect(options);
        } catch (MqttException ex) {
            Logger.error(TAG, "start - Exception=" + ex.getMessage(), ex);
        }
    }

    public synchronized void stop() {
        if (client == null) {
            return;
        }
        try {
            // Disconnect is asynchronous; the field is cleared at once, so isConnected reports
            // false straight away.
            client.disconnect();
        } catch (MqttException ex) {
            Logger.error(TAG, "stop - Exception=" + ex.getMessage(), ex);
        }
        client = null;
    }

    private boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            // QoS 1 on the user topic and each stored room; one failure skips the remaining rooms,
            // but syncRooms still runs.
            client.subscribe(userId, 1);
            for (ChatRoom room : ContentStore.getInstance().getRoomList()) {
                client.subscribe(room.topic, 1);
            }
        } catch (MqttException ex) {
            Logger.error(TAG, "connectComplete - Exception=" + ex.getMessage(), ex);
        }
        // Fetches rooms and messages that arrived while offline; the listeners' onConnected is
        // posted without waiting for it.
        syncRooms();
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners) {
                    l.onConnected();
                }
            }
        });
    }

    /** A room made on this device: its messages arrive from now on. */
    public void subscribe(ChatRoom room) {
        try {
            // Offline, nothing is subscribed here; the next connectComplete picks the room up if
            // it is in the stored room list by then.
            if (isConnected()) {
                client.subscribe(room.topic, 1);
            }
        } catch (MqttException ex) {
            Logger.error(TAG, "subscribe - Exception=" + ex.getMessage(), ex);
        }
    }

    public void unsubscribe(ChatRoom room) {
        try {
            // A null room or a missing connection is ignored.
            if (room != null && isConnected()) {
                client.unsubscribe(room.topic);
            }
        } catch (MqttException ex) {
            Logger.error(TAG, "unsubscribe - Exception=" + ex.getMessage(), ex);
        }
    }

    /** Sends a chat message to its room. */
    public void publish(Context ctx, String senderId, ChatMessage message, IMqttActionListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("topic", message.topic);
            json.put("msgId", message.msgId);
            json.put("senderId", senderId);
            json.put("msgType", message.msgType);
            json.put("contentType", message.contentType);
            // The message's preview text is what goes out as content.
            json.put("content", message.getPreview());
            json.put("msgTime", message.msgTime);
            // The server opens a room it does not know yet with these members.
            ChatRoom room = ContentStore.getInstance().getRoomByTopic(message.topic);
            // A room absent from the store is sent without type, members or group id.
            if (room != null) {
                json.put("roomType", room.roomType);
                json.put("members", room.getMemberIds());
                json.put("grpId", room.getGroup() != null ? room.getGroup().groupId : null);
            }
            // Checked after the JSON is built so a missing connection takes the same failure path
            // as any other error.
            if (!isConnected()) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            // QoS 1, not retained, UTF-8 bytes; the listener hears success or failure
            // asynchronously.
            client.publish(message.topic, json.toString().getBytes("UTF-8"), 1, false, null, listener);
        } catch (Exception ex) {
            Logger.error(TAG, "publish - Exception=" + ex.getMessage(), ex);
            // listener must be non-null: every failure, JSON errors included, ends in its
            // onFailure.
            listener.onFailure(null, ex);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        // Runs on the client's callback thread, so listener work below is posted to the main
        // handler.
        String payload = new String(mqttMessage.getPayload(), "UTF-8");
        JSONObject pushed = parseJson(payload);
        // A user-topic payload carrying chattRoomId is a room event rather than a notification.
        if (topic.equals(userId) && pushed != null && pushed.has("chattRoomId")) {
            ChatRoom room = new ChatRoomPostResponse(userId).parseObject(pushed).room;
            if (ContentStore.getInstance().getRoomByTopic(room.topic) != null) {
                // Members left or joined a stored room: the room list tells its type and members.
                syncRooms();
                return;
            }
            // A new room is stored, subscribed and announced, then its history fetched with notify
            // so its newest unread message raises a notification.
            addRoom(room);
            loadHistory(room.topic, true);
            return;
        }
        if (topic.equals(userId)) {
            // Any other user-topic payload is a notification; the badge grows by one per payload
            // even when notifyPush shows nothing.
            final Notification notification = new Notification().parse(ContentStore.getInstance(), userId, payload, System.currentTimeMillis());
            AppConfig.AppSettings.getInstance().addAlertBadge(1);
            notifyPush(notification, pushed);
            TTTalkApplication.MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order on the main thread: push listeners, then refresh listeners, then badge
                    // listeners.
                    for (PushListener l : pushListeners) {
                        l.onPushMessageArrived(notification);
                    }
                    for (PushRefreshListener l : refreshListeners) {
                        l.onPushRefresh();
                    }
                    for (BadgeListener l : badgeListeners) {
                        l.onBadgeUpdated(notification);
                    }
                }
            });
            return;
        }
        // Unlike parseJson, this throws on a payload that is not JSON.
        JSONObject json = new JSONObject(payload);
        // The content type picks the message subclass; missing fields become 0 or an empty string
        // through the opt getters.
        final ChatMessage message = ChatMessage.createByType(json.optInt("contentType"));
        message.topic = topic;
        message.msgId = json.optString("msgId");
        message.senderId = json.optString("senderId");
        message.msgType = json.optInt("msgType");
        message.contentType = json.optInt("contentType");
        message.setContentText(json.optString("content"));
        message.msgTime = json.optLong("msgTime");
        // Own messages come back because this client subscribes to the room topic; they confirm a
        // send.
        final boolean own = userId.equals(message.senderId);
        // msgType 2 is a read receipt, as publishRead sends it; it is never stored as a message.
        if (message.msgType == 2) {
            readReceived(topic, message, own);
            return;
        }
        // A new message is stored; a duplicate from another member is dropped, while an own one
        // already stored still reaches onMessageSent.
        if (ContentStore.getInstance().getMessage(topic, message.msgId) == null) {
            message.insert(context);
        } else if (!own) {
            return;
        }
        // room is null when the topic is not stored.
        final ChatRoom room = ContentStore.getInstance().getRoomByTopic(topic);
        if (!own) {
            notifyMessage(room, message);
        }
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners) {
                    if (own) {
                        l.onMessageSent(message.topic, room, message);
                    } else {
                        l.onMessagesReceived(new ChatMessage[]{message});
                    }
                }
            }
        });
    }

    /**
     * Prefix of the intent actions and extra keys handed to NotificationActivity.
     */
    private static final String NOTI = "com.lorsatix.mthink.noti.";

    /** Another member's message, on the chat channel, unless its room is on screen. */
    private void notifyMessage(ChatRoom room, ChatMessage message) throws JSONException {
        if (!Session.getInstance(context).isBlockedTopic(message.topic)) {
            // 0x20 is the chat kind's bit in the notify settings; the topic's hash is the
            // notification id, so a newer message in the same room replaces the older
            // notification.
            post(R.string.notification_channel_id_chat, 0x20, room != null && room.getGroup() != null ? room.getGroup().groupId : null,
                    message.topic.hashCode(), room != null ? room.getDisplayName(context) : message.senderId, message.getPreview(),
                    new Intent(NOTI + "action.CHAT").putExtra(NOTI + "TOPIC", message.topic));
        }
    }

    /** The group that a post went to: a group recipient of the pushed post, else of the stored post; null for none. */
    private static String groupOf(String feedId, JSONObject contents) {
        // Recipient types 10 and 20 count as groups here; the first such recipient wins.
        JSONArray pushed = contents != null ? contents.optJSONArray("recipients") : null;
        for (int i = 0; pushed != null && i < pushed.length(); i++) {
            int type = pushed.optJSONObject(i).optInt("recipientType");
            if (type == 10 || type == 20) {
                return pushed.optJSONObject(i).optString("recipientId");
            }
        }
        // The stored feed is consulted only when the push had no recipients array; an array with
        // no group recipient returns null without it.
        TTTalkContent.Feed stored = pushed == null ? ContentStore.getInstance().getFeed(ContentStore.getInstance().getFeedType(feedId), feedId) : null;
        for (TTTalkContent.FeedRecipient recipient : stored != null ? stored.recipients : new ArrayList<TTTalkContent.FeedRecipient>()) {
            if (recipient.recipientType == 10 || recipient.recipientType == 20) {
                return recipient.recipientId;
            }
        }
        return null;
    }

    /** A pushed event that the notification list shows, as a system notification on its kind's channel. */
    private void notifyPush(Notification n, JSONObject pushed) {
        if (!n.isDisplayable()) {
            return;
        }
        // Notice, poll and any other kinds keep these defaults: notice channel, flag 0 so only the
        // master bit counts, and no group.
        int channel = R.string.notification_channel_id_notice;
        int flag = 0;
        String groupId = null;
        Intent tap = new Intent(NOTI + "action.ALERT").putExtra(NOTI + "TYPE", n.type);
        switch (n.type) {
            case Notification.TYPE_FEED_POST:
            case Notification.TYPE_CHANNEL_FEED_POST:
            case Notification.TYPE_FEED_SHARE:
                channel = R.string.notification_channel_id_post;
                flag = 0x04;
                groupId = groupOf(n.idKey, pushed.optJSONObject("contents"));
                tap = new Intent(NOTI + "action.FEED").putExtra(NOTI + "FEED_ID", n.idKey)
                        .putExtra(NOTI + "FEED_TYPE", ((TTTalkContent.Feed) n.content).feedType);
                break;
            case Notification.TYPE_FEED_COMMENT_POST:
                channel = R.string.notification_channel_id_comment;
                flag = 0x08;
                // Comments pass no pushed contents, so their group comes from the stored feed
                // alone.
                groupId = groupOf(n.idKey, null);
                tap = new Intent(NOTI + "action.FEED_COMMENT").putExtra(NOTI + "FEED_ID", n.idKey)
                        .putExtra(NOTI + "FEED_COMMENT_ID", ((TTTalkContent.FeedComment) n.content).commentId);
                break;
            case Notification.TYPE_NOTICE_POST:
                tap = new Intent(NOTI + "action.NOTICE").putExtra(NOTI + "action.NOTICE_ID", n.idKey);
                break;
            case Notification.TYPE_POLL_POST:
                tap = new Intent(NOTI + "action.POLL").putExtra(NOTI + "action.POLL_ID", n.idKey);
                break;
        }
        // n.type + n.idKey concatenates, e.g. type 3 and key "ab" give "3ab", whose hash is the
        // id; the same event pushed again replaces its notification.
        post(channel, flag, groupId, (n.type + n.idKey).hashCode(), context.getString(R.string.app_name), n.getText(context.getResources()), tap);
    }

    /**
     * Posts a notification whose tap goes through NotificationActivity, unless notifications, their kind (flag, 0 for
     * none) or the group's are off, or it is the do-not-disturb time.
     */
    private void post(int channel, int flag, String groupId, int id, CharSequence title, CharSequence text, Intent tap) {
        UserSettings settings = UserSettings.getInstance(context);
        // No group means every group bit is on, so only the user's flags decide.
        int groupFlags = groupId != null ? settings.getGroupSettings(groupId).getNotification() : 0xFF;
        // Bit 0x01 is required beside the kind's bit: with flag 0x20 the mask is 0x21; user flags
        // 0x23 and group 0xFF give 0x21, shown; user flags 0x22 give 0x20, dropped.
        if ((settings.getNotifyFlags() & groupFlags & (flag | 0x01)) != (flag | 0x01) || isQuietTime(settings)) {
            return;
        }
        tap.setClass(context, NotificationActivity.class);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras for a repeated id.
        PendingIntent intent = PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Vibration is added only when the setting is on; otherwise the notification only sounds.
        android.app.Notification notification = new NotificationCompat.Builder(context, context.getString(channel))
                .setSmallIcon(R.drawable.menu_ic_notice).setContentTitle(title).setContentText(text)
                .setDefaults(settings.isVibrateOn() ? android.app.Notification.DEFAULT_ALL : android.app.Notification.DEFAULT_SOUND)
                .setContentIntent(intent).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /** True within the do-not-disturb hours, which repeat each day. */
    private static boolean isQuietTime(UserSettings settings) {
        int now = minuteOfDay(System.currentTimeMillis());
        int from = minuteOfDay(settings.getDoNotDisturbFrom());
        int to = minuteOfDay(settings.getDoNotDisturbTo());
        // When from exceeds to the window wraps midnight: from 22:00 (1320) to 07:00 (420), 23:30
        // (1410) and 06:59 (419) are quiet. Equal from and to give an empty window.
        return settings.isDoNotDisturbEnabled() && (from <= to ? now >= from && now < to : now >= from || now < to);
    }

    private static int minuteOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Minute of the day in the device's time zone, 0 to 1439; seconds are dropped.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static JSONObject parseJson(String payload) {
        try {
            return new JSONObject(payload);
        } catch (Exception ex) {
            // Null lets non-JSON payloads on the user topic fall through to the notification path.
            return null;
        }
    }

    /** Another member read this user's messages from the receipt's time on: their read counts change. */
    private void readReceived(final String topic, final ChatMessage receipt, boolean own) throws Exception {
        // Own receipts are ignored; a null result from the store skips the listeners.
        final HashMap<String, Integer> counts = own ? null : ContentStore.getInstance().markChattRead(topic, userId, receipt.senderId, receipt.msgTime);
        if (counts == null) {
            return;
        }
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners) {
                    l.onReadCountUpdated(topic, receipt.senderId, receipt.msgId, receipt.msgTime, counts);
                }
            }
        });
    }

    /** Tells the room's members that this user has read the messages sent from the given time on. */
    public void publishRead(String topic, long time) {
        // A receipt is a text message with msgType 2 and empty content; msgTime carries the
        // read-from time, which readReceived on other devices hands to the store.
        ChatMessage receipt = ChatMessage.createByType(1);
        receipt.topic = topic;
        receipt.msgId = UUID.randomUUID().toString();
        receipt.msgType = 2;
        receipt.contentType = 1;
        receipt.msgTime = time;
        receipt.setContentText("");
        // The outcome is ignored, so a failed receipt is not sent again.
        publish(context, userId, receipt, new IMqttActionListener() {
            @Override
            public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken token) {
            }

            @Override
            public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken token, Throwable ex) {
            }
        });
    }

    /** A room this user was added to: stored, subscribed and announced; a stored one is updated. */
    private void addRoom(final ChatRoom room) throws MqttException {
        // Reached from both invitations and syncRooms, so a stored room is reconciled instead of
        // inserted twice.
        ChatRoom stored = ContentStore.getInstance().getRoomByTopic(room.topic);
        if (stored != null) {
            updateRoom(stored, room);
            return;
        }
        room.insert(context);
        // Offline, subscribing is left to connectComplete, which covers every stored room.
        if (isConnected()) {
            client.subscribe(room.topic, 1);
        }
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners) {
                    l.onRoomCreated(room.topic, room);
                }
            }
        });
    }

    /**
     * A stored room as the server now has it: a one-to-one room whose other member left ends (40 or 51), and a
     * group room drops the members who left and adds those invited. Each change is announced.
     */
    private void updateRoom(final ChatRoom stored, final ChatRoom room) {
        final ArrayList<TTTalkContent.ContactInfo> left = new ArrayList<>();
        if (stored.roomType != room.roomType) {
            // Only a change to 40 or 51 reports the server copy's members as left; other type
            // changes just update the stored type.
            if (room.roomType == 40 || room.roomType == 51) {
                left.addAll(room.getMembers());
            }
            stored.setRoomType(context, room.roomType);
        }
        final ArrayList<TTTalkContent.ContactInfo> joined = new ArrayList<>();
        for (TTTalkContent.ContactInfo member : room.getMembers()) {
            if (!stored.containsMember(member)) {
                joined.add(member);
            }
        }
        // Iterates a copy because deleteMember changes the stored list; a member counts as left
        // only when deleteMember returns a positive count.
        for (TTTalkContent.ContactInfo member : new ArrayList<>(stored.getMembers())) {
            if (!room.containsMember(member) && stored.deleteMember(context, member) > 0) {
                left.add(member);
            }
        }
        // Joins are stored after removals; listeners hear every join before any leave.
        stored.addMembers(context, joined);
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners) {
                    for (TTTalkContent.ContactInfo member : joined) {
                        // The server copy's updateDate serves as the join time.
                        l.onMemberJoined(stored.topic, member.userId, room.updateDate, stored);
                    }
                    for (TTTalkContent.ContactInfo member : left) {
                        l.onMemberLeft(stored.topic, member.userId, stored, null);
                    }
                }
            }
        });
    }

    /** The server's room list: rooms not stored yet are added, and each room's missed messages are fetched. */
    public void syncRooms() {
        // Nothing is fetched before start has set userId.
        if (userId == null) {
            return;
        }
        UrlBuilder.requestChatRooms(context, 0, userId, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                ChatRoomListResponse response = new ChatRoomListResponse().parse(body);
                for (ChatRoom room : response.getRooms()) {
                    try {
                        addRoom(room);
                    } catch (MqttException ex) {
                        Logger.error(TAG, "syncRooms - Exception=" + ex.getMessage(), ex);
                    }
                    // History is fetched without notify, so catching up after a reconnect raises
                    // no notifications.
                    loadHistory(room.topic, false);
                }
                return response;
            }
        });
    }

    /**
     * Stores the messages of the room that the server kept and this device lacks; others' are unread. With notify,
     * the newest of them is notified, as a live message is.
     */
    public void loadHistory(final String topic, final boolean notify) {
        // Depends on the userId set by start.
        UrlBuilder.requestChatHistory(context, 0, userId, topic, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                ChatSaveListResponse response = new ChatSaveListResponse().parse(body);
                final ArrayList<ChatMessage> received = new ArrayList<>();
                for (ChatMessage message : response.messages) {
                    // Known messages are matched by topic and id, so history overlapping live
                    // messages is stored once.
                    if (ContentStore.getInstance().getMessage(message.topic, message.msgId) == null) {
                        // Own messages are stored as read, and only others' count as received.
                        message.msgRead = userId.equals(message.senderId);
                        message.insert(context);
                        if (!message.msgRead) {
                            received.add(message);
                        }
                    }
                }
                try {
                    if (notify && !received.isEmpty()) {
                        // Only the last received one in the server's list is notified, with the
                        // live message's channel and id, so one notification per room.
                        notifyMessage(ContentStore.getInstance().getRoomByTopic(topic), received.get(received.size() - 1));
                    }
                } catch (JSONException ex) {
                    Logger.error(TAG, "loadHistory - Exception=" + ex.getMessage(), ex);
                }
                if (!received.isEmpty()) {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (MessageListener l : messageListeners) {
                                l.onMessagesReceived(received.toArray(new ChatMessage[0]));
                            }
                        }
                    });
                }
                return response;
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Nothing is restarted here; the automatic reconnect set in start's options takes care of
        // it.
        Logger.warn(TAG, "connectionLost - " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void addMessageListener(MessageListener l) {
        messageListeners.add(l);
    }

    public void removeMessageListener(MessageListener l) {
        messageListeners.remove(l);
    }

    public void addBadgeListener(BadgeListener l) {
        badgeListeners.add(l);
    }

    public void removeBadgeListener(BadgeListener l) {
        badgeListeners.remove(l);
    }

    public void addListener(PushListener l) {
        pushListeners.add(l);
    }

    public void removeListener(PushListener l) {
        pushListeners.remove(l);
    }

    public void addRefreshListener(PushRefreshListener l) {
        refreshListeners.add(l);
    }

    public void removeRefreshListener(PushRefreshListener l) {
        refreshListeners.remove(l);
    }
}
