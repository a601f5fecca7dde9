/*
 * Lists the current user's event feeds from the content store, sorted by start time, and reports
 * row taps, compose, refresh and close to a host listener. Outside a group every event feed is
 * listed; given a group id, only feeds sent to that group are kept and a close button is shown.
 * refreshEvents rebuilds, in place, the events list that the adapter wraps. Reloads come from a
 * content observer on the feed uri, which lives with the view, and from ChannelManager callbacks,
 * which live with the fragment. refreshEvents does nothing until onCreateView has built the
 * adapter.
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
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import java.util.ArrayList;

import app.chat.BackgroundTask.FeedListener;
import app.chat.ChannelManager;
import config.AppConfig;
import util.StringFormatter;

/**
 * The calendar: the feeds that carry a schedule, by start time, from the store, which the server
 * sync fills. In a group it shows that group's events and a close button.
 */
public class PostListFragment extends PageFragment
{
    /**
     * Callbacks to the host; onRefresh and onClose default to doing nothing, so a host must
     * implement only the event and compose callbacks.
     */
    public interface PostListListener
    {
        void onEventClicked(PostListFragment fragment, EventItem event);

        void onComposeClicked(PostListFragment fragment, String channelId, long date);

        default void onRefresh(PostListFragment fragment)
        {
        }

        default void onClose(PostListFragment fragment)
        {
        }
    }

    /**
     * Wraps one feed for the adapter, copying its id and type when built; rows read title, sender
     * and schedule from the kept feed object.
     */
    public static class EventItem
    {
        public final String feedId;
        public final int feedType;
        public final TTTalkContent.Feed feed;

        EventItem(TTTalkContent.Feed feed)
        {
            this.feed = feed;
            this.feedId = feed.feedId;
            this.feedType = feed.feedType;
        }
    }

    private PostListListener listener;
    private String groupId;
    /**
     * Backing list of the adapter; refreshEvents clears and refills this same instance, so the
     * adapter always sees the current events.
     */
    private final ArrayList<EventItem> events = new ArrayList<EventItem>();
    private ArrayAdapter<EventItem> adapter;
    private TextView emptyText;
    /** The feed sync fills the store after the tab is shown: each change reloads the events. */
    private final android.database.ContentObserver feedObserver = new android.database.ContentObserver(new android.os.Handler(android.os.Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange)
        {
            // The observer's Handler is on the main looper, so this reload touches the views on
            // the UI thread.
            refreshEvents();
        }
    };

    public static PostListFragment newInstance()
    {
        return new PostListFragment();
    }

