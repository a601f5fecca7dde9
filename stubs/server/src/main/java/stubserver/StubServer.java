/*
 * Stand-in for the app's own backend server and its MQTT broker. A small working replacement: JSON
 * over HTTP on 127.0.0.1 on a free port, in the shapes that app.response.* read, with its data kept
 * in memory from seed.json; a Moquette broker on 127.0.0.1 on another free port starts and stops
 * with it. Start it in-process with StubServer.start(), or with `main`, which prints both addresses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    /** Answers one request: the body as JSON (or a multipart form's fields), the caller's user id. */
    public interface Route {
        Object handle(Request request) throws ApiError, JSONException;
    }

    public static class Request {
        public String userId;
        public JSONObject body = new JSONObject();
        public File file;
        public String fileName;
    }

    /** A refused request: the HTTP status and the error code that app.response.ErrorResponse maps. */
    public static class ApiError extends Exception {
        final int status;
        final int code;

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static final int INVALID_ID_OR_PASSWORD = 40101;
    public static final int KEY_ALREADY_ACTIVE = 40102;
    public static final int KEY_NOT_VALID = 40100;

    /** The seed data, changed in place by the requests. */
    public final JSONObject data;
    final Map<String, JSONObject> users = new HashMap<>();
    /** The active access key of each logged-in user. */
    final Map<String, String> keys = new ConcurrentHashMap<>();
    /** Tickets not yet used, and whose they are. */
    final Map<String, String> tickets = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final Map<String, Route> openRoutes = new HashMap<>();
    final AtomicInteger fileSeq = new AtomicInteger(1);
    final File uploadDir;
    private HttpServer http;
    private io.moquette.broker.Server broker;
    final ChatRooms chat = new ChatRooms(this);
    private int mqttPort;

    StubServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("userId"), list.getJSONObject(i));
        }
        uploadDir = Files.createTempDirectory("stubserver-files").toFile();
        uploadDir.deleteOnExit();
        openRoutes.put("/api/login", this::login);
        routes.put("/api/logout", this::logout);
        routes.put("/api/agreement", this::agreement);
        routes.put("/api/unread", this::unreadCount);
        routes.put("/api/push/token", this::pushToken);
        routes.put("/api/chat/name", this::chatName);
        routes.put("/api/chat/upload", this::chatUpload);
        routes.put("/api/chat/rooms", chat::list);
        routes.put("/api/chat/history", chat::history);
        routes.put("/api/chat/leave", chat::leave);
        routes.put("/api/chat/invite", chat::invite);
        routes.put("/api/feed/upload", this::feedUpload);
        routes.put("/api/sync", this::sync);
        routes.put("/api/group/members", this::groupMembers);
        routes.put("/api/feed/post", this::feedPost);
        routes.put("/api/feed/share", this::feedShare);
        routes.put("/api/feed/comment", this::feedComment);
        routes.put("/api/feed/like", r -> like(r, true));
        routes.put("/api/feed/unlike", r -> like(r, false));
        routes.put("/api/feed/read", this::feedRead);
        routes.put("/api/feed/comment/delete", this::commentDelete);
        routes.put("/api/feed/comment/update", this::commentUpdate);
        routes.put("/api/channel/feeds/delete", this::channelFeedsDelete);
        routes.put("/api/ticket", this::ticket);
        routes.put("/api/ticket/mail", this::ticket);
        routes.put("/api/web/page", this::webPage);
        routes.put("/api/noti/list", this::notifications);
        routes.put("/api/noti/check", this::notificationCheck);
        routes.put("/api/noti/remove", this::notificationRemove);
        routes.put("/api/noti/readAll", r -> notificationsAll(r, "readYn"));
        routes.put("/api/noti/deleteAll", r -> notificationsAll(r, "delYn"));
        routes.put("/api/group/accept", r -> groupAnswer(r, true));
        routes.put("/api/group/reject", r -> groupAnswer(r, false));
        routes.put("/api/group/leave", this::groupLeave);
        routes.put("/api/group/drop", this::groupDrop);
        routes.put("/api/group/invite", this::groupInvite);
        routes.put("/api/notice/list", this::noticeList);
        routes.put("/api/notice/detail", this::noticeDetail);
        routes.put("/api/notice/delete", this::noticeDelete);
        routes.put("/api/notice/deleteAll", r -> noticesAll(r, "deletedUsers"));
        routes.put("/api/notice/readAll", r -> noticesAll(r, "readUsers"));
        routes.put("/api/poll/list", this::pollList);
        routes.put("/api/poll/detail", r -> pollDetail(poll(r.body.optString("pollId")), r.userId));
        routes.put("/api/poll/vote", this::pollVote);
        routes.put("/api/poll/voters", this::pollVoters);
        routes.put("/api/poll/delete", r -> pollOwnerAction(r, 2, 40030));
        routes.put("/api/poll/stop", r -> pollOwnerAction(r, 1, 40031));
        routes.put("/api/channel/subscribe", this::subscribe);
        routes.put("/api/channel/unsubscribe", this::unsubscribe);
        routes.put("/api/member/query", this::memberQuery);
        routes.put("/api/member/search", this::memberSearch);
        routes.put("/api/organization", this::organization);
        routes.put("/api/profile", r -> userJson(users.get(r.userId)).put("tel", users.get(r.userId).getString("tel")));
        routes.put("/api/profile/update", this::profileUpdate);
        routes.put("/api/profile/image", this::profileImage);
        routes.put("/api/option/user", this::userOption);
        routes.put("/api/option/group", this::groupOption);
        routes.put("/api/password", this::passwordChange);
        routes.put("/api/place/search", this::placeSearch);
        routes.put("/api/place/detail", this::placeDetail);
        routes.put("/api/feed/list", this::feedList);
        routes.put("/api/group/add", this::groupAdd);
        routes.put("/api/poll/post", this::pollPost);
        recordSeedEvents();
    }

    /** Loads seed.json and starts the HTTP server and the broker. */
    public static StubServer start() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            StubServer server = new StubServer(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
            server.startServers();
            return server;
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
    }

    void startServers() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(mqttPort));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        broker = new io.moquette.broker.Server();
        broker.startServer(new io.moquette.broker.config.MemoryConfig(properties), java.util.Collections.singletonList(chat));
        chat.broker = broker;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getMqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    /** True once the client has subscribed to the topic on the broker. */
    public boolean isSubscribed(String clientId, String topic) {
        return chat.subscriptions.contains(clientId + " " + topic);
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("web " + server.getBaseUrl());
        System.out.println("mqtt " + server.getMqttUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- requests

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        int status = 200;
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(uploadDir, new File(path.substring(7)).getName()));
                return;
            }
            if (path.startsWith("/web/")) {
                sendPage(exchange, path);
                return;
            }
            Route route = openRoutes.get(path);
            Request request = read(exchange);
            if (route == null) {
                route = routes.get(path);
                if (route == null) {
                    throw new ApiError(404, 40000, "no such request: " + path);
                }
                String key = request.userId == null ? null : keys.get(request.userId);
                if (key == null || !key.equals(exchange.getRequestHeaders().getFirst("X-Access-Key"))) {
                    throw new ApiError(401, KEY_NOT_VALID, "access key not valid");
                }
            }
            synchronized (this) {
                reply = route.handle(request);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = json("code", e.code, "message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = json("code", 50000, "message", String.valueOf(e));
        }
        byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Request read(HttpExchange exchange) throws IOException, JSONException {
        Request request = new Request();
        request.userId = exchange.getRequestHeaders().getFirst("X-User-Id");
        byte[] bytes = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(request, bytes, type.substring(type.indexOf("boundary=") + 9));
        } else if (bytes.length > 0) {
            request.body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
        return request;
    }

    /** Reads the form's fields into body and stores its file part under the upload folder. */
    private void readMultipart(Request request, byte[] bytes, String boundary) throws IOException, JSONException {
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = between(head, "name=\"");
            String fileName = between(head, "filename=\"");
            if (fileName == null) {
                request.body.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                request.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                request.file = new File(uploadDir, UUID.randomUUID().toString().substring(0, 8) + "_" + new File(request.fileName).getName());
                Files.write(request.file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start);
        return from < 0 ? null : text.substring(from + start.length(), text.indexOf('"', from + start.length()));
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ---- login and session

    private Object login(Request request) throws ApiError, JSONException {
        String userId = request.body.optString("userId");
        JSONObject user = users.get(userId);
        if (user == null || !user.getString("password").equals(request.body.optString("password"))) {
            throw new ApiError(401, INVALID_ID_OR_PASSWORD, "invalid id or password");
        }
        if (keys.containsKey(userId) && request.body.optInt("mode") != 2) {
            throw new ApiError(401, KEY_ALREADY_ACTIVE, "already logged in on another device");
        }
        String key = UUID.randomUUID().toString();
        keys.put(userId, key);
        JSONObject customer = data.getJSONObject("customer");
        return json("loginAccnt", userId, "userId", userId, "userNameReal", user.getString("userNameReal"),
                "userName", user.getString("userName"), "thumbUrl", user.optString("thumbUrl"),
                "custId", customer.getString("custId"), "userNo", user.optString("userNo"),
                "serverTime", System.currentTimeMillis(),
                "client", json("clientId", userId + "-" + key.substring(0, 8), "accessKey", key),
                "option", json("userOption", user.getJSONObject("userOption"), "groupOptions", groupOptions(userId)),
                "custOpts", customer.getJSONArray("custOpts"));
    }

    private JSONArray groupOptions(String userId) throws JSONException {
        JSONArray options = new JSONArray();
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (contains(group.getJSONArray("members"), userId)) {
                JSONObject option = json("grpId", group.getString("grpId"), "pushAlarmYn", 1, "feedAlarmYn", 1, "cmntAlarmYn", 1, "chatAlarmYn", 1);
                JSONObject saved = users.get(userId).has("groupOptions") ? users.get(userId).getJSONObject("groupOptions").optJSONObject(group.getString("grpId")) : null;
                for (java.util.Iterator<String> it = saved == null ? java.util.Collections.<String>emptyIterator() : saved.keys(); it.hasNext(); ) {
                    String key = it.next();
                    option.put(key, saved.get(key));
                }
                options.put(option);
            }
        }
        return options;
    }

    private Object logout(Request request) {
        keys.remove(request.userId);
        return json("userId", request.userId);
    }

    private Object agreement(Request request) throws JSONException {
        users.get(request.userId).put("agreed", true);
        return json("rtnCode", "success", "msg", "");
    }

    /** Notices the user has not read, and running polls the user has not joined. */
    private Object unreadCount(Request request) throws JSONException {
        int notices = 0;
        JSONArray list = data.getJSONArray("notices");
        for (int i = 0; i < list.length(); i++) {
            if (!contains(list.getJSONObject(i).getJSONArray("readUsers"), request.userId)) {
                notices++;
            }
        }
        int polls = 0;
        list = data.getJSONArray("polls");
        for (int i = 0; i < list.length(); i++) {
            JSONObject poll = list.getJSONObject(i);
            if (poll.getInt("pollStatus") == 0 && !poll.getJSONObject("votes").has(request.userId)) {
                polls++;
            }
        }
        return json("notice", notices, "poll", polls);
    }

    private Object pushToken(Request request) throws JSONException {
        users.get(request.userId).put("pushToken", request.body.getString("token"));
        return json("status", "200");
    }

    /** A one-to-one chat is named after the other member. */
    private Object chatName(Request request) throws ApiError, JSONException {
        JSONObject other = users.get(request.body.optString("otherUserId"));
        if (other == null) {
            throw new ApiError(400, 40034, "no such member");
        }
        return json("oneToOneChatName", other.getString("userName"));
    }

    // ---- uploads

    private Object chatUpload(Request request) throws ApiError, JSONException {
        String url = storedUrl(request);
        int contentType = request.body.optInt("contentType", 10);
        String name = request.fileName;
        return json("contentType", contentType, "webUrl", url, "addThumbFile", json("thumbUrl", contentType == 10 ? "" : url),
                "fileName", name, "fileExt", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
    }

    private Object feedUpload(Request request) throws ApiError, JSONException {
        int seq = fileSeq.getAndIncrement();
        JSONObject file = storedFile(request, "F" + seq);
        data.getJSONObject("files").put(String.valueOf(seq), file);
        return json("fileKey", "F" + seq, "fileSeq", seq, "thumbUrl", file.getString("thumbUrl"), "webUrl", file.getString("webUrl"));
    }

    /** The stored upload's record, with an image's width and height (0 for other files). */
    private JSONObject storedFile(Request request, String fileId) throws ApiError, JSONException {
        String url = storedUrl(request);
        JSONObject file = json("fileId", fileId, "fileName", request.fileName, "fileSize", request.file.length(), "webUrl", url, "thumbUrl", url);
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(request.file);
            return file.put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight());
        } catch (IOException e) {
            throw new ApiError(400, 40000, "not an image");
        }
    }

    private String storedUrl(Request request) throws ApiError {
        if (request.file == null) {
            throw new ApiError(400, 40000, "no file");
        }
        return "/files/" + request.file.getName();
    }

    // ---- directory

    /** The member directory as the user sees it: all members, the user's groups, the channels and the menus. */
    private Object sync(Request request) throws JSONException {
        JSONArray userList = new JSONArray();
        for (JSONObject user : users.values()) {
            // The user's own number is shown to the user even when it is hidden from the others.
            userList.put(user.getString("userId").equals(request.userId) ? userJson(user).put("tel", user.getString("tel")) : userJson(user));
        }
        JSONArray groupList = new JSONArray();
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray members = group.getJSONArray("members");
            if (contains(members, request.userId)) {
                groupList.put(json("groupId", group.getString("grpId"), "groupName", group.getString("grpName"),
                        "groupType", group.getInt("grpType"), "groupOrder", i, "memberCount", members.length(),
                        "leaderYn", request.userId.equals(group.optString("ownerId")) ? 1 : 0, "groupChatYn", 1));
            }
        }
        JSONArray channelList = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            channelList.put(json("channelId", channel.getString("chnlId"), "channelName", channel.getString("chnlName"),
                    "channelType", channel.getInt("chnlType"), "channelOrder", i, "channelState", channel.optInt("chnlState"),
                    "subscribeYn", contains(channel.getJSONArray("subscribers"), request.userId) ? 1 : 0));
        }
        JSONArray menuList = new JSONArray();
        JSONArray menus = data.getJSONArray("extendMenus");
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            menuList.put(json("menuCode", menu.getString("menuCode"), "menuName", menu.getString("menuName"),
                    "menuType", menu.getInt("menuType"), "menuOrder", i, "linkType", menu.getString("linkType"),
                    "linkText", menu.getString("linkText").replace("{base}", getBaseUrl()), "downloadUrl", menu.optString("downloadUrl").replace("{base}", getBaseUrl())));
        }
        return json("users", userList, "groups", groupList, "channels", channelList, "menus", menuList);
    }

    JSONObject userJson(JSONObject user) throws JSONException {
        return json("userId", user.getString("userId"), "userName", user.getString("userName"), "userNameReal", user.getString("userNameReal"),
                "deptName", deptName(user.getString("deptCode")), "tel", user.getInt("telOpenYn") == 1 ? user.getString("tel") : "",
                "email", user.getString("email"), "thumbUrl", user.optString("thumbUrl"), "imageUrl", user.optString("thumbUrl"), "telOpenYn", user.getInt("telOpenYn"),
                "chattingAllowYn", user.optInt("chattingAllowYn", 1), "appInstallYn", 1, "userSortSeq", user.optString("userNo"));
    }

    private String deptName(String deptCode) throws JSONException {
        JSONArray list = data.getJSONArray("departments");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("deptCode").equals(deptCode)) {
                return list.getJSONObject(i).getString("deptName");
            }
        }
        return "";
    }

    /** The members of one group, to its members only. */
    private Object groupMembers(Request request) throws ApiError, JSONException {
        JSONObject group = group(request.body.optString("groupId"));
        JSONArray members = group.getJSONArray("members");
        if (!contains(members, request.userId)) {
            throw new ApiError(403, 40300, "not a member of this group");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            JSONObject user = users.get(members.getString(i));
            JSONObject member = userJson(user);
            member.put("grpId", group.getString("grpId")).put("grpName", group.getString("grpName"))
                    .put("leaderType", user.getString("userId").equals(group.optString("ownerId")) ? 1 : 0)
                    .put("mbrStatus", 1).put("state", "N").put("user", userJson(user));
            list.put(member);
        }
        return json("groupMembers", list);
    }

    JSONObject group(String groupId) throws ApiError, JSONException {
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("grpId").equals(groupId)) {
                return groups.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40400, "no such group");
    }

    // ---- feeds

    /** Stores a feed post; its files are the uploads named by fileSeq, answered by their seq. */
    private Object feedPost(Request request) throws ApiError, JSONException {
        JSONObject feed = storeFeed(request, "post");
        JSONArray files = new JSONArray();
        JSONArray sent = request.body.optJSONArray("files");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject file = data.getJSONObject("files").optJSONObject(String.valueOf(sent.getJSONObject(i).optInt("fileSeq")));
            if (file == null) {
                throw new ApiError(400, 40001, "no such upload");
            }
            files.put(new JSONObject(file.toString()).put("seq", sent.getJSONObject(i).getInt("seq"))
                    .put("contentType", sent.getJSONObject(i).getInt("contentType")));
        }
        feed.put("files", files);
        return json("feedId", feed.getString("feedId"), "regDatetime", feed.getLong("regDatetime"),
                "updDatetime", feed.getLong("updDatetime"), "files", files);
    }

    private Object feedShare(Request request) throws ApiError, JSONException {
        if (request.body.optString("shareFeedId").isEmpty()) {
            throw new ApiError(400, 40002, "no feed to share");
        }
        JSONObject original = feed(request.body.getString("shareFeedId"));
        for (String key : new String[] {"title", "message", "sumupText", "contentType", "files", "place"}) {
            request.body.putOpt(key, original.opt(key));
        }
        request.body.put("feedType", 2).put("share", original.has("share") ? original.get("share") : json("feedId", original.getString("feedId"), "feedType", original.optInt("feedType"),
                "senderId", original.getString("regUserId"), "senderName", users.get(original.getString("regUserId")).getString("userName"),
                "timeStampe", original.getLong("regDatetime")));
        JSONObject feed = storeFeed(request, "share");
        return json("feedId", feed.getString("feedId"), "regDatetime", feed.getLong("regDatetime"), "updDatetime", feed.getLong("updDatetime"));
    }

    private JSONObject storeFeed(Request request, String kind) throws ApiError, JSONException {
        JSONArray recipients = request.body.optJSONArray("recipients");
        if (recipients == null || recipients.length() == 0) {
            throw new ApiError(400, 40003, "no recipients");
        }
        JSONArray feeds = data.has("feeds") ? data.getJSONArray("feeds") : new JSONArray();
        data.put("feeds", feeds);
        long now = System.currentTimeMillis();
        JSONObject feed = new JSONObject(request.body.toString()).put("kind", kind).put("feedId", "FD" + (feeds.length() + 1))
                .put("regUserId", request.userId).put("regDatetime", now).put("updDatetime", now).put("comments", new JSONArray());
        feeds.put(feed);
        notify(readers(recipients), request.userId, "share".equals(kind) ? 21 : 20, feed.getString("feedId"),
                new JSONObject(feed.toString()).put("regUserName", users.get(request.userId).getString("userName"))
                        .put("senderId", request.userId).put("senderName", users.get(request.userId).getString("userName")));
        return feed;
    }

    /** The members a feed reaches: each recipient member, group's members or channel's subscribers. */
    private java.util.Set<String> readers(JSONArray recipients) throws JSONException {
        java.util.Set<String> set = new java.util.TreeSet<>();
        for (int i = 0; i < recipients.length(); i++) {
            String id = recipients.getJSONObject(i).optString("recipientId");
            set.add(id);
            for (String list : new String[] {"groups", "channels"}) {
                JSONArray all = data.getJSONArray(list);
                for (int k = 0; k < all.length(); k++) {
                    JSONObject each = all.getJSONObject(k);
                    JSONArray members = each.optJSONArray(id.equals(each.optString("grpId")) ? "members" : id.equals(each.optString("chnlId")) ? "subscribers" : "");
                    for (int m = 0; members != null && m < members.length(); m++) {
                        set.add(members.getString(m));
                    }
                }
            }
        }
        return set;
    }

    /** Stores a comment on a stored feed, with the upload named by fileSeq as its image. */
    private Object feedComment(Request request) throws ApiError, JSONException {
        JSONObject feed = null;
        JSONArray feeds = data.optJSONArray("feeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("feedId").equals(request.body.optString("feedId"))) {
                feed = feeds.getJSONObject(i);
            }
        }
        if (feed == null) {
            throw new ApiError(404, 40401, "no such feed");
        }
        JSONArray comments = feed.getJSONArray("comments");
        long now = System.currentTimeMillis();
        JSONObject comment = json("feedCmntId", feed.getString("feedId") + "-C" + (comments.length() + 1), "commentContent",
                request.body.optString("comment"), "regUserId", request.userId, "regDatetime", now, "updDatetime", now);
        if (request.body.has("fileSeq")) {
            comment.put("file", data.getJSONObject("files").optJSONObject(String.valueOf(request.body.getInt("fileSeq"))));
        }
        comments.put(comment);
        feed.put("updDatetime", now);
        notify(java.util.Collections.singleton(feed.getString("regUserId")), request.userId, 30, comment.getString("feedCmntId"),
                new JSONObject(comment.toString()).put("feedId", feed.getString("feedId")).put("regUserName", users.get(request.userId).getString("userName")));
        return comment;
    }

    /** The feeds that reach the user changed since the given time, with comments, readers and likers; deleted ones by id. */
    private Object feedList(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray feeds = data.optJSONArray("feeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            boolean hidden = feed.has("hiddenFor") && contains(feed.getJSONArray("hiddenFor"), request.userId);
            if (feed.getLong("updDatetime") > request.body.optLong("since") && (readers(feed.getJSONArray("recipients")).contains(request.userId)
                    || request.userId.equals(feed.getString("regUserId")))) {
                if (hidden) {
                    deleted.put(feed.getString("feedId"));
                    continue;
                }
                JSONObject out = new JSONObject(feed.toString()).put("feedComments", new JSONArray()).put("feedSymps", new JSONArray());
                JSONArray comments = feed.getJSONArray("comments");
                for (int k = 0; k < comments.length(); k++) {
                    out.getJSONArray("feedComments").put(new JSONObject(comments.getJSONObject(k).toString()).put("feedId", feed.getString("feedId"))
                            .put("regUserName", users.get(comments.getJSONObject(k).getString("regUserId")).getString("userName")));
                }
                JSONArray likes = feed.optJSONArray("likes");
                for (int k = 0; likes != null && k < likes.length(); k++) {
                    out.getJSONArray("feedSymps").put(json("userId", likes.getString(k)));
                }
                JSONArray reads = feed.has("reads") ? feed.getJSONArray("reads") : new JSONArray();
                JSONArray readers = new JSONArray();
                for (int k = 0; k < reads.length(); k++) {
                    readers.put(json("userId", reads.getString(k)));
                }
                list.put(out.put("feedReads", readers));
            }
        }
        return json("feeds", list, "deletedFeedIds", deleted);
    }

    /** Adds members to the group, for its members; the reply is the group with all its members. */
    private Object groupAdd(Request request) throws ApiError, JSONException {
        JSONObject group = group(request.body.optString("groupId"));
        JSONArray members = group.getJSONArray("members");
        if (!contains(members, request.userId)) {
            throw new ApiError(403, 40300, "not a member of this group");
        }
        JSONArray ids = request.body.optJSONArray("userIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!users.containsKey(ids.getString(i))) {
                throw new ApiError(400, 40034, "no such member");
            }
            if (!contains(members, ids.getString(i))) {
                members.put(ids.getString(i));
            }
        }
        JSONArray list = ((JSONObject) groupMembers(request)).getJSONArray("groupMembers");
        return json("grpId", group.getString("grpId"), "grpName", group.getString("grpName"), "grpType", group.getInt("grpType"),
                "mbrCnt", list.length(), "leaderYn", request.userId.equals(group.optString("ownerId")) ? 1 : 0, "grpChatYn", 1,
                "chattRoomId", group.getString("grpId"), "members", list);
    }

    /** Opens a poll with a title, an end after its start, and items; its electors are told. */
    private Object pollPost(Request request) throws ApiError, JSONException {
        JSONObject body = request.body;
        if (body.optString("pollTitle").trim().isEmpty() || body.optJSONArray("items") == null || body.getJSONArray("items").length() == 0
                || body.optLong("endDatetime") <= body.optLong("startDatetime")) {
            throw new ApiError(400, 40000, "a poll needs a title, items and an end after its start");
        }
        JSONArray polls = data.getJSONArray("polls");
        JSONObject poll = json("pollId", "P" + (polls.length() + 1), "userId", request.userId, "grpId", body.optString("grpId"),
                "pollTitle", body.getString("pollTitle"), "pollContent", body.optString("pollContent"), "startDatetime", body.getLong("startDatetime"),
                "endDatetime", body.getLong("endDatetime"), "pollStatus", 0, "pollShareYn", body.optInt("pollShareYn", 0),
                "items", body.getJSONArray("items"), "votes", new JSONObject());
        polls.put(poll);
        notify(electors(poll), request.userId, 80, poll.getString("pollId"),
                json("pollId", poll.getString("pollId"), "pollTitle", poll.getString("pollTitle"), "userId", request.userId));
        return json("status", "200", "pollId", poll.getString("pollId"));
    }

    /** Likes or unlikes a feed; each member counts once. */
    private Object like(Request request, boolean like) throws ApiError, JSONException {
        JSONObject feed = feed(request.body.optString("feedId"));
        JSONArray likes = feed.has("likes") ? feed.getJSONArray("likes") : new JSONArray();
        feed.put("likes", like == contains(likes, request.userId) ? likes : toggled(likes, request.userId));
        return json("status", "200", "likeCount", feed.getJSONArray("likes").length());
    }

    /** The user has opened the feed: one more reader. */
    private Object feedRead(Request request) throws ApiError, JSONException {
        JSONObject feed = feed(request.body.optString("feedId"));
        JSONArray reads = feed.has("reads") ? feed.getJSONArray("reads") : new JSONArray();
        feed.put("reads", contains(reads, request.userId) ? reads : reads.put(request.userId));
        return json("status", "200", "readCount", reads.length());
    }

    private Object commentDelete(Request request) throws ApiError, JSONException {
        JSONObject[] found = comment(request.body.optString("commentId"), request.userId);
        JSONArray comments = found[0].getJSONArray("comments");
        comments.remove(indexOf(comments, found[1]));
        return json("status", "200");
    }

    /** Edits the author's comment: new text, and a new uploaded image, the kept one, or none. */
    private Object commentUpdate(Request request) throws ApiError, JSONException {
        JSONObject comment = comment(request.body.optString("commentId"), request.userId)[1];
        comment.put("commentContent", request.body.optString("comment")).put("updDatetime", System.currentTimeMillis());
        if (request.file != null) {
            comment.put("file", storedFile(request, "F" + fileSeq.getAndIncrement()));
        } else if (request.body.optString("attachImageUrl").isEmpty()) {
            comment.remove("file");
        }
        return comment;
    }

    /** Hides a channel's feeds from the user's timeline. */
    private Object channelFeedsDelete(Request request) throws JSONException {
        JSONArray feeds = data.optJSONArray("feeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            if (sentTo(feed, request.body.optString("channelId"))) {
                feed.put("hiddenFor", feed.optJSONArray("hiddenFor") == null ? new JSONArray().put(request.userId) : feed.getJSONArray("hiddenFor").put(request.userId));
            }
        }
        return json("status", "200");
    }

    private static boolean sentTo(JSONObject feed, String recipientId) throws JSONException {
        JSONArray recipients = feed.optJSONArray("recipients");
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            if (recipientId.equals(recipients.getJSONObject(i).optString("recipientId"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject feed(String feedId) throws ApiError, JSONException {
        JSONArray feeds = data.optJSONArray("feeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("feedId").equals(feedId)) {
                return feeds.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40025, "no such feed");
    }

    /** The feed and the comment with this id, which only its author may change. */
    private JSONObject[] comment(String commentId, String userId) throws ApiError, JSONException {
        JSONObject feed = feed(commentId.contains("-C") ? commentId.substring(0, commentId.indexOf("-C")) : "");
        JSONArray comments = feed.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("feedCmntId").equals(commentId)) {
                if (!comments.getJSONObject(i).getString("regUserId").equals(userId)) {
                    throw new ApiError(403, 40300, "not the author of this comment");
                }
                return new JSONObject[] {feed, comments.getJSONObject(i)};
            }
        }
        throw new ApiError(404, 40401, "no such comment");
    }

    // ---- tickets and pages

    /** A one-time ticket for the session's user, for a ticketed page such as /web/conn/qr. */
    private Object ticket(Request request) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, request.userId);
        return json("status", "200", "ticket", ticket);
    }

    private Object webPage(Request request) throws JSONException {
        JSONObject page = data.getJSONObject("webPage");
        return json("title", page.getString("title"), "url", getBaseUrl() + page.getString("path"));
    }

    /** /web/conn/qr takes a valid ticket once and shows whose it is; other pages come from the seed. */
    private void sendPage(HttpExchange exchange, String path) throws IOException {
        String html = null;
        int status = 200;
        synchronized (this) {
            if (path.equals("/web/conn/qr")) {
                java.util.regex.Matcher ticket = java.util.regex.Pattern.compile("(?:^|&)ticket=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                String userId = ticket.find() ? tickets.remove(ticket.group(1)) : null;
                html = userId == null ? "<h1>Invalid ticket</h1>" : "<h1>Check-in</h1><p>" + users.get(userId).optString("userNameReal") + "</p>";
                status = userId == null ? 403 : 200;
            } else {
                JSONObject pages = data.optJSONObject("pages");
                html = pages == null ? null : pages.optString(path, null);
                status = html == null ? 404 : 200;
            }
        }
        byte[] body = ("<html><body>" + (html == null ? "<h1>Not found</h1>" : html) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- notifications

    /**
     * Records an event for each recipient but its sender, as the message that Notification.parse reads,
     * and once the broker runs publishes it on the recipient's own topic.
     */
    void notify(Iterable<String> recipients, String senderId, int type, String id, JSONObject contents) throws JSONException {
        JSONArray list = data.getJSONArray("notifications");
        String message = json("id", id, "type", type, "contents", contents).toString();
        for (String userId : recipients) {
            if (!userId.equals(senderId) && users.containsKey(userId)) {
                list.put(json("pushId", String.valueOf(list.length() + 1), "userId", userId, "regUserId", senderId, "eventType", type,
                        "alarmTimestamp", System.currentTimeMillis(), "readYn", 0, "delYn", 0, "message", message));
                if (chat.broker != null) {
                    chat.publish(userId, message);
                }
            }
        }
    }

    /** The seeded notices, polls and group invitations are events like any other. */
    private void recordSeedEvents() throws JSONException {
        data.put("notifications", new JSONArray());
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            notify(users.keySet(), notice.getString("sendUserId"), 40, notice.getString("notiMsgId"), json("notiMsgId", notice.getString("notiMsgId"),
                    "notiTitle", notice.getString("notiTitle"), "sendUserName", users.get(notice.getString("sendUserId")).getString("userName")));
        }
        JSONArray polls = data.getJSONArray("polls");
        for (int i = 0; i < polls.length(); i++) {
            JSONObject poll = polls.getJSONObject(i);
            notify(electors(poll), poll.getString("userId"), 80, poll.getString("pollId"),
                    json("pollId", poll.getString("pollId"), "pollTitle", poll.getString("pollTitle"), "userId", poll.getString("userId")));
        }
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray invited = groups.getJSONObject(i).optJSONArray("invited");
            for (int k = 0; invited != null && k < invited.length(); k++) {
                invite(groups.getJSONObject(i), invited.getString(k));
            }
        }
    }

    private void invite(JSONObject group, String userId) throws JSONException {
        JSONObject member = userJson(users.get(userId));
        member.put("grpId", group.getString("grpId")).put("grpName", group.getString("grpName")).put("leaderType", 0)
                .put("mbrStatus", 0).put("user", userJson(users.get(userId)));
        notify(java.util.Collections.singleton(userId), group.getString("ownerId"), 60, group.getString("grpId"), member);
    }

    private java.util.List<JSONObject> notificationsOf(String userId) throws JSONException {
        java.util.List<JSONObject> mine = new java.util.ArrayList<>();
        JSONArray list = data.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("userId").equals(userId) && list.getJSONObject(i).getInt("delYn") == 0) {
                mine.add(list.getJSONObject(i));
            }
        }
        return mine;
    }

    /** The user's notifications since the given time, and the server's time to ask from next. */
    private Object notifications(Request request) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject push : notificationsOf(request.userId)) {
            if (push.getLong("alarmTimestamp") > request.body.optLong("since")) {
                list.put(push);
            }
        }
        return json("nowDatetime", now, "list", list);
    }

    /** The user's unread notifications. */
    private Object notificationCheck(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject push : notificationsOf(request.userId)) {
            if (push.getInt("readYn") == 0) {
                list.put(push);
            }
        }
        return json("status", "200", "list", list);
    }

    private Object notificationRemove(Request request) throws ApiError, JSONException {
        push(request.userId, request.body.optString("pushId")).put("delYn", 1);
        return json("status", "200");
    }

    private Object notificationsAll(Request request, String flag) throws JSONException {
        for (JSONObject push : notificationsOf(request.userId)) {
            push.put(flag, 1);
        }
        return json("status", "200");
    }

    private JSONObject push(String userId, String pushId) throws ApiError, JSONException {
        for (JSONObject push : notificationsOf(userId)) {
            if (push.getString("pushId").equals(pushId)) {
                return push;
            }
        }
        throw new ApiError(404, 40400, "no such notification");
    }

    // ---- groups

    /** Answers an invitation: accepting joins the group and returns it with its members. */
    private Object groupAnswer(Request request, boolean accept) throws ApiError, JSONException {
        JSONObject group = group(request.body.optString("groupId"));
        JSONArray invited = group.optJSONArray("invited");
        if (invited == null || !contains(invited, request.userId)) {
            throw new ApiError(400, 40048, "no open invitation");
        }
        if (!request.body.optString("pushId").isEmpty()) {
            push(request.userId, request.body.optString("pushId")).put("readYn", 1);
        }
        invited.remove(indexOf(invited, request.userId));
        if (!accept) {
            return json("status", "200");
        }
        group.getJSONArray("members").put(request.userId);
        JSONArray members = ((JSONObject) groupMembers(request)).getJSONArray("groupMembers");
        return json("grpId", group.getString("grpId"), "grpName", group.getString("grpName"), "grpType", group.getInt("grpType"),
                "mbrCnt", members.length(), "leaderYn", 0, "grpChatYn", 1, "chattRoomId", group.getString("grpId"), "members", members);
    }

    private Object groupLeave(Request request) throws ApiError, JSONException {
        JSONArray members = group(request.body.optString("groupId")).getJSONArray("members");
        if (!contains(members, request.userId)) {
            throw new ApiError(400, 40034, "not a member of this group");
        }
        members.remove(indexOf(members, request.userId));
        return json("status", "200");
    }

    /** Closes a group; only its owner may. */
    private Object groupDrop(Request request) throws ApiError, JSONException {
        JSONObject group = group(request.body.optString("groupId"));
        if (!request.userId.equals(group.optString("ownerId"))) {
            throw new ApiError(403, 40300, "only the owner may close the group");
        }
        JSONArray groups = data.getJSONArray("groups");
        groups.remove(indexOf(groups, group));
        return json("status", "200");
    }

    /** Invites by e-mail: a member with that address gets an invitation; any other address is kept on the group as invited by mail. */
    private Object groupInvite(Request request) throws ApiError, JSONException {
        JSONObject group = group(request.body.optString("groupId"));
        if (!contains(group.getJSONArray("members"), request.userId)) {
            throw new ApiError(403, 40300, "not a member of this group");
        }
        JSONArray emails = request.body.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject user = null;
            for (JSONObject each : users.values()) {
                user = each.getString("email").equalsIgnoreCase(emails.getString(i)) ? each : user;
            }
            if (user == null) {
                group.put("outsiders", (group.has("outsiders") ? group.getJSONArray("outsiders") : new JSONArray()).put(emails.getString(i)));
            } else if (!contains(group.getJSONArray("members"), user.getString("userId"))) {
                group.put("invited", (group.has("invited") ? group.getJSONArray("invited") : new JSONArray()).put(user.getString("userId")));
                invite(group, user.getString("userId"));
            }
        }
        return json("status", 200);
    }

    // ---- notices

    private boolean visible(JSONObject notice, String userId, String category) throws JSONException {
        return (category.isEmpty() || category.equals(notice.getString("category"))) && !contains(notice.getJSONArray("deletedUsers"), userId);
    }

    /** One page (from 1) of the category's notices, newest first, with the unread count of the category. */
    private Object noticeList(Request request) throws JSONException {
        String category = request.body.optString("category");
        String search = request.body.optString("search").toLowerCase();
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        int unread = 0;
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (visible(notice, request.userId, category)) {
                unread += contains(notice.getJSONArray("readUsers"), request.userId) ? 0 : 1;
                if ((notice.getString("notiTitle") + "\n" + notice.getString("notiMessage")).toLowerCase().contains(search)) {
                    found.add(notice);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("issueDatetime"), a.optLong("issueDatetime")));
        JSONArray list = new JSONArray();
        for (JSONObject notice : page(found, request.body.optInt("page", 1), request.body.optInt("count", 20))) {
            list.put(noticeJson(notice, request.userId).put("fileCnt", notice.getJSONArray("files").length()));
        }
        return json("unreadCount", unread, "list", list);
    }

    private JSONObject noticeJson(JSONObject notice, String userId) throws JSONException {
        return json("notiMsgId", notice.getString("notiMsgId"), "sendUserId", notice.getString("sendUserId"),
                "sendUserName", users.get(notice.getString("sendUserId")).getString("userName"), "notiTitle", notice.getString("notiTitle"),
                "issueDatetime", notice.getLong("issueDatetime"), "readCnt", notice.getJSONArray("readUsers").length(),
                "readYn", contains(notice.getJSONArray("readUsers"), userId) ? 1 : 0);
    }

    /** A notice as it stood before this read, which marks it read. */
    private Object noticeDetail(Request request) throws ApiError, JSONException {
        JSONObject notice = notice(request.body.optString("noticeId"), request.userId);
        JSONObject detail = noticeJson(notice, request.userId).put("notiMessage", notice.getString("notiMessage"))
                .put("htmlYn", notice.getInt("htmlYn")).put("files", notice.getJSONArray("files"));
        if (!contains(notice.getJSONArray("readUsers"), request.userId)) {
            notice.getJSONArray("readUsers").put(request.userId);
        }
        return detail;
    }

    private JSONObject notice(String noticeId, String userId) throws ApiError, JSONException {
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            if (notices.getJSONObject(i).getString("notiMsgId").equals(noticeId) && visible(notices.getJSONObject(i), userId, "")) {
                return notices.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40047, "no such notice");
    }

    /** Removes the notices, ids joined by commas, from the user's list. */
    private Object noticeDelete(Request request) throws ApiError, JSONException {
        for (String id : request.body.optString("noticeIds").split(",")) {
            notice(id.trim(), request.userId).getJSONArray("deletedUsers").put(request.userId);
        }
        return json("status", "200");
    }

    /** Marks every notice of the category that the user still sees: read, or deleted. */
    private Object noticesAll(Request request, String list) throws JSONException {
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (visible(notice, request.userId, request.body.optString("category")) && !contains(notice.getJSONArray(list), request.userId)) {
                notice.getJSONArray(list).put(request.userId);
            }
        }
        return json("status", "200");
    }

    static <T> java.util.List<T> page(java.util.List<T> all, int page, int count) {
        int from = Math.max(0, (page - 1) * count);
        return from >= all.size() ? new java.util.ArrayList<T>() : all.subList(from, Math.min(all.size(), from + count));
    }

    // ---- polls

    /** 0 not started, 1 running, 2 ended; times are in ms. */
    static int progress(JSONObject poll) throws JSONException {
        long now = System.currentTimeMillis();
        return now < poll.getLong("startDatetime") ? 0 : now > poll.getLong("endDatetime") ? 2 : 1;
    }

    /** Who may vote: the poll's group, or every member. */
    private java.util.Set<String> electors(JSONObject poll) throws JSONException {
        java.util.Set<String> set = new java.util.TreeSet<>();
        if (poll.optString("grpId").isEmpty()) {
            set.addAll(users.keySet());
        } else {
            JSONArray groups = data.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).getString("grpId").equals(poll.getString("grpId"))) {
                    JSONArray members = groups.getJSONObject(i).getJSONArray("members");
                    for (int k = 0; k < members.length(); k++) {
                        set.add(members.getString(k));
                    }
                }
            }
        }
        return set;
    }

    private JSONObject poll(String pollId) throws ApiError, JSONException {
        JSONArray polls = data.getJSONArray("polls");
        for (int i = 0; i < polls.length(); i++) {
            JSONObject poll = polls.getJSONObject(i);
            if (poll.getString("pollId").equals(pollId)) {
                if (poll.getInt("pollStatus") == 2) {
                    throw new ApiError(404, 40026, "poll deleted");
                }
                return poll;
            }
        }
        throw new ApiError(404, 40026, "no such poll");
    }

    private JSONObject pollHead(JSONObject poll, String userId) throws JSONException {
        return json("pollId", poll.getString("pollId"), "userId", poll.getString("userId"), "pollTitle", poll.getString("pollTitle"),
                "pollContent", poll.getString("pollContent"), "startDatetime", poll.getLong("startDatetime"), "endDatetime", poll.getLong("endDatetime"),
                "pollStatus", String.valueOf(poll.getInt("pollStatus")), "pollProgress", String.valueOf(progress(poll)),
                "pollJoinYn", poll.getJSONObject("votes").has(userId) ? 1 : 0, "pollShareYn", poll.getInt("pollShareYn"),
                "pollElecCnt", electors(poll).size(), "pollJoinCnt", poll.getJSONObject("votes").length());
    }

    /** Running (category 0) or ended or stopped (1) polls, of one group or all, newest first, one page from 1. */
    private Object pollList(Request request) throws JSONException {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        int noJoin = 0;
        JSONArray polls = data.getJSONArray("polls");
        for (int i = 0; i < polls.length(); i++) {
            JSONObject poll = polls.getJSONObject(i);
            boolean ended = poll.getInt("pollStatus") == 1 || progress(poll) == 2;
            if (poll.getInt("pollStatus") == 2 || !electors(poll).contains(request.userId)) {
                continue;
            }
            noJoin += !ended && !poll.getJSONObject("votes").has(request.userId) ? 1 : 0;
            if ((request.body.optInt("category") == 1) == ended
                    && (!request.body.has("groupId") || request.body.getString("groupId").equals(poll.optString("grpId")))) {
                found.add(poll);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("startDatetime"), a.optLong("startDatetime")));
        JSONArray list = new JSONArray();
        for (JSONObject poll : page(found, request.body.optInt("page", 1), request.body.optInt("count", 20))) {
            list.put(pollHead(poll, request.userId));
        }
        return json("noJoinCount", noJoin, "list", list);
    }

    /** The poll with each option's count and rate, the user's own answers, and the written answers. */
    private JSONObject pollDetail(JSONObject poll, String userId) throws JSONException {
        JSONObject detail = pollHead(poll, userId);
        JSONObject votes = poll.getJSONObject("votes");
        JSONObject mine = votes.optJSONObject(userId);
        JSONArray items = new JSONArray();
        JSONArray pollItems = poll.getJSONArray("items");
        for (int i = 0; i < pollItems.length(); i++) {
            JSONObject item = pollItems.getJSONObject(i);
            String no = String.valueOf(item.getInt("pollItemNo"));
            JSONObject out = json("pollItemNo", item.getInt("pollItemNo"), "pollItemType", String.valueOf(item.getInt("pollItemType")),
                    "pollItemName", item.getString("pollItemName"), "pollAnswer", mine == null ? "" : mine.optString(no));
            JSONArray answers = new JSONArray();
            java.util.Map<String, Integer> counts = new HashMap<>();
            int voters = 0;
            for (java.util.Iterator<String> it = votes.keys(); it.hasNext(); ) {
                String answer = votes.getJSONObject(it.next()).optString(no);
                answers.put(answer);
                voters += answer.isEmpty() ? 0 : 1;
                for (String opt : answer.split(",")) {
                    counts.merge(opt.trim(), 1, Integer::sum);
                }
            }
            JSONArray opts = item.optJSONArray("opts");
            if (opts == null) {
                out.put("answers", answers);
            } else {
                JSONArray outOpts = new JSONArray();
                for (int k = 0; k < opts.length(); k++) {
                    String optNo = String.valueOf(opts.getJSONObject(k).getInt("pollOptNo"));
                    int count = counts.getOrDefault(optNo, 0);
                    outOpts.put(new JSONObject(opts.getJSONObject(k).toString()).put("pollAnswerCnt", count)
                            .put("pollAnswerRt", voters == 0 ? 0 : count * 100 / voters)
                            .put("checkYn", mine != null && java.util.Arrays.asList(mine.optString(no).split(",")).contains(optNo) ? 1 : 0));
                }
                out.put("opts", outOpts);
            }
            items.put(out);
        }
        return detail.put("items", items);
    }

    /** One vote a member, while the poll runs, with an existing option for each choice item. */
    private Object pollVote(Request request) throws ApiError, JSONException {
        JSONObject poll = poll(request.body.optString("pollId"));
        if (poll.getInt("pollStatus") == 1 || progress(poll) != 1) {
            throw new ApiError(400, 40027, "poll not running");
        }
        if (!electors(poll).contains(request.userId)) {
            throw new ApiError(403, 40032, "not allowed to vote");
        }
        if (poll.getJSONObject("votes").has(request.userId)) {
            throw new ApiError(400, 40028, "already voted");
        }
        JSONObject answers = new JSONObject();
        JSONArray sent = request.body.optJSONArray("items");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            String no = String.valueOf(sent.getJSONObject(i).getInt("pollItemNo"));
            String answer = sent.getJSONObject(i).optString("pollAnswer");
            JSONObject item = null;
            for (int k = 0; k < poll.getJSONArray("items").length(); k++) {
                item = String.valueOf(poll.getJSONArray("items").getJSONObject(k).getInt("pollItemNo")).equals(no) ? poll.getJSONArray("items").getJSONObject(k) : item;
            }
            if (item == null) {
                throw new ApiError(400, 40000, "no such item " + no);
            }
            for (int k = 0; item.has("opts") && k < answer.split(",").length; k++) {
                if (!optionExists(item.getJSONArray("opts"), answer.split(",")[k].trim())) {
                    throw new ApiError(400, 40000, "no such option " + answer);
                }
            }
            answers.put(no, answer);
        }
        poll.getJSONObject("votes").put(request.userId, answers);
        return pollDetail(poll, request.userId);
    }

    private static boolean optionExists(JSONArray opts, String optNo) throws JSONException {
        for (int i = 0; i < opts.length(); i++) {
            if (String.valueOf(opts.getJSONObject(i).getInt("pollOptNo")).equals(optNo)) {
                return true;
            }
        }
        return false;
    }

    /** Those who voted ("1") or may vote and did not ("0"). */
    private Object pollVoters(Request request) throws ApiError, JSONException {
        JSONObject poll = poll(request.body.optString("pollId"));
        JSONArray list = new JSONArray();
        for (String userId : electors(poll)) {
            if (poll.getJSONObject("votes").has(userId) == "1".equals(request.body.optString("joinYn"))) {
                list.put(json("userGrpId", userId));
            }
        }
        return json("list", list);
    }

    /** Stops (1) or deletes (2) a poll; only its owner may. */
    private Object pollOwnerAction(Request request, int status, int refused) throws ApiError, JSONException {
        JSONObject poll = poll(request.body.optString("pollId"));
        if (!poll.getString("userId").equals(request.userId)) {
            throw new ApiError(403, refused, "only the owner may do this");
        }
        poll.put("pollStatus", status);
        return json("status", "200");
    }

    // ---- channels

    /** Subscribes; a channel with a join code (type 10) takes only the right code. */
    private Object subscribe(Request request) throws ApiError, JSONException {
        JSONObject channel = channel(request.body.optString("channelId"));
        if (channel.has("joinCode") && !channel.getString("joinCode").equals(request.body.optString("joinCode"))) {
            throw new ApiError(403, 40300, "wrong join code");
        }
        if (!contains(channel.getJSONArray("subscribers"), request.userId)) {
            channel.getJSONArray("subscribers").put(request.userId);
        }
        return json("status", "200");
    }

    private Object unsubscribe(Request request) throws ApiError, JSONException {
        JSONArray subscribers = channel(request.body.optString("channelId")).getJSONArray("subscribers");
        if (contains(subscribers, request.userId)) {
            subscribers.remove(indexOf(subscribers, request.userId));
        }
        return json("status", "200");
    }

    private JSONObject channel(String channelId) throws ApiError, JSONException {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("chnlId").equals(channelId)) {
                return channels.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40400, "no such channel");
    }

    // ---- members and profile

    /** Members whose names, department, open phone or e-mail contain the query. */
    private Object memberQuery(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject user : users.values()) {
            JSONObject json = userJson(user);
            String text = json.getString("userName") + "\n" + json.getString("userNameReal") + "\n" + json.getString("deptName") + "\n"
                    + json.getString("tel") + "\n" + json.getString("email");
            if (text.toLowerCase().contains(request.body.optString("query").toLowerCase())) {
                list.put(json);
            }
        }
        return json("list", list);
    }

    /** Departments (gubun "D") and members (gubun "U") whose names contain the keyword. */
    private Object memberSearch(Request request) throws JSONException {
        String keyword = request.body.optString("keyword").toLowerCase();
        JSONArray list = new JSONArray();
        JSONArray departments = data.getJSONArray("departments");
        for (int i = 0; i < departments.length(); i++) {
            if (departments.getJSONObject(i).getString("deptName").toLowerCase().contains(keyword)) {
                list.put(deptJson(departments.getJSONObject(i)));
            }
        }
        for (JSONObject user : users.values()) {
            if ((user.getString("userName") + "\n" + user.getString("userNameReal")).toLowerCase().contains(keyword)) {
                list.put(memberJson(user));
            }
        }
        return json("list", list);
    }

    /** A department (the top one when none is named): its sub-departments, its members and its path. */
    private Object organization(Request request) throws ApiError, JSONException {
        JSONArray departments = data.getJSONArray("departments");
        String code = request.body.optString("deptCode");
        JSONObject dept = null;
        for (int i = 0; i < departments.length(); i++) {
            JSONObject each = departments.getJSONObject(i);
            dept = (code.isEmpty() || code.equals("ROOT") ? each.getString("parentCode").isEmpty() : each.getString("deptCode").equals(code)) ? each : dept;
        }
        if (dept == null) {
            throw new ApiError(404, 40400, "no such department");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < departments.length(); i++) {
            if (departments.getJSONObject(i).getString("parentCode").equals(dept.getString("deptCode"))) {
                list.put(deptJson(departments.getJSONObject(i)));
            }
        }
        int members = 0;
        for (JSONObject user : users.values()) {
            if (user.getString("deptCode").equals(dept.getString("deptCode"))) {
                list.put(memberJson(user));
                members++;
            }
        }
        String path = dept.getString("deptCode") + ":_:" + dept.getString("deptName");
        for (JSONObject up = dept; !up.getString("parentCode").isEmpty(); ) {
            for (int i = 0; i < departments.length(); i++) {
                up = departments.getJSONObject(i).getString("deptCode").equals(up.getString("parentCode")) ? departments.getJSONObject(i) : up;
            }
            path = up.getString("deptCode") + ":_:" + up.getString("deptName") + "|_|" + path;
        }
        return json("list", list, "data", json("custId", data.getJSONObject("customer").getString("custId"), "gubun", "D",
                "deptCode", dept.getString("deptCode"), "deptName", dept.getString("deptName"), "mbrCnt", members, "nodeNamePath", path));
    }

    private JSONObject deptJson(JSONObject dept) throws JSONException {
        return json("gubun", "D", "deptCode", dept.getString("deptCode"), "deptName", dept.getString("deptName"),
                "custId", dept.getString("deptCode"));
    }

    private JSONObject memberJson(JSONObject user) throws JSONException {
        return userJson(user).put("gubun", "U").put("deptCode", user.getString("userId")).put("deptName", user.getString("userName"))
                .put("userDeptName", deptName(user.getString("deptCode"))).put("custId", user.getString("userId"));
    }

    /** Saves the user's name, phone, e-mail and flags; thumb "0" removes the photo, another value takes the last upload. */
    private Object profileUpdate(Request request) throws ApiError, JSONException {
        JSONObject user = users.get(request.userId);
        if (request.body.optString("userName").trim().isEmpty()) {
            throw new ApiError(400, 40000, "a name is needed");
        }
        user.put("userName", request.body.getString("userName")).put("tel", request.body.optString("tel"))
                .put("email", request.body.optString("email")).put("telOpenYn", request.body.optInt("telOpenYn"))
                .put("chattingAllowYn", request.body.optInt("chattingAllowYn", 1));
        if (request.body.has("thumb")) {
            user.put("thumbUrl", "0".equals(request.body.getString("thumb")) ? "" : user.optString("uploadedPhoto"));
        }
        return userJson(user).put("tel", user.getString("tel"));
    }

    private Object profileImage(Request request) throws ApiError, JSONException {
        String url = storedUrl(request);
        users.get(request.userId).put("uploadedPhoto", url);
        return json("status", "200", "thumbUrl", url);
    }

    private Object userOption(Request request) throws JSONException {
        JSONObject option = users.get(request.userId).getJSONObject("userOption");
        JSONObject changed = request.body.optJSONObject("userOption");
        for (java.util.Iterator<String> it = changed == null ? java.util.Collections.<String>emptyIterator() : changed.keys(); it.hasNext(); ) {
            String key = it.next();
            option.put(key, changed.get(key));
        }
        return json("status", "200");
    }

    /** One group's alarm options for the user, which login hands back. */
    private Object groupOption(Request request) throws ApiError, JSONException {
        String groupId = group(request.body.optString("groupId")).getString("grpId");
        JSONObject user = users.get(request.userId);
        JSONObject options = user.has("groupOptions") ? user.getJSONObject("groupOptions") : new JSONObject();
        JSONObject option = options.has(groupId) ? options.getJSONObject(groupId) : new JSONObject();
        JSONObject changed = request.body.getJSONObject("option");
        for (java.util.Iterator<String> it = changed.keys(); it.hasNext(); ) {
            String key = it.next();
            option.put(key, changed.get(key));
        }
        user.put("groupOptions", options.put(groupId, option));
        return json("status", "200");
    }

    /** Changes the password: the old one must match, and the new one be confirmed and at least 4 long. */
    private Object passwordChange(Request request) throws ApiError, JSONException {
        JSONObject user = users.get(request.userId);
        String password = request.body.optString("newPassword");
        if (!user.getString("password").equals(request.body.optString("oldPassword"))) {
            throw new ApiError(400, 40109, "old password wrong");
        }
        if (!password.equals(request.body.optString("confirmPassword"))) {
            throw new ApiError(400, 40045, "confirmation differs");
        }
        if (password.length() < 4) {
            throw new ApiError(400, 40046, "password too short");
        }
        user.put("password", password);
        return json("status", "200");
    }

    // ---- places

    private Object placeSearch(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getString("name").toLowerCase().contains(request.body.optString("text").toLowerCase())) {
                list.put(places.getJSONObject(i));
            }
        }
        return json("list", list);
    }

    private Object placeDetail(Request request) throws ApiError, JSONException {
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getString("placeId").equals(request.body.optString("placeId"))) {
                return places.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40400, "no such place");
    }

    // ---- helpers

    public static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static int indexOf(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.opt(i))) {
                return i;
            }
        }
        return -1;
    }

    static JSONArray toggled(JSONArray array, String value) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (!value.equals(array.optString(i))) {
                copy.put(array.opt(i));
            }
        }
        return contains(array, value) ? copy : copy.put(value);
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
