/*
 * Shows the user's chat rooms with each room's unread count, last summary and last active time,
 * reading everything from ContentStore. Refresher.reload copies the store's room list and unread
 * counts into the fields the adapter reads. The push listener calls reload whenever an event can
 * change a room's list entry. The view first triggers a server sync through Refresher.refresh. It
 * registers the listener in onCreateView and removes it in onDestroyView, so the two must stay
 * paired. In delete mode a tapped room is deleted locally, unsubscribed and left on the server
 * instead of opened.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import java.util.ArrayList;
import java.util.HashMap;

import api.RequestCallback;
import api.UrlBuilder;
import config.AppConfig;
import push.PushManager;

/**
 * The chat tab: the rooms with their last message, its time and the unread count. In delete mode
 * a tapped room is deleted instead of opened, and the user leaves it on the server.
 */
public class ChatListFragment extends PageFragment
{
    /**
     * Callbacks for the two title-bar buttons; each passes this fragment so one listener can serve
     * several fragments.
     */
    public interface ChatListListener
    {
        void onNewChatClicked(ChatListFragment fragment);

        void onBackClicked(ChatListFragment fragment);
    }

    /** Asks the server for the user's rooms and reloads them from the store. */
    public class Refresher
    {
        /**
         * Starts the room sync through PushManager, then reloads at once from the store.
         */
        public void refresh()
        {
            PushManager.getInstance(com.lorsatix.mthink.TTTalkApplication.appContext).syncRooms();
            reload();
        }