    /**
     * The group id goes into the arguments so it survives recreation of the fragment; onCreate
     * reads it back under the same key.
     */
    public static PostListFragment newInstance(String groupId)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        PostListFragment fragment = new PostListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PostListListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getInvalidId()
    {
        return 6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments groupId stays null, which selects the whole calendar and hides the
        // close button.
        if (getArguments() != null)
            groupId = getArguments().getString("tttalk_fragment_group_id");
        // Added here and removed in onDestroy, so it spans the fragment's life rather than its
        // view's; the callbacks check isAdded before reloading.
        ChannelManager.getInstance(getActivity()).addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.post_list_fragment, container, false);
        View closeButton = ViewFinder.find(view, R.id.title_left_button);
        closeButton.setVisibility(groupId != null ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onClose(PostListFragment.this);
            }
        });
        ViewFinder.find(view, R.id.btn_compose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Compose gets the group id, null outside a group, and the current time as the
                // date to start from.
                if (listener != null)
                    listener.onComposeClicked(PostListFragment.this, groupId, System.currentTimeMillis());
            }
        });
        ViewFinder.find(view, R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ChannelManager.getInstance(getActivity()).connect(true);
                // The events are feeds: the feed sync brings them, and the store's change reloads the list.
                FeedListFragment.syncFeeds(getActivity(), new api.RequestCallback() {});
                if (listener != null)
                    listener.onRefresh(PostListFragment.this);
            }
        });
        emptyText = (TextView) ViewFinder.find(view, R.id.empty_text);
        ListView listView = (ListView) ViewFinder.find(view, R.id.list_view);
        // The adapter holds the events field itself, which is why refreshEvents mutates that list
        // instead of replacing it.
        adapter = new ArrayAdapter<EventItem>(getActivity(), R.layout.item_list_search_calendar, events) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Reuses the recycled row when the ListView offers one and inflates a new one only
                // otherwise.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_list_search_calendar, parent, false);
                // Each row shows the title, or the summary text when the title is empty, then the
                // sender's display name.
                TTTalkContent.Feed feed = getItem(position).feed;
                ((TextView) ViewFinder.find(row, R.id.event_name_text)).setText(TextUtils.isEmpty(feed.title) ? feed.sumupText : feed.title);
                ((TextView) ViewFinder.find(row, R.id.event_sender_text)).setText(feed.getDisplayName());
                // All-day events show only a date, formatted relative to now; timed events show
                // date and time of eventStart.
                String date = feed.eventAllday ? StringFormatter.formatDate(getContext(), feed.eventStart, System.currentTimeMillis())
                        : StringFormatter.formatDateTime(getContext(), feed.eventStart);
                ((TextView) ViewFinder.find(row, R.id.event_date_text)).setText(date);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The position indexes events directly, which matches the adapter because both
                // share one list and no header view is added.
                if (listener != null)
                    listener.onEventClicked(PostListFragment.this, events.get(position));
            }
        });
        // First load, now that the adapter exists.
        refreshEvents();
        // Registered with notifyForDescendants true, so changes to any uri under the feed uri
        // reload too; onDestroyView unregisters it with the view.
        getActivity().getContentResolver().registerContentObserver(TTTalkContent.Feed.FEED_URI, true, feedObserver);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(feedObserver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ChannelManager.getInstance(getActivity()).removeListener(this);
    }

    /** Reloads the events from the store, sorted by start time. */
    public void refreshEvents()
    {
        // Guards calls that arrive before onCreateView, such as a ChannelManager callback after
        // onCreate.
        if (adapter == null)
            return;
        events.clear();
        for (TTTalkContent.Feed feed : TTTalkContent.ContentStore.getInstance().getEventFeeds(AppConfig.UserSession.getUserId()))
        {
            // Outside a group every event feed is kept; in a group only feeds with that group
            // among their recipients.
            if (groupId == null || isSentTo(feed, groupId))
                events.add(new EventItem(feed));
        }
        java.util.Collections.sort(events, new java.util.Comparator<EventItem>() {
            @Override
            public int compare(EventItem a, EventItem b)
            {
                // Earliest start first: starts 2000 and 1000 give 1000, then 2000; Long.compare
                // avoids the overflow a subtraction of longs could hit.
                return Long.compare(a.feed.eventStart, b.feed.eventStart);
            }
        });
        adapter.notifyDataSetChanged();
        // The empty text shows exactly when no event survives the filter.
        emptyText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static boolean isSentTo(TTTalkContent.Feed feed, String groupId)
    {
        // Linear scan by recipient id; a feed whose recipient list is empty is never counted as
        // sent to the group.
        for (TTTalkContent.FeedRecipient recipient : feed.recipients)
        {
            if (groupId.equals(recipient.recipientId))
                return true;
        }
        return false;
    }

    /** The stored feeds changed. */
    @Override
    public void onConnected(FeedListener context)
    {
        // The ChannelManager listener stays registered until onDestroy, so isAdded skips reloads
        // while the fragment is detached.
        if (isAdded())
            refreshEvents();
    }

    /** A server sync ended. */
    @Override
    public void onErrorCode(int resultCode)
    {
        if (isAdded())
            refreshEvents();
    }

    @Override
    public void onMessageEdited(FeedListener context, TTTalkContent.CalendarEvent message)
    {
        if (isAdded())
            refreshEvents();
    }
}
