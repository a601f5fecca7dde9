/*
 * Turns a chat-room JSON object into the public room field, either from a raw body via parse or
 * from an already parsed object via parseObject. Both paths run parseRoom, which fills topic,
 * dates and type, then attaches either a group or a member list. Members the ContentStore does not
 * know are built from their embedded user object, inserted locally and saved through
 * ChannelManager. While walking members it also collects ownerName and the comma-separated
 * memberNames for currentUserId, so any addFilterUserId calls must happen before parsing. Failures
 * are logged and recorded with markFailed, and the same instance is returned either way.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.HashSet;

import app.chat.ChannelManager;
import config.AppConfig;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomPostResponse extends BaseResponse {
    public final TTTalkContent.ChatRoom room = new TTTalkContent.ChatRoom();

    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();

    /**
     * Raw body kept only by parse; parseObject leaves it untouched.
     */
    private String requestJson = null;

    public final String currentUserId;

    /**
     * Name of the member whose id equals currentUserId; stays null when currentUserId is null or
     * that member is absent or has no contact info.
     */
    public String ownerName = null;
    public StringBuffer memberNames = new StringBuffer();
    /**
     * Restricts which other members go into memberNames; when empty, every resolved member other
     * than currentUserId is listed.
     */
    public HashSet<String> filterUserIds = new HashSet<String>();

    public ChatRoomPostResponse() {
        this.currentUserId = null;
    }

    public ChatRoomPostResponse(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void addFilterUserId(final String userId) {
        this.filterUserIds.add(userId);
    }

    public String getMemberNames() {
        return this.memberNames.toString();
    }

    public String getRequestJson() {
        return this.requestJson;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    @Override
    public ChatRoomPostResponse parse(final String responseBody) {
        this.requestJson = responseBody;
        try {
            JSONObject json = new JSONObject(responseBody);
            this.parseRoom(json);
        } catch (Exception e) {
            Logger.error("ResponseChattRoomPost", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }

    public ChatRoomPostResponse parseObject(final JSONObject json) {
        try {
            this.parseRoom(json);
        } catch (Exception e) {
            Logger.error("ResponseChattRoomPost", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }

    private void parseRoom(JSONObject json) throws JSONException {
        String roomId = json.optString("chattRoomId");
        this.room.topic = TTTalkContent.ChatRoom.getTopicPath(roomId);
        this.room.createDate = json.optLong("openDatetime");
        this.room.updateDate = json.optLong("updDatetime");

        this.room.roomType = json.optInt("chattRoomType");

        // A missing counselUserId defaults to "0"; when it matches the signed-in session user the
        // room type is forced to 50, overriding chattRoomType.
        String counselUserId = json.optString("counselUserId", "0");
        if (counselUserId.equals(AppConfig.UserSession.getUserId())) {
            this.room.roomType = 50;
        }

        // Type 10 rooms are group rooms: they take the cached group, or a placeholder holding only
        // the grpId when the store has none, and get no member list.
        if (this.room.roomType == 10) {
            String groupId = json.optString("grpId");
            TTTalkContent.Group group = this.store.getGroupInfo(groupId);
            if (group != null) {
                this.room.setGroup(group);
            } else {
                group = new TTTalkContent.Group();
                group.groupId = groupId;
                this.room.setGroup(group);
            }
        } else {
            Context context = TTTalkApplication.appContext;
            ChannelManager cm = ChannelManager.getInstance(context);
            JSONArray membersJson = json.optJSONArray("members");
            // With no members array, setMembers is never called and the room keeps whatever
            // members it already had.
            if (membersJson != null) {
                ArrayList<TTTalkContent.ContactInfo> members = new ArrayList<TTTalkContent.ContactInfo>();
                // The session user counts as owner here and is left out of members, though it can
                // still supply ownerName or a name in memberNames below.
                String owner = AppConfig.UserSession.getUserId();
                for (int i = 0; i < membersJson.length(); i++) {
                    JSONObject member = membersJson.getJSONObject(i);
                    String memberId = member.optString("joinUserId");
                    if (memberId != null) {
                        TTTalkContent.ContactInfo key = this.store.getUser(memberId);
                        // On a store miss a contact is built from the embedded user object, with
                        // userSortSeq defaulting to "999999"; without a user object key stays null
                        // and the member is skipped entirely, including from the name lists.
                        if (key == null) {
                            JSONObject user = member.optJSONObject("user");
                            if (user != null) {
                                key = new TTTalkContent.ContactInfo();
                                key.userId = memberId;
                                key.userName = user.optString("userName");
                                key.deptName = user.optString("deptName");
                                key.cellPhone = user.optString("tel");
                                key.thumbUrl = user.optString("thumbUrl");
                                key.imageUrl = user.optString("imageUrl");
                                key.openCellPhone = user.optInt("telOpenYn") == 1;
                                key.chattAllowed = user.optInt("chattingAllowYn") == 1;
                                key.appInstalled = user.optInt("appInstallYn") == 1;
                                key.sortKey = user.optString("userSortSeq", "999999");
                                // Only newcomers other than the owner are inserted into the local
                                // store, saved through ChannelManager with userState 0, and added
                                // to members.
                                if (!memberId.equals(owner)) {
                                    key.insert(context);
                                    key.userState = 0;
                                    cm.saveUser(key);
                                    members.add(key);
                                }
                            }
                        } else {
                            if (!memberId.equals(owner)) {
                                members.add(key);
                            }
                        }
                        // Example: members A, B, C with currentUserId A and no filter give
                        // ownerName A's name and memberNames "B, C"; with filter {C} memberNames
                        // is just "C".
                        if (key != null && this.currentUserId != null) {
                            if (memberId.equals(this.currentUserId)) {
                                this.ownerName = key.userName;
                            } else {
                                if (this.filterUserIds.isEmpty()) {
                                    if (this.memberNames.length() == 0) {
                                        this.memberNames.append(key.userName);
                                    } else {
                                        this.memberNames.append(", ").append(key.userName);
                                    }
                                } else {
                                    if (this.filterUserIds.contains(memberId)) {
                                        if (this.memberNames.length() == 0) {
                                            this.memberNames.append(key.userName);
                                        } else {
                                            this.memberNames.append(", ").append(key.userName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.room.setMembers(members);
            }
        }
    }
}
