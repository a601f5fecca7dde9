/*
 * Keeps a local store of users, groups, channels and menus in step with the server, and passes
 * change events on to the ChannelListener objects that screens register. connect asks for what
 * changed since the stored sync time, saveSync upserts each returned array into content-provider
 * tables, and the outcome reaches listeners as events. loadGroupMembers does the same for one
 * group's members, using a sync time kept for that group. Once start has run, user pushes are
 * saved as they arrive. Each event goes through post, which hands it to the main handler and loops
 * over the listeners there.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.JsonReader;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.ExtendMenu;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;
import com.lorsatix.mthink.store.TTTalkContent.MemberInfo;
import com.lorsatix.mthink.store.TTTalkContent.CalendarEvent;
import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import api.RequestCallback;
import api.ResponseHandler;
import api.UrlBuilder;
import app.chat.BackgroundTask.FeedListener;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseDefault;
import app.response.ResponseGroupMembers;
import app.settings.SettingsStore2;
import config.AppConfig;
import logging.Logger;
import push.PushManager;
import transfer.FileTransfer.FileInfo;

/**
 * Keeps the local copy of the member directory (users, groups, channels, menus) in step with the
 * server, and tells the registered screens on the main thread when a part of it changes.
 */
public class ChannelManager {

    private static final String TAG = "ChannelManager";

    /** Change events of the local data; every screen that shows it registers one. */
    public interface ChannelListener {
        /**
         * Every event this class sends passes null as the context argument. notifyGroupsChanged
         * sends onQuestionsLoaded with all stored groups, notifyFeedsChanged sends onConnected,
         * notifyAlertsChanged sends onClosed, refresh sends onDisconnected, and save sends
         * onLoadStarted.
         */
        void onNameChanged(FeedListener context, String name);

        void onUserStatus(FeedListener context, int usrSeqId, String userId, boolean active);

        void onQuestionsLoaded(FeedListener context, Group[] groups);

        void onChannelsLoaded(FeedListener context, Channel[] channels);

        /**
         * onNameChanged, onTopicChanged and onMemberLeft above and below carry a notice or poll
         * id. They come from markNoticeRead, markNoticeDeleted and onPollOpened respectively.
         */
        void onMessagesLoaded(FeedListener context, String userId, CalendarEvent[] messages);

        void onReplyAdded(FeedListener context, ChatRoom room);

        void onMessagesAppended(FeedListener context, String userId, CalendarEvent[] messages);

        void onLoadStarted(FeedListener context);

        void onConnected(FeedListener context);

        void onDisconnected(FeedListener context);

        void onLoadFinished(FeedListener context);

        void onChatMessage(FeedListener context, String userId, CalendarEvent message);

        void onMessageEdited(FeedListener context, CalendarEvent message);

        void onMessageDeleted(FeedListener context, CalendarEvent message);

        void onSessionChanged(FeedListener context, String ticket, boolean isUiEvent, int id);

        void onClosed(FeedListener context);

        void onCountChanged(FeedListener context, int totalUser);

        void onItemsLoaded(FeedListener context, ContactInfo[] members);

        void onMemberLeft(FeedListener context, String userId);

        void onTransferProgress(FeedListener context, int msgId, String userId, long fileSize, int percent);

        void onFileReceived(FeedListener context, String userId, FileInfo fileInfo);

        void onTopicChanged(FeedListener context, String topic);

        void onRemoved(FeedListener context, String topicId);

        void onEndReached(FeedListener context);

        void onTagsLoaded(FeedListener context, Tag[] tags);

        void onMenusLoaded(FeedListener context, ExtendMenu[] menus);

        void onReactionAdded(FeedListener context, ChatRoom room);

        void onReactionRemoved(FeedListener context, ChatRoom room);

        void onPollCreated(FeedListener context, Poll poll);

        void onPollUpdated(FeedListener context, Poll poll);

        void onPollClosed(FeedListener context, Poll poll);

        void onLoginResult(String channelId, boolean online);

        /**
         * connect calls this on success with the number of rows that saveSync stored. The value is
         * 0 when saving threw an exception.
         */
        void onErrorCode(int resultCode);

        /**
         * notifySettingChanged passes its code through here unchanged.
         */
        void onUnreadCount(int code);

        void onIndexChanged(int index);

        /**
         * connect calls this on failure with the server's error response.
         */
        void onResultLoaded(ErrorResponse error);
    }

