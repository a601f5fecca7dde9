/*
 * Part of the stub server (a stand-in for the app's own backend): the chat rooms and their history,
 * kept from the messages published on its broker. A message in a room the server does not know yet
 * opens it with the members the message names, and each other member is told on the topic of its
 * user id; so are the members of a room that a user leaves or that users are invited to. The app asks
 * for its rooms and a room's history, leaves rooms and invites to them over HTTP.
 */
package stubserver;

import static stubserver.StubServer.contains;
import static stubserver.StubServer.json;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class ChatRooms extends AbstractInterceptHandler {

    private final StubServer server;
    /** The rooms by their id (the topic without "chat/"), each with its member ids and history. */
    final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    io.moquette.broker.Server broker;
    /** "clientId topic" of each subscription made on the broker. */
    final java.util.Set<String> subscriptions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    ChatRooms(StubServer server) {
        this.server = server;
    }

    @Override
    public String getID() {
        return "stubserver-chat";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }

    @Override
    public void onSubscribe(io.moquette.interception.messages.InterceptSubscribeMessage message) {
        subscriptions.add(message.getClientID() + " " + message.getTopicFilter());
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        if (!message.getTopicName().startsWith("chat/")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message.getPayload().toString(StandardCharsets.UTF_8));
            synchronized (server) {
                keep(message.getTopicName(), json);
            }
        } catch (Exception e) {
            System.err.println("stubserver: chat message not kept: " + e);
        }
    }

    /** Keeps a chat message (msgType 1) in its room's history; read receipts only pass through. */
    private void keep(String topic, JSONObject message) throws JSONException, StubServer.ApiError {
        if (message.optInt("msgType") != 1) {
            return;
        }
        String roomId = topic.substring("chat/".length());
        String senderId = message.getString("senderId");
        long now = System.currentTimeMillis();
        JSONObject room = rooms.get(roomId);
        boolean opened = room == null;
        if (opened) {
            int type = message.optInt("roomType", 20);
            JSONArray members = new JSONArray();
            if (type == 10) {
                members = server.group(message.optString("grpId")).getJSONArray("members");
            } else {
                for (String id : message.optString("members").split(",")) {
                    if (server.users.containsKey(id) && !contains(members, id)) {
                        members.put(id);
                    }
                }
                if (!contains(members, senderId)) {
                    members.put(senderId);
                }
            }
            room = json("chattRoomId", roomId, "chattRoomType", type, "openDatetime", now, "grpId", message.optString("grpId"),
                    "memberIds", members, "history", new JSONArray());
            rooms.put(roomId, room);
        }
        room.put("updDatetime", now);
        room.getJSONArray("history").put(json("messageId", message.getString("msgId"), "topic", topic, "senderId", senderId,
                "contents", message.getString("content"), "timestamp", message.getLong("msgTime"),
                "contentType", message.getInt("contentType"), "msgType", 1));
        if (opened) {
            tell(room, senderId);
        }
    }

    /** Tells each member of the room but one (null for none) about it, on the topic of their user id. */
    private void tell(JSONObject room, String exceptUserId) throws JSONException {
        JSONArray members = room.getJSONArray("memberIds");
        for (int i = 0; i < members.length(); i++) {
            if (!members.getString(i).equals(exceptUserId)) {
                publish(members.getString(i), roomJson(room, null).toString());
            }
        }
    }

    void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .messageId(1).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "stubserver");
    }

    /** A room as the app reads it; the member list leaves out exceptUserId when one is given. */
    private JSONObject roomJson(JSONObject room, String exceptUserId) throws JSONException {
        JSONArray members = new JSONArray();
        JSONArray ids = room.getJSONArray("memberIds");
        for (int i = 0; i < ids.length(); i++) {
            if (!ids.getString(i).equals(exceptUserId)) {
                members.put(json("joinUserId", ids.getString(i), "user", server.userJson(server.users.get(ids.getString(i)))));
            }
        }
        return json("chattRoomId", room.getString("chattRoomId"), "chattRoomType", room.getInt("chattRoomType"),
                "openDatetime", room.getLong("openDatetime"), "updDatetime", room.getLong("updDatetime"),
                "grpId", room.getString("grpId"), "members", members, "leaveUserId", room.optString("leaveUserId"));
    }

    /** The rooms the user is a member of, each with the other members. */
    Object list(StubServer.Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject room : rooms.values()) {
            if (contains(room.getJSONArray("memberIds"), request.userId)) {
                list.put(roomJson(room, request.userId));
            }
        }
        return json("list", list, "chatbotList", new JSONArray());
    }

    /** The messages of one room, to its members only. */
    Object history(StubServer.Request request) throws StubServer.ApiError, JSONException {
        return json("list", memberRoom(request).getJSONArray("history"));
    }

    /** The room of the request's topic, when the user is one of its members. */
    private JSONObject memberRoom(StubServer.Request request) throws StubServer.ApiError, JSONException {
        String topic = request.body.optString("topic");
        JSONObject room = rooms.get(topic.substring(topic.indexOf('/') + 1));
        if (room == null || !contains(room.getJSONArray("memberIds"), request.userId)) {
            throw new StubServer.ApiError(404, 40034, "not a member of this room");
        }
        return room;
    }

    /** The user leaves the room; the members who stay are told, and a one-to-one room names who left. */
    Object leave(StubServer.Request request) throws StubServer.ApiError, JSONException {
        JSONObject room = memberRoom(request);
        if (room.getInt("chattRoomType") == 10) {
            throw new StubServer.ApiError(400, 40000, "a group's room follows the group");
        }
        JSONArray members = room.getJSONArray("memberIds");
        for (int i = members.length() - 1; i >= 0; i--) {
            if (members.getString(i).equals(request.userId)) {
                members.remove(i);
            }
        }
        room.put("leaveUserId", request.userId).put("updDatetime", System.currentTimeMillis());
        tell(room, null);
        return json("status", 200);
    }

    /**
     * The users join the room, which a one-to-one room turns into a group room; all its members are told. A user
     * who has chatting off is refused.
     */
    Object invite(StubServer.Request request) throws StubServer.ApiError, JSONException {
        JSONObject room = memberRoom(request);
        JSONArray invited = request.body.getJSONArray("userIds");
        JSONArray members = room.getJSONArray("memberIds");
        for (int i = 0; i < invited.length(); i++) {
            JSONObject user = server.users.get(invited.getString(i));
            if (user == null || user.optInt("chattingAllowYn", 1) != 1) {
                throw new StubServer.ApiError(400, 40006, "cannot chat: " + invited.getString(i));
            }
        }
        for (int i = 0; i < invited.length(); i++) {
            if (!contains(members, invited.getString(i))) {
                members.put(invited.getString(i));
            }
        }
        if (room.getInt("chattRoomType") == 20) {
            room.put("chattRoomType", 30);
        }
        room.put("updDatetime", System.currentTimeMillis());
        tell(room, null);
        return json("status", 200);
    }
}
