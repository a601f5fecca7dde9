/*
 * Shows one group's page: a title from the stored group, seven buttons that each forward to the
 * host listener, and a list of the stored feeds addressed to the group. The fragment registers
 * with ChannelManager for its whole life and reacts to two of its callbacks: one reloads the feed
 * list, the other checks whether the group is still stored and, if not, tells the host the group
 * closed. The feeds list is owned here and is the adapter's own backing list, so every reload must
 * be followed by notifyDataSetChanged.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.CalendarEvent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Feed;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.Group;

import java.util.ArrayList;

import app.chat.BackgroundTask.FeedListener;
import app.chat.ChannelManager;
import config.AppConfig;
import util.StringFormatter;

/**
 * One group's page: the feeds sent to the group, and its chat, board, feed and poll compose,
 * information and settings. When the group leaves the store, the page tells its host.
 */
public class GroupDetailFragment extends PageFragment
{
    public interface GroupDetailListener
    {
        void onShowGroupInfo(GroupDetailFragment fragment, String groupId);

        void onFeedClicked(GroupDetailFragment fragment, String groupId, CalendarEvent feed);

        void onChatClicked(GroupDetailFragment fragment, String groupId);

        void onClose(GroupDetailFragment fragment);

        void onGroupEvent(GroupDetailFragment fragment);

        void onShowPosts(GroupDetailFragment fragment, String groupId);

        void onComposeFeed(GroupDetailFragment fragment, String groupId);

        void onComposePoll(GroupDetailFragment fragment, String groupId);

        void onGroupClosed(GroupDetailFragment fragment, String groupId);

        void onCommentFeed(GroupDetailFragment fragment, String groupId, CalendarEvent feed);

        void onGroupSettings(GroupDetailFragment fragment, String groupId);

        void onHashTagClicked(GroupDetailFragment fragment, String hashTag);
    }

    /**
     * Null until the host sets it; every forwarding path checks it first and drops the event while
     * it is null.
     */
    private GroupDetailListener listener = null;
    private String groupId = null;
    /**
     * Shared with the adapter, which reads this same list, so loadFeeds refills it in place rather
     * than replacing it.
     */
    private final ArrayList<CalendarEvent> feeds = new ArrayList<CalendarEvent>();
    private ArrayAdapter<CalendarEvent> adapter;

    /**
     * The id is kept in the arguments Bundle, which Android restores with the fragment, so
     * onCreate can read it back after the fragment is recreated.
     */
    public static GroupDetailFragment newInstance(String groupId)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        GroupDetailFragment fragment = new GroupDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(GroupDetailListener listener)
    {
        this.listener = listener;
    }

    public String getGroupId()
    {
        return groupId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read here rather than in onCreateView because the ChannelManager callbacks below use
        // groupId and may fire before any view exists.
        groupId = getArguments().getString("tttalk_fragment_group_id");
        // Paired with removeListener in onDestroy so the manager holds no reference to a destroyed
        // fragment.
        ChannelManager.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onDestroy()
    {
        ChannelManager.getInstance(getActivity()).removeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.group_detail_fragment, container, false);
        Group group = ContentStore.getInstance().getGroupInfo(groupId);
        ((TextView) rootView.findViewById(R.id.title_title_text)).setText(group != null ? group.groupName : "");
        rootView.findViewById(R.id.title_right_button).setVisibility(View.INVISIBLE);
        // One listener serves all seven buttons and picks the host callback by view id.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.title_left_button) {
                    listener.onClose(GroupDetailFragment.this);
                } else if (id == R.id.btn_group_chat) {
                    listener.onChatClicked(GroupDetailFragment.this, groupId);
                } else if (id == R.id.btn_group_feed) {
                    listener.onComposeFeed(GroupDetailFragment.this, groupId);
                } else if (id == R.id.btn_group_poll) {
                    listener.onComposePoll(GroupDetailFragment.this, groupId);
                } else if (id == R.id.btn_group_board) {
                    listener.onShowPosts(GroupDetailFragment.this, groupId);
                } else if (id == R.id.btn_group_info) {
                    listener.onShowGroupInfo(GroupDetailFragment.this, groupId);
                } else if (id == R.id.btn_group_settings) {
                    listener.onGroupSettings(GroupDetailFragment.this, groupId);
                }
            }
        };
        for (int id : new int[]{R.id.title_left_button, R.id.btn_group_chat, R.id.btn_group_feed, R.id.btn_group_poll,
                R.id.btn_group_board, R.id.btn_group_info, R.id.btn_group_settings}) {
            rootView.findViewById(id).setOnClickListener(clicks);
        }
        ListView list = (ListView) rootView.findViewById(R.id.list_view);
        // Two-line rows: the first line shows the title, or the summary text when the title is
        // empty; the second joins the display name and the formatted creation time with two
        // spaces.
        adapter = new ArrayAdapter<CalendarEvent>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, feeds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                CalendarEvent feed = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(feed.title) ? feed.sumupText : feed.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(feed.getDisplayName() + "  " + StringFormatter.formatDateTime(getContext(), feed.createDate));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onFeedClicked(GroupDetailFragment.this, groupId, feeds.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onCommentFeed(GroupDetailFragment.this, groupId, feeds.get(position));
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        loadFeeds();
        return rootView;
    }

    /** The stored feeds that name this group among their recipients. */
    private void loadFeeds()
    {
        // Emptied first so a reload replaces the list rather than appending duplicates.
        feeds.clear();
        // Reads at most 200 stored feeds for the signed-in user and keeps those with a recipient
        // whose type is nonzero and whose id is this group; the break adds a feed only once even
        // when several recipients match.
        for (Feed feed : ContentStore.getInstance().getFeedsLimited(AppConfig.UserSession.getUserId(), 200)) {
            for (FeedRecipient recipient : feed.recipients) {
                if (recipient.recipientType != 0 && groupId.equals(recipient.recipientId)) {
                    feeds.add((CalendarEvent) feed);
                    break;
                }
            }
        }
    }

    /** The stored feeds changed, as when the feeds sync: the list shows them again. */
    @Override
    public void onConnected(FeedListener context)
    {
        // The adapter exists only after onCreateView, so a callback before then is skipped;
        // onCreateView loads the feeds itself.
        if (adapter != null) {
            loadFeeds();
            adapter.notifyDataSetChanged();
        }
    }

    /** A group that is no longer stored was closed or left. */
    @Override
    public void onQuestionsLoaded(FeedListener context, Group[] groups)
    {
        // The store is checked rather than the groups argument, so a group absent from the store
        // closes the page whatever the callback carried.
        if (ContentStore.getInstance().getGroupInfo(groupId) == null && listener != null) {
            listener.onGroupClosed(this, groupId);
        }
    }

    @Override
    public int getInvalidId()
    {
        return 0;
    }
}
