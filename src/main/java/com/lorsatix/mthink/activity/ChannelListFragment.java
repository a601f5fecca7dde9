/*
 * Lists the channels held by the content store, lets the user open or subscribe to one, and lets
 * the user reorder them by dragging. onCreateView copies the store's channels into the channels
 * list and builds a DragSortListView whose adapter wraps that list. rowViewFactory draws each row
 * from the same list. The right title button toggles edit mode, and leaving edit mode writes each
 * channel's index back to the content provider and tells ChannelManager the order changed. Row
 * taps and row setting buttons go out through ChannelListener, and setSubscribed lets the host
 * flip a row's subscribed flag once the view exists.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import java.util.ArrayList;

import adapter.SettingListAdapter;
import api.UrlBuilder;
import logging.Logger;
import app.settings.SettingsStore2;
import app.chat.ChannelManager;

public class ChannelListFragment extends PageFragment {

    /**
     * Callbacks to the hosting screen; the fragment itself does nothing on close, open or
     * subscribe, so with no listener set those actions have no effect.
     */
    public interface ChannelListener {
        void onClose(ChannelListFragment fragment);
        void onChannelOpened(ChannelListFragment fragment, Channel channel);
        void onChannelSubscribe(ChannelListFragment fragment, Channel channel);
    }

    private ChannelListener listener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;
    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private DragSortListView channelListView = null;
    private DragSortListView.DragSortAdapter<Channel> channelAdapter = null;
    private TTTalkContent.ContentStore channelStore = TTTalkContent.ContentStore.getInstance();
    private RequestManager requestManager = null;
    /**
     * Rows are bound from this list by position, and the saved order is its index order. It is
     * refilled each time the view is built.
     */
    private ArrayList<Channel> channels = new ArrayList<Channel>();
    /**
     * True while drag reordering is on; it decides the row layout, whether drops are accepted and
     * whether the right button saves the order.
     */
    private boolean editing = false;

    /**
     * Shared by both title buttons, so it branches on the clicked view's id.
     */
    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.title_left_button) {
                if (listener != null) listener.onClose(ChannelListFragment.this);

            } else if (id == R.id.title_right_button) {
                // The order is saved only on the way out of edit mode, which is why this reads
                // editing before setEditing flips it; an empty list has nothing to save.
                if (!channels.isEmpty() && editing) {
                    try {
                        applyChannelOrder();
                        ChannelManager.getInstance(activity).notifyChannelOrderChanged();

                    } catch (Exception e) {
                        Logger.error("ChannelListFragment", "onClick.applyChannelOrder - Exception=" + e.getMessage(), e);
                    }
                }
                setEditing(!editing);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows whose channel or channelId is null are ignored; otherwise the subscribed flag
            // picks the callback, so an unsubscribed channel is offered for subscription instead
            // of being opened.
            Channel channel = (Channel) parent.getItemAtPosition(position);
            if (channel != null && channel.channelId != null) {
                if (!channel.subscribed) {
                    // Not subscribed
                    if (listener != null) listener.onChannelSubscribe(ChannelListFragment.this, channel);

                } else {
                    if (listener != null) listener.onChannelOpened(ChannelListFragment.this, channel);
                }
            }
        }
    };

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Drops outside edit mode are ignored, and a drop onto the same position changes
            // nothing.
            if (!editing) return;

            if (from != to) {
                Channel contact = channelAdapter.getItem(from);
                if (contact != null) {
                    // A move is a remove followed by an insert at the target index, e.g. dragging
                    // from 0 to 2 in A,B,C gives B,C,A; moveCheckState then shifts the
                    // single-choice checked state so it stays with the moved row.
                    channelAdapter.remove(contact);
                    channelAdapter.insert(contact, to);
                    channelListView.moveCheckState(from, to);
                }
            }
        }
    };

    private SettingListAdapter.ListItemViewProvider rowViewFactory = new SettingListAdapter.ListItemViewProvider() {
        @Override
        public View getView(ListAdapter adapter, int position, View row, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when none is passed in, and its
            // ChannelViewHolder is kept as the view tag so later binds skip the id lookups.
            ChannelViewHolder holder = null;
            if (row == null) {
                row = inflater.inflate(R.layout.item_list_channel, parent, false);
                holder = new ChannelViewHolder(row);
                row.setTag(holder);

            } else {
                holder = (ChannelViewHolder) row.getTag();
            }

            // Reads the channels field by position rather than asking the adapter.
            final Channel channel = channels.get(position);
            holder.channel = channel;
            if (channel != null) {
                // In edit mode the drag handle takes the photo's place; setEditing calls
                // notifyDataSetChanged so every visible row is rebound in the new mode.
                if (editing) {
                    holder.dragHandle.setVisibility(View.VISIBLE);
                    holder.photoImage.setVisibility(View.GONE);
                } else {
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.photoImage.setVisibility(View.VISIBLE);
                }
                ImageLoader.loadImage(requestManager, UrlBuilder.getThumbUrl(channel.thumbUrl), holder.photoImage);
                holder.nameText.setText(channel.channelName);
                holder.bindState(channel.channelState, channel.subscribed);
                // A new click listener is set on every bind so a recycled row's button refers to
                // the channel it now shows; this button always goes to the subscribe callback,
                // whatever the subscribed flag.
                holder.settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onChannelSubscribe(ChannelListFragment.this, channel);
                    }
                });
            }

            return row;
        }
    };

    public ChannelListFragment() {

    }

    public static ChannelListFragment newInstance() {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void applyChannelOrder() throws OperationApplicationException, RemoteException {
        // Build a batch of operations that store each channel's position in the list
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues values = null;
        // Each channel gets its list index as channel_order, e.g. three channels become 0, 1 and 2
        // in display order, with one update per channel URI.
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);

            values = new ContentValues();
            values.put("channel_order", i);
            operations.add(ContentProviderOperation.newUpdate(Channel.buildIdFieldUri(channel.channelId)).withValues(values).build());
        }

        // With no channels no batch call is made; applyBatch throws checked exceptions, which the
        // right-button handler catches.
        if (!operations.isEmpty()) {
            activity.getContentResolver().applyBatch("com.lorsatix.mthink.khu.store.provider", operations);
        }
    }

    /**
     * Linear search by channelId; null or empty input returns null, and with duplicate ids the
     * first match in list order wins.
     */
    private Channel findChannel(String userId) {
        if (TextUtils.isEmpty(userId)) return null;

        for (Channel channel : channels) {
            if (channel.channelId.equals(userId)) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Turns dragging on or off, relabels the right button as Done or Edit to match, and redraws
     * all rows so they switch between drag handle and photo.
     */
    private void setEditing(boolean editing) {
        this.editing = editing;
        this.channelListView.setDragEnabled(editing);

        if (!editing) {
            rightButton.setText(R.string.action_edit);
            channelAdapter.notifyDataSetChanged();
        } else {
            rightButton.setText(R.string.action_done);
            channelAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(ChannelListener l) {
        listener = l;
    }

    /**
     * Updates only the in-memory channel and redraws; nothing is written to the store. If the
     * fragment isn't added, the call is logged and dropped.
     */
    public void setSubscribed(String userId, boolean subscribed) {
        if (!isAdded()) {
            Logger.log("ChannelListFragment", "setSubsribedState - ChannelListFragment isn't added");
            return;
        }
        Channel channel = findChannel(userId);
        if (channel != null) {
            channel.subscribed = subscribed;
            channelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for building views and loading thumbnails later.
        activity = getActivity();
        requestManager = ImageLoader.withFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_list_fragment, container, false);
        // Kept for rowViewFactory, which inflates rows outside this method.
        this.inflater = inflater;

        titleLayout = ViewFinder.find(view, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);
        ViewFinder.find(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
        leftButton.setOnClickListener(leftClickListener);
        rightButton.setOnClickListener(leftClickListener);

        styleButton(rightButton, R.string.action_edit);
        titleText.setText(SettingsStore2.getInstance(activity).getChannelSection());

        ColorDrawable sage = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));
        // Refilled on each view build, so the screen shows the store's channels as of that moment.
        channels.clear();
        channels.addAll(channelStore.getChannels());

        // The list is created in code and added to list_container; the drag handle id passed here
        // is the same id ChannelViewHolder finds in each row.
        channelListView = new DragSortListView(activity, R.id.channel_drag_handle);
        channelListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Dragging stays off until edit mode is entered.
        channelListView.setDragEnabled(false);
        channelListView.setOnItemClickListener(itemClickListener);

        channelListView.setVerticalFadingEdgeEnabled(false);
        channelListView.setVerticalScrollBarEnabled(false);
        channelListView.setHorizontalFadingEdgeEnabled(false);
        channelListView.setHorizontalScrollBarEnabled(false);
        channelListView.setSelector(android.R.color.transparent);

        channelListView.setDragEnabled(false);
        channelListView.setDivider(sage);
        channelListView.setDividerHeight(1);
        channelListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        channelListView.setHeightCollapsed(1);
        channelListView.setDropListener(dropListener);

        // The adapter is built over the channels field itself, the same list that
        // applyChannelOrder and rowViewFactory read.
        channelAdapter = new DragSortListView.DragSortAdapter<>(activity, channels);
        channelAdapter.setViewProvider(rowViewFactory);
        channelListView.setAdapter(channelAdapter);
        ViewGroup list_container = (ViewGroup) ViewFinder.find(view, R.id.list_container);
        list_container.addView(channelListView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getInvalidId() {
        return 12;
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoImage = null;
        public ImageView settingButton = null;
        public TextView nameText = null;
        public TextView stateText = null;
        public ImageView onlineIcon = null;
        public Channel channel = null;
        public View dragHandle = null;

        public ChannelViewHolder(View view) {
            super(view);
            dragHandle = ViewFinder.find(view, R.id.channel_drag_handle);
            photoImage = (ImageView) ViewFinder.find(view, R.id.channel_photo_image);
            nameText = (TextView) ViewFinder.find(view, R.id.channel_name_text);
            stateText = (TextView) ViewFinder.find(view, R.id.channel_state_text);
            onlineIcon = (ImageView) ViewFinder.find(view, R.id.online_icon);
            settingButton = (ImageView) ViewFinder.find(view, R.id.setting_button);
        }

        /**
         * The first argument is the channel state; zero shows the closed label with the off icon
         * whatever the subscribed flag, e.g. (0, true) shows closed, (3, true) shows subscribed
         * with the on icon, and (3, false) shows unsubscribed with the off icon.
         */
        public void bindState(int userCount, boolean subscribed) {
            onlineIcon.setVisibility(View.VISIBLE);
            if (userCount ==0) {
                onlineIcon.setImageResource(R.drawable.ic_online_off);
                stateText.setText(R.string.channel_state_closed);
            } else if (subscribed) {
                stateText.setText(R.string.channel_subscribed);
                onlineIcon.setImageResource(R.drawable.ic_online_on);
            } else {
                stateText.setText(R.string.channel_unsubscribed);
                onlineIcon.setImageResource(R.drawable.ic_online_off);
            }
        }
    }
}