    /** Result of loadGroup / loadGroupMembers. */
    public interface LoadListener {
        /**
         * count is the number of members stored by loadGroupMembers. It can be 0 when the group's
         * member list is empty.
         */
        void onLoaded(int count);

        void onLoadFailed(ErrorResponse error);
    }

    /** Reads the server's user and group objects into store rows. */
    public static class JsonParser {
        /**
         * Each missing string field becomes the empty string and each missing int becomes 0. The
         * Yn flags become true only for the value 1, so telOpenYn 2 or absent gives false.
         * userState defaults to 1 and sortKey defaults to "999999".
         */
        public static ContactInfo parseUser(JSONObject json) {
            ContactInfo user = new ContactInfo();
            user.userId = json.optString("userId");
            user.userName = json.optString("userName");
            user.realName = json.optString("userNameReal");
            user.deptName = json.optString("deptName");
            user.cellPhone = json.optString("tel");
            user.email = json.optString("email");
            user.thumbUrl = json.optString("thumbUrl");
            user.imageUrl = json.optString("imageUrl");
            user.openCellPhone = json.optInt("telOpenYn") == 1;
            user.chattAllowed = json.optInt("chattingAllowYn") == 1;
            user.appInstalled = json.optInt("appInstallYn") == 1;
            user.userState = json.optInt("userState", 1);
            user.sortKey = json.optString("userSortSeq", "999999");
            return user;
        }

        /**
         * Uses the same rules as parseUser: an absent groupChatYn or leaderYn is read as 0, which
         * gives false. memberCount is 0 when the server omits it.
         */
        public static Group parseGroup(JSONObject json) {
            Group group = new Group();
            group.groupId = json.optString("groupId");
            group.groupName = json.optString("groupName");
            group.groupType = json.optInt("groupType");
            group.groupOrder = json.optInt("groupOrder");
            group.thumbUrl = json.optString("thumbUrl");
            group.imageUrl = json.optString("imageUrl");
            group.chattId = json.optString("chattRoomId");
            group.groupChat = json.optInt("groupChatYn") == 1;
            group.memberCount = json.optInt("memberCount");
            group.leader = json.optInt("leaderYn") == 1;
            return group;
        }
    }

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ChannelManager instance;

    private final Context context;
    private final ContentResolver resolver;
    /**
     * Copy-on-write lists let post iterate over a snapshot on the main thread. A listener added or
     * removed during a dispatch therefore does not change the loop already running.
     */
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by applyBatch and consumed by updateGroupInfo, which sends a groups event only if a
     * batch was pending.
     */
    private Group pendingBatch = null;

    private ChannelManager(Context context) {
        // Only the application context is kept, so the singleton does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
    }