        /**
         * Rebuilds the list from the store. It can run before onCreateView has built the adapter,
         * hence the null check below.
         */
        private void reload()
        {
            // The adapter was built on this same list object, so the list is cleared and refilled
            // in place rather than replaced.
            rooms.clear();
            rooms.addAll(ContentStore.getInstance().getRoomList());
            // Replacing the map is enough, because getView looks up unreadCounts on every call.
            unreadCounts = ContentStore.getInstance().getUnreadCounts();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Public so that code outside the fragment can trigger a refresh or reload.
     */
    public final Refresher refresher = new Refresher();

    private final ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
    /**
     * Unread count per room topic. A topic missing from the map is shown as having no unread
     * messages.
     */
    private HashMap<String, Integer> unreadCounts = new HashMap<String, Integer>();
    private ArrayAdapter<ChatRoom> adapter = null;
    private ChatListListener listener = null;
    private boolean deleteMode = false;
    private Button rightButton = null;

    public static ChatListFragment newInstance()
    {
        return new ChatListFragment();
    }

    public void setListener(ChatListListener listener)
    {
        this.listener = listener;
    }

    public int getInvalidId()
    {
        return 4;
    }

    /**
     * The right button reads "done" in delete mode and "add" otherwise. While there is no view
     * yet, only the flag is stored.
     */
    public void setDeleteMode(boolean deleteMode)
    {
        this.deleteMode = deleteMode;
        if (rightButton != null) {
            rightButton.setText(deleteMode ? R.string.action_done : R.string.action_add);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.title_title_text)).setText(R.string.main_title_chat);
        rootView.findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackClicked(ChatListFragment.this);
            }
        });
        rightButton = (Button) rootView.findViewById(R.id.title_right_button);
        // Applies a delete mode that was set before the view existed to the new button.
        setDeleteMode(deleteMode);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In delete mode the same button only leaves delete mode. Otherwise it asks the
                // listener to start a new chat.
                if (deleteMode) {
                    setDeleteMode(false);
                } else if (listener != null) {
                    listener.onNewChatClicked(ChatListFragment.this);
                }
            }
        });
        adapter = new ArrayAdapter<ChatRoom>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, rooms) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatRoom room = getItem(position);
                // The unread count is looked up by the room's topic. For example, a room with 3
                // unread messages shows as "Name (3)".
                Integer unread = unreadCounts.get(room.topic);
                // A one-to-one room whose other member left (40, or 51 for counselling) says so.
                String name = room.getDisplayName(getContext()) + (room.roomType == 40 || room.roomType == 51 ? " - " + getString(R.string.state_dropped) : "");
                ((TextView) row.findViewById(android.R.id.text1)).setText(unread != null && unread > 0 ? name + " (" + unread + ")" : name);
                // A room with no activity time (0 or less) shows an empty time, so the second line
                // is the summary alone or blank.
                String time = room.lastActiveTime > 0 ? DateUtils.formatDateTime(getContext(), room.lastActiveTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE) : "";
                ((TextView) row.findViewById(android.R.id.text2)).setText(room.lastSummary == null ? time : room.lastSummary + "  " + time);
                return row;
            }
        };
        ListView list = (ListView) rootView.findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatRoom room = rooms.get(position);
                if (deleteMode) {
                    // Every stored message of the room is deleted before the room itself.
                    for (ChatMessage message : ContentStore.getInstance().loadAllMessages(room.topic)) {
                        message.delete(getActivity());
                    }
                    room.delete(getActivity());
                    PushManager.getInstance(getActivity()).unsubscribe(room);
                    // Asks the server to remove the user from the room. The callback is empty, so
                    // a failed request is not reported here.
                    UrlBuilder.requestChatRoomLeave(getActivity(), 0, AppConfig.UserSession.getUserId(), room.topic, new RequestCallback() {});
                    // Deleting does not go through the push listener, so the list is reloaded
                    // directly.
                    refresher.reload();
                } else {
                    ChattActivity.launchByRoom(getActivity(), room.topic);
                }
            }
        });
        // Each new view syncs with the server once.
        refresher.refresh();
        PushManager.getInstance(getActivity()).addMessageListener(messageListener);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Picks up changes made while another screen was in front, such as rooms read in
        // ChattActivity.
        refresher.reload();
    }

    @Override
    public void onDestroyView()
    {
        // Matches the registration in onCreateView, so a destroyed view gets no further reloads.
        PushManager.getInstance(getActivity()).removeMessageListener(messageListener);
        super.onDestroyView();
    }

    /**
     * Every event that can change a room's name, summary, time, unread count or membership reloads
     * the whole list.
     */
    private final PushManager.MessageListener messageListener = new PushManager.MessageListener() {
        @Override
        public void onMessagesReceived(ChatMessage[] messages) {
            refresher.reload();
        }

        @Override
        public void onMessageSent(String topic, ChatRoom chatRoom, ChatMessage message) {
            refresher.reload();
        }

        @Override
        public void onUnreadCountChanged(String topic, int count, long time) {
            refresher.reload();
        }

        @Override
        public void onRoomCreated(String topic, ChatRoom chatRoom) {
            refresher.reload();
        }

        // Message status, read counts, message edits, deletions and connection events leave the
        // list unchanged and are ignored.
        @Override
        public void onMessageStatus(String topic, int status, String messageId) {
        }

        @Override
        public void onRoomLeft(String topic, String userId) {
            refresher.reload();
        }

        @Override
        public void onRoomTitleChanged(String topic, String userId, String title) {
            refresher.reload();
        }

        @Override
        public void onReadCountUpdated(String topic, String userId, String messageId, long time, HashMap<String, Integer> readCounts) {
        }

        @Override
        public void onMemberJoined(String topic, String userId, long time, ChatRoom chatRoom) {
            refresher.reload();
        }

        @Override
        public void onMessageUpdated(String topic, String userId, ChatRoom chatRoom, ChatMessage message) {
        }

        @Override
        public void onMessageDeleted(String topic, int status, String userId, String messageId, long time) {
        }

        @Override
        public void onMemberLeft(String topic, String userId, ChatRoom chatRoom, String value) {
            refresher.reload();
        }

        @Override
        public void onRoomInvited(String topic, String userId, long time, String value) {
            refresher.reload();
        }

        @Override
        public void onConnected() {
        }
    };
}
