/*
 * Shows the groups held by the content store and reports the tapped group's id to GroupListener.
 * onCreateView starts a ReloadGroupsTask that reads the store off the main thread, fills the
 * groups list and then calls refreshList. refreshList creates the adapter on first use and
 * attaches the lazily built list view to the container. While the fragment lives it is registered
 * with ChannelManager, and each onQuestionsLoaded callback starts a LoadGroupsTask, unless one is
 * already running, that refills groups and notifies the adapter. The groups list is written by
 * both tasks and is the list the adapter wraps.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import adapter.SettingListAdapter;
import api.UrlBuilder;
import app.settings.SettingsStore2;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import util.TaskRunner;

public class GroupListFragment extends PageFragment {

    public interface GroupListener {
        void onClose(GroupListFragment fragment);
        void onGroupSelected(GroupListFragment fragment, String groupId);
    }

    private GroupListener listener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;
    private TTTalkContent.ContentStore groupStore = TTTalkContent.ContentStore.getInstance();
    private RequestManager requestManager = null;
    /**
     * Registered with in onCreate and released in onDestroy; onQuestionsLoaded calls arrive
     * through this registration.
     */
    private ChannelManager settingsManager = null;

    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private DragSortListView listView = null;
    private ViewGroup container = null;

    private DragSortListView.DragSortAdapter<TTTalkContent.Group> groupAdapter = null;
    private ArrayList<TTTalkContent.Group> groups = new ArrayList<TTTalkContent.Group>();

    /**
     * Non-null only while a LoadGroupsTask is running; onQuestionsLoaded checks it so a second
     * load is not started.
     */
    private LoadGroupsTask loadTask = null;


    // Event handlers

    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // The right button is hidden in onCreateView, so only the left button is handled here.
            if (id == R.id.title_left_button) {
                if (listener != null) listener.onClose(GroupListFragment.this);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the group's id is handed on, not the Group object.
            TTTalkContent.Group group = (TTTalkContent.Group) parent.getItemAtPosition(position);
            if (listener != null) listener.onGroupSelected(GroupListFragment.this, group.groupId);
        }
    };

    private SettingListAdapter.ListItemViewProvider rowViewFactory = new SettingListAdapter.ListItemViewProvider() {
        @Override
        public View getView(ListAdapter adapter, int position, View row, ViewGroup parent) {
            GroupListFragment.GroupViewHolder holder = null;
            if (row == null) {
                // Inflated with no parent, and the holder is kept in the view tag so recycled rows
                // skip the id lookups.
                row = inflater.inflate(R.layout.item_list_settings_group, null);
                holder = new GroupListFragment.GroupViewHolder(row);
                row.setTag(holder);

            } else {
                holder = (GroupListFragment.GroupViewHolder) row.getTag();
            }

            // Reads through the adapter, which wraps the groups list, rather than from the field
            // directly.
            TTTalkContent.Group group = (TTTalkContent.Group) adapter.getItem(position);
            holder.photoImage.setVisibility(View.VISIBLE);
            holder.nameText.setText(group.groupName);
            // A groupType of exactly 10 gets the base-group section label from SettingsStore2;
            // every other value gets the work-group label.
            if (10 == group.groupType) {
                holder.typeText.setText(SettingsStore2.getInstance(activity).getBaseGroupSection());
            } else {
                holder.typeText.setText(SettingsStore2.getInstance(activity).getWorkGroupSection());
            }

            ImageLoader.loadGroupThumb(requestManager, UrlBuilder.getThumbUrl(group.thumbUrl), holder.photoImage);

            return row;
        }
    };

    // Methods and classes

    private DragSortListView getListView() {
        // Created once and reused by every refreshList call; drag stays disabled, so the list
        // works here as a plain list.
        if (listView == null) {
            ColorDrawable sage = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));

            listView = new DragSortListView(activity, R.id.group_drag_handle);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            listView.setVerticalFadingEdgeEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setHorizontalFadingEdgeEnabled(false);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setSelector(android.R.color.transparent);
            listView.setDivider(sage);
            listView.setDividerHeight(1);

            listView.setDragEnabled(false);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setHeightCollapsed(1);
            listView.setOnItemClickListener(itemClickListener);
        }
        return listView;
    }

    private void refreshList() {
        // The container is emptied and the list is detached from any current parent first, because
        // Android refuses to add a view that already has a parent.
        container.removeAllViews();
        DragSortListView list = getListView();
        if (list.getParent() != null) {
            ((ViewGroup) list.getParent()).removeView(list);
        }
        // The adapter is created only on the first refresh; later refreshes keep it, and the
        // caller has already refilled the groups list it wraps.
        if (list.getAdapter() == null) {
            groupAdapter = new DragSortListView.DragSortAdapter<>(activity, groups);
            groupAdapter.setViewProvider(rowViewFactory);
            list.setAdapter(groupAdapter);
        }
        container.addView(list);
        // Scrolls back to the top after each refresh.
        list.setSelection(0);
    }

    public static GroupListFragment newInstance() {
        return new GroupListFragment();
    }

    public GroupListFragment() {
        // Required empty public constructor
    }

    public void setListener(GroupListener l) {
        listener = l;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        SettingsStore2.getInstance(activity);
        requestManager = ImageLoader.withFragment(this);
        settingsManager = ChannelManager.getInstance(activity);
        // Registers for ChannelManager callbacks; removeListener in onDestroy undoes this.
        settingsManager.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_group_list_fragment, container, false);
        this.inflater = inflater;

        View layoutTitle = ViewFinder.find(view, R.id.layout_title);
        titleText = (TextView) ViewFinder.find(layoutTitle, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(layoutTitle, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(layoutTitle, R.id.title_right_button);
        // INVISIBLE hides the button but keeps its space in the title bar.
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(leftClickListener);

        this.container = (ViewGroup) ViewFinder.find(view, R.id.group_list_container);

        titleText.setText(R.string.settings_notification_group);

        // Each view build starts a fresh load, and the list shows up in the container only when
        // that load finishes.
        ReloadGroupsTask reloadGroupsTask = new ReloadGroupsTask();
        reloadGroupsTask.startLoad();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops later onQuestionsLoaded calls from starting loads for a
        // destroyed fragment.
        settingsManager.removeListener(this);
        if (groupAdapter != null) {
            groupAdapter.clear();
        }
    }

    @Override
    public void onQuestionsLoaded(BackgroundTask.FeedListener caller, TTTalkContent.Group[] Questions) {
        // Both arguments are ignored; the event only triggers a reread of the store, and while a
        // load is running further events start nothing.
        if (loadTask == null) {
            loadTask = new LoadGroupsTask();
            loadTask.execute();
        }
    }

    @Override
    public int getInvalidId() {
        return 18;
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView photoImage = null;
        public TextView nameText = null;
        public TextView typeText = null;

        public GroupViewHolder(View view) {
            super(view);
            photoImage = (CircleImageView) ViewFinder.find(view, R.id.group_photo_image);
            nameText = (TextView) ViewFinder.find(view, R.id.group_name_text);
            typeText = (TextView) ViewFinder.find(view, R.id.group_type_text);
            TextView valueText = (TextView) ViewFinder.find(view, R.id.item_value_text);
        }
    }

    private class LoadGroupsTask extends AsyncTask<Void, Void, List<TTTalkContent.Group>> {
        @Override
        protected List<TTTalkContent.Group> doInBackground(Void... params) {
            List<TTTalkContent.Group> dbGroups = groupStore.getGroups();
            return dbGroups;
        }

        @Override
        protected void onPostExecute(List<TTTalkContent.Group> dbGroups) {
            groups.clear();
            groups.addAll(dbGroups);
            // Before the first refreshList there is no adapter yet; the refilled list is picked up
            // when refreshList creates one.
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
            // Clearing the guard lets the next onQuestionsLoaded start a new load.
            loadTask = null;
        }
    }

    private class ReloadGroupsTask extends AsyncTask<Void, Void, List<TTTalkContent.Group>> {
        @Override
        protected List<TTTalkContent.Group> doInBackground(final Void... params) {
            final List<TTTalkContent.Group> dbGroups = groupStore.getGroups();
            return dbGroups;
        }

        public void startLoad() {
            // Started through TaskRunner, unlike LoadGroupsTask, which calls execute() directly.
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(List<TTTalkContent.Group> dbGroups) {
            // Replaces the list contents, then attaches the list to the container.
            groups.clear();
            groups.addAll(dbGroups);

            // refreshList uses container, which onCreateView sets before this task is started.
            refreshList();
        }
    }
}