    /**
     * The first caller's context decides the instance; contexts passed in later calls are ignored.
     */
    public static synchronized ChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelManager(context);
        }
        return instance;
    }

    /**
     * Makes sure the singleton exists, built from the activity's application context.
     */
    public static void attach(Activity activity) {
        getInstance(activity);
    }

    private final PushManager.PushListener userPushListener = new PushManager.PushListener() {
        @Override
        public void onPushMessageArrived(TTTalkContent.Notification notification) {
            // Only notifications whose content is a ContactInfo are stored; other push types pass
            // through untouched.
            if (notification.content instanceof ContactInfo) {
                saveUser((ContactInfo) notification.content);
            }
        }
    };

    /** Pushes that carry a new or changed user keep the directory current. */
    public void start() {
        PushManager pushManager = PushManager.getInstance(context);
        // The same listener object is removed before it is added. A second start call therefore
        // re-registers it instead of stacking a second copy, provided PushManager removes by
        // identity.
        pushManager.removeListener(userPushListener);
        pushManager.addListener(userPushListener);
    }

    /**
     * Fetches what changed on the server since the last sync (all of it when forced) and stores
     * it. Listeners get onErrorCode with the number of rows saved, or onResultLoaded on failure.
     */
    public void connect(boolean force) {
        final SettingsStore2 settings = SettingsStore2.getInstance(context);
        // A forced sync sends a fixed, written-in timestamp in the same yyyyMMddHHmmss form that
        // now() produces, in place of the stored time.
        String since = force ? "19700101000000" : settings.getLastCacheTime();
        UrlBuilder.requestSync(context, 0, AppConfig.UserSession.getUserId(), since, new RequestCallback() {
            // Written in parseResponse and read later in onSuccess. It stays 0 if parsing the body
            // throws.
            int saved = 0;

            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                try {
                    // The sync time is advanced only after saveSync returns. If it throws, the
                    // stored time is unchanged and the next unforced connect asks again from the
                    // older time.
                    saved = saveSync(new JSONObject(body));
                    SharedPreferences.Editor editor = settings.openEditor();
                    settings.setLastCacheTime(editor, now());
                    settings.commitEditor(editor);
                } catch (Exception ex) {
                    Logger.error(TAG, "connect - Exception=" + ex.getMessage(), ex);
                }
                // The body is still parsed into a response even when saving failed, so success or
                // failure is decided by the server reply, not by the local write.
                return new ResponseDefault().parse(body);
            }

            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response) {
                // Copied into a final local so the posted event carries the count as it was at
                // this moment.
                final int count = saved;
                post(new Event() {
                    @Override
                    void send(ChannelListener l) {
                        l.onErrorCode(count);
                    }
                });
                // Groups and channels are re-read from ContentStore and sent after the count
                // event, in that order.
                notifyGroupsChanged();
                notifyChannelsChanged();
            }

            @Override
            public void onFailure(int requestCode, int status, final ErrorResponse error) {
                post(new Event() {
                    @Override
                    void send(ChannelListener l) {
                        l.onResultLoaded(error);
                    }
                });
            }
        });
    }

    /**
     * Returns one count per stored element across all four arrays. For example, 3 users, 2 groups,
     * no channels array and 1 menu give 6. A missing array is skipped by the null test in its loop
     * condition.
     */
    private int saveSync(JSONObject root) {
        int count = 0;
        JSONArray users = root.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            ContactInfo user = JsonParser.parseUser(users.optJSONObject(i));
            upsert(ContactInfo.CONTENT_URI, ContactInfo.buildUserIdUri(user.userId), user.toContentValues());
            count++;
        }
        JSONArray groups = root.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            Group group = JsonParser.parseGroup(groups.optJSONObject(i));
            upsert(Group.GROUP_URI, Group.groupUri(group.groupId), group.toContentValues());
            // The sync lists the user's own groups: the user's membership lets the group's feeds show.
            if (!TTTalkContent.ContentStore.getInstance().isUserInGroup(AppConfig.UserSession.getUserId(), group.groupId)) {
                ContentValues member = new ContentValues();
                member.put("group_id", group.groupId);
                member.put("user_id", AppConfig.UserSession.getUserId());
                resolver.insert(TTTalkContent.ExtendMenuTable.CONTENT_URI, member);
            }
            count++;
        }
        JSONArray channels = root.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject json = channels.optJSONObject(i);
            Channel channel = new Channel();
            channel.channelId = json.optString("channelId");
            channel.channelName = json.optString("channelName");
            channel.thumbUrl = json.optString("thumbUrl");
            channel.imageUrl = json.optString("imageUrl");
            channel.channelType = json.optInt("channelType");
            channel.channelState = json.optInt("channelState");
            channel.channelOrder = json.optInt("channelOrder");
            ContentValues values = channel.toContentValues();
            // The stored row's subscribed value is 1 only when subscribeYn is exactly 1, and 0
            // otherwise.
            values.put("subscribed", json.optInt("subscribeYn") == 1 ? 1 : 0);
            upsert(Channel.CONTENT_URI, Channel.buildIdFieldUri(channel.channelId), values);
            count++;
        }
        JSONArray menus = root.optJSONArray("menus");
        for (int i = 0; menus != null && i < menus.length(); i++) {
            JSONObject json = menus.optJSONObject(i);
            ExtendMenu menu = new ExtendMenu();
            menu.menuCode = json.optString("menuCode");
            menu.menuName = json.optString("menuName");
            menu.linkText = json.optString("linkText");
            menu.linkType = json.optString("linkType");
            menu.downloadUrl = json.optString("downloadUrl");
            menu.menuType = json.optInt("menuType");
            menu.menuOrder = json.optInt("menuOrder");
            upsert(ExtendMenu.CONTENT_URI, ExtendMenu.buildCodeUri(menu.menuCode), menu.toContentValues());
            count++;
        }
        return count;
    }

    /**
     * Tries an update through the per-id URI first and inserts through the table URI only when no
     * row matched. A user id seen for the first time is inserted; the same id later in the sync,
     * or in a later sync, updates that row.
     */
    private void upsert(Uri contentUri, Uri idUri, ContentValues values) {
        if (resolver.update(idUri, values, null, null) == 0) {
            resolver.insert(contentUri, values);
        }
    }

    private static String now() {
        // Locale.US keeps the digits ASCII so the 14-character stamp compares and parses the same
        // on every device. A time of 9:05:07 ends in "090507".
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public void addListener(ChannelListener listener) {
        // A listener that is already registered is not added again, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Despite its name, this adds to a list; several load listeners can be registered at once.
     */
    public void setLoadListener(LoadListener listener) {
        if (!loadListeners.contains(listener)) {
            loadListeners.add(listener);
        }
    }

    public void removeLoadListener(LoadListener listener) {
        loadListeners.remove(listener);
    }

    public void loadGroup(String groupId) {
        // Each group has its own last sync time, separate from the one connect uses.
        loadGroupMembers(groupId, SettingsStore2.getInstance(context).getLastCacheTimeFor(groupId));
    }

    /** Stores the group's members from the server and reports their number to the load listeners. */
    public void loadGroupMembers(final String groupId, String since) {
        UrlBuilder.fetchGroupMembers(0, AppConfig.UserSession.getUserId(), groupId, since, new ResponseHandler() {
            final ArrayList<ContactInfo> saved = new ArrayList<>();

            @Override
            public BaseResponse parseResponse(int requestCode, JsonReader reader) {
                ResponseGroupMembers response = new ResponseGroupMembers().parseMembers(reader);
                // The group's existing membership rows are deleted before the response's members
                // are inserted, so the stored membership is replaced, not merged.
                resolver.delete(TTTalkContent.ExtendMenuTable.CONTENT_URI, "group_id=?", new String[]{groupId});
                for (MemberInfo info : response.getMembers()) {
                    GroupMember member = new GroupMember();
                    member.groupId = groupId;
                    member.userId = info.userId;
                    member.userName = info.userName;
                    member.realName = info.userNameReal;
                    member.deptName = info.deptName;
                    member.thumbUrl = info.thumbUrl;
                    member.sortKey = info.userSortSeq;
                    member.leaderType = info.leaderType;
                    member.memberStatus = info.mbrStatus;
                    // GroupMember is used as a ContactInfo here. Each member's user row is
                    // upserted into the user table in addition to the group membership row
                    // inserted next.
                    upsert(ContactInfo.CONTENT_URI, ContactInfo.buildUserIdUri(member.userId), ((ContactInfo) member).toContentValues());
                    resolver.insert(TTTalkContent.ExtendMenuTable.CONTENT_URI, member.toGroupUser().toContentValues());
                    saved.add(member);
                }
                SettingsStore2 settings = SettingsStore2.getInstance(context);
                SharedPreferences.Editor editor = settings.openEditor();
                // The group's sync time advances only after all members are stored. On failure,
                // onFailure leaves it unchanged.
                settings.setLastCacheTimeFor(editor, groupId, now());
                settings.commitEditor(editor);
                return response;
            }

            @Override
            public void onSuccess(int requestCode, BaseResponse response) {
                // Load listeners are called directly in the response callback, while
                // ChannelListeners below get the same members through post on the main handler.
                for (LoadListener l : loadListeners) {
                    l.onLoaded(saved.size());
                }
                // The array is built once and shared by every listener that receives the event.
                final ContactInfo[] members = saved.toArray(new ContactInfo[0]);
                post(new Event() {
                    @Override
                    void send(ChannelListener l) {
                        l.onItemsLoaded(null, members);
                    }
                });
            }

            @Override
            public void onFailure(int requestCode, int status, ErrorResponse error) {
                // Only load listeners hear about a failed member load; ChannelListeners get no
                // event.
                for (LoadListener l : loadListeners) {
                    l.onLoadFailed(error);
                }
            }
        });
    }

    public void saveUser(final ContactInfo user) {
        // The row is written before the event is posted, so a listener that reads the store on the
        // event sees the new user.
        upsert(ContactInfo.CONTENT_URI, ContactInfo.buildUserIdUri(user.userId), user.toContentValues());
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                // Listeners receive a one-element array holding the saved user.
                l.onItemsLoaded(null, new ContactInfo[]{user});
            }
        });
    }

    /** A feed was posted or changed: the feed lists and the feed badge are redrawn. */
    public void updateFeed(String channelId, UrlBuilder.FeedPost feed) {
        // Sends onConnected to every listener, the same as notifyFeedsChanged.
        notifyFeedsChanged();
    }

    /** A feed was discarded from a list: the other feed lists are redrawn. */
    public void removeFeed(String channelId, CalendarEvent feed) {
        notifyFeedsChanged();
    }

    /** A feed's like changed: the other feed lists are redrawn. */
    public void updateLikeState(String feedId, boolean like, int likes) {
        notifyFeedsChanged();
    }

    public void updateChannel(Channel channel) {
        // Re-reads all stored channels and sends them, whatever channel was passed in.
        notifyChannelsChanged();
    }

    public void reloadChannels() {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onLoadFinished(null);
            }
        });
    }

    public void notifySettingChanged(final int code) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onUnreadCount(code);
            }
        });
    }

    public void applyBatch(Group batch) {
        // Replaces any earlier pending batch; only the latest one is kept.
        pendingBatch = batch;
    }

    public void updateGroupInfo(ChatRoom room) {
        // At most one groups event is sent per applyBatch, because the pending batch is cleared
        // right after.
        if (pendingBatch != null) {
            notifyGroupsChanged();
        }
        pendingBatch = null;
    }

    public void clearBatch() {
        // Drops a pending batch without sending any event.
        pendingBatch = null;
    }

    public void removeGroup(Group group) {
        // The row is deleted before the event, so the groups sent by notifyGroupsChanged no longer
        // include it.
        resolver.delete(Group.groupUri(group.groupId), null, null);
        notifyGroupsChanged();
    }

    /** The group order was saved: the side menu is rebuilt. */
    public void save() {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onLoadStarted(null);
            }
        });
    }

    /** The stored count of unanswered polls changed. */
    public void refresh() {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onDisconnected(null);
            }
        });
    }

    public void deleteByType(int type) {
        // Every listener gets onClosed, whichever type is passed in.
        notifyAlertsChanged();
    }

    public void markNoticeRead(final String noticeId) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onNameChanged(null, noticeId);
            }
        });
    }

    public void markNoticeDeleted(final String noticeId) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onTopicChanged(null, noticeId);
            }
        });
    }

    public void onPollOpened(final String pollId) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onMemberLeft(null, pollId);
            }
        });
    }

    public void onPollVoted(final Poll poll) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onPollUpdated(null, poll);
            }
        });
    }

    public void onPollRemoved(final Poll poll) {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onPollClosed(null, poll);
            }
        });
    }

    public void notifyAlertsChanged() {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onClosed(null);
            }
        });
    }

    public void notifyFeedsChanged() {
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onConnected(null);
            }
        });
    }

    public void notifyChannelsChanged() {
        // The channels are read now, on the calling thread, and the posted event carries that
        // snapshot. A change stored between this read and delivery is not included.
        final Channel[] channels = ContentStore.getInstance().getChannels().toArray(new Channel[0]);
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onChannelsLoaded(null, channels);
            }
        });
    }

    public void notifyChannelOrderChanged() {
        notifyChannelsChanged();
    }

    public void notifyGroupsChanged() {
        // The groups snapshot is taken when this is called, not when the event is delivered.
        final Group[] groups = ContentStore.getInstance().getGroups().toArray(new Group[0]);
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onQuestionsLoaded(null, groups);
            }
        });
    }

    public void updateExtendMenuOrder(int menuType) {
        // Only menus of the given type are read and sent.
        final ExtendMenu[] menus = ContentStore.getInstance().getExtendMenus(menuType).toArray(new ExtendMenu[0]);
        post(new Event() {
            @Override
            void send(ChannelListener l) {
                l.onMenusLoaded(null, menus);
            }
        });
    }

    /**
     * One callback choice per posted event; post applies it to each registered listener in turn.
     */
    private abstract static class Event {
        abstract void send(ChannelListener listener);
    }

    private void post(final Event event) {
        // Each event is handed to the main handler as its own runnable, so listeners are called on
        // the main handler's thread in the order the events were posted.
        TTTalkApplication.MainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelListener l : listeners) {
                    event.send(l);
                }
            }
        });
    }
}
