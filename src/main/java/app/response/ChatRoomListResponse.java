/*
 * Turns a chat room list reply into ChatRoom objects and a chatbot list sorted by botSeq. Groups
 * and contacts are looked up in the shared ContentStore, and new contacts and changed group counts
 * are written back to it. Each "list" entry gets its topic from the room id, a type that is
 * overridden when the current user is the counselor, and either a group (type 10) or a member
 * list. Rooms whose group is not in the store are dropped; the others go into rooms, and their
 * topics into roomIds. Any exception marks the response failed but keeps whatever was already
 * collected.
 */
package app.response;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.BotInfo;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ChatRoomListResponse extends BaseResponse {

    /**
     * Shared store singleton: lookups read from it, and group count updates and new contacts are
     * persisted through it.
     */
    private ContentStore store = ContentStore.getInstance();

    private ArrayList<ChatRoom> rooms;

    private ArrayList<BotInfo> chatbots;

    /**
     * Holds the topic path of each kept room, not the raw chattRoomId, so a caller can test
     * membership by topic.
     */
    private HashSet<String> roomIds;


    public ChatRoomListResponse() {
        this.rooms = new ArrayList<>();
        this.chatbots = new ArrayList<>();
        this.roomIds = new HashSet<>();
    }

    public HashSet<String> getRoomIds() {
        return roomIds;
    }

    public ArrayList<BotInfo> getChatbots() {
        return chatbots;
    }

    public ArrayList<ChatRoom> getRooms() {
        return rooms;
    }


    @Override
    public ChatRoomListResponse parse(String jsonData) {
        try {

            JSONObject jo = new JSONObject(jsonData);

            JSONArray jsonArray = jo.optJSONArray("list");
            if (jsonArray != null) {

                for (int x = 0; x < jsonArray.length(); x++) {

                    ChatRoom mr = new ChatRoom();

                    JSONObject jro = jsonArray.getJSONObject(x);

                    // getString throws when chattRoomId is absent; that aborts the whole parse in
                    // the outer catch, and only the rooms added before it remain.
                    String chattRoomId = jro.getString("chattRoomId");

                    mr.createDate = jro.optLong("openDatetime");
                    mr.updateDate = jro.optLong("updDatetime");
                    // A missing chattRoomType gives 0, which falls into the member-list branch
                    // below.
                    mr.roomType = jro.optInt("chattRoomType");

                    mr.topic = ChatRoom.getTopicPath(chattRoomId);

                    // the current user is the counselor of this room
                    boolean isTT2FE = jro.optString("counselUserId", "0").equals(AppConfig.UserSession.getUserId());
                    // Type 50 replaces the server type, so such a room is never treated as a group
                    // room even if the server sent 10.
                    if (isTT2FE) {
                        mr.roomType = 50;
                    }

                    if (mr.roomType == 10) {

                        // getString throws when grpId is missing, so the null check below only
                        // guards a value the library returned.
                        String groupId = jro.getString("grpId");
                        if (groupId != null) {

                            Group grp = store.getGroupInfo(groupId);

                            int mbrCnt = jro.optInt("mbrCnt", 0);

                            // The count is written to the store only when the feature is on, the
                            // group is known and the count differs. For example, a stored 5 and a
                            // reply of 7 saves 7.
                            if (AppConfig.AppFeatures.isGroupCountEnabled()) {
                                if (grp != null && grp.memberCount != mbrCnt) {
                                    grp.memberCount = jro.optInt("mbrCnt", 0);
                                    grp.update(TTTalkApplication.appContext, grp.toContentValues());
                                }
                            }

                            mr.setGroup(grp);
                        }

                        // A group room with no stored group is left out of both rooms and roomIds.
                        if (mr.getGroup() == null) {

                            Logger.warn("ResponseChattRoom", "parse - Group isn't exist, so skip !!!! - groupId=" + groupId);
                            continue;
                        }

                    }
                    else {

                        ArrayList<ContactInfo> mbrs = new ArrayList<>();

                        String myUserId = AppConfig.UserSession.getUserId();

                        JSONArray joJsonArray = jro.optJSONArray("members");
                        if (joJsonArray != null) {

                            for (int y = 0; y < joJsonArray.length(); y++) {

                                JSONObject jmo = joJsonArray.getJSONObject(y);

                                String userId = jmo.optString("joinUserId");

                                // A contact already in the store is reused as is; the embedded
                                // user data is read only for members the store does not know.
                                ContactInfo user = store.getUser(userId);
                                if (user != null) {
                                    mbrs.add(user);
                                    continue;
                                }

                                JSONObject jmmu = jmo.optJSONObject("user");
                                // Members with neither a stored contact nor a "user" object are
                                // left out of the list.
                                if (jmmu == null)
                                    continue;

                                user = new ContactInfo();

                                user.userId = userId;
                                user.userName = jmmu.optString("userName");
                                user.deptName = jmmu.optString("deptName");
                                user.cellPhone = jmmu.optString("tel");

                                user.thumbUrl = jmmu.optString("thumbUrl");
                                user.imageUrl = jmmu.optString("imageUrl");

                                // Each of these flags is true only for the value 1; a missing or
                                // other value gives false.
                                user.openCellPhone = (jmmu.optInt("telOpenYn") == 1);
                                user.chattAllowed = (jmmu.optInt("chattingAllowYn") == 1);
                                user.appInstalled = (jmmu.optInt("appInstallYn") == 1);

                                // A missing sort key falls back to "999999".
                                user.sortKey = jmmu.optString("userSortSeq", "999999");

                                // New contacts are inserted into the store here, so the next parse
                                // finds them through getUser.
                                user.insert(TTTalkApplication.appContext);

                                mbrs.add(user);

                            }
                        }

                        if (mr.roomType == 20 || mr.roomType == 50) {

                            // optString without a fallback returns "" for a missing key, so the
                            // null test never blocks; in practice only an empty member list
                            // triggers the switch.
                            String leaveUserId = jro.optString("leaveUserId");

                            // room without members: switch to the ended type and show the user who left
                            if (leaveUserId != null && mbrs.isEmpty()) {

                                // 50 becomes 51 and the other type here, 20, becomes 40.
                                if (mr.roomType == 50)
                                    mr.roomType = 51;
                                else
                                    mr.roomType = 40;

                                // The user who left is added only when the store knows that user;
                                // otherwise the room keeps an empty member list.
                                ContactInfo user = store.getUser(leaveUserId);
                                if (user != null) {
                                    mbrs.add(user);
                                    Logger.info("ResponseChattRoom", "leaveUserId member = " + user.toString());
                                }
                            }
                        }

                        mr.setMembers(mbrs);
                    }

                    // Rooms keep the server's order; only chatbots are sorted.
                    rooms.add(mr);
                    roomIds.add(mr.topic);
                }

            }

            // When chatbotList is absent no chatbots are read and the rooms are kept.
            JSONArray cbJsonArray = jo.optJSONArray("chatbotList");
            for (int a = 0; cbJsonArray != null && a < cbJsonArray.length(); a++) {

                JSONObject cbo = cbJsonArray.getJSONObject(a);

                BotInfo cb = new BotInfo();
                // The value fromJson returns is what goes into the list.
                chatbots.add(cb.fromJson(cbo));

                Logger.info("ResponseChattRoom", cb.botName + ", mBotId= " + cb.botId + ", mImageUrl= " + cb.thumbUrl + ", mBotSeq= " + cb.botSeq);
            }

            if (chatbots.size() > 0) {

                // Sorts ascending by botSeq, so seqs 3, 1, 2 become 1, 2, 3; Collections.sort is
                // stable, so equal seqs keep the server's order.
                Collections.sort(chatbots, new Comparator<BotInfo>() {
                    @Override
                    public int compare(BotInfo lhs, BotInfo rhs) {
                        int result = 0;
                        if (lhs.botSeq > rhs.botSeq)
                            result = 1;
                        else if (lhs.botSeq < rhs.botSeq)
                            result = -1;
                        return result;
                    }
                });
            }


        } catch (Exception e) {
            // rooms, roomIds and chatbots keep the entries added before the exception, while
            // isFailed now reports true.
            Logger.error("ResponseChattRoom", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
