/*
 * Shows the groups of one group type, read from the content store, either as a grid or as a
 * drag-sortable list, inside one container that holds one of the two at a time. onCreate reads the
 * type and registers with ChannelManager; onCreateView builds the title bar and tab buttons,
 * stores the list tab as the chosen tab and starts LoadGroupsTask, whose result refills the shared
 * groups list and opens the saved tab through showTab. Edit mode works only on the list tab: rows
 * are dragged to a new order, and pressing Done writes each group's position back through one
 * content provider batch before ChannelManager saves. Later channel callbacks arrive in
 * onQuestionsLoaded and rerun the query through RefreshGroupsTask, which only redraws the tab
 * already shown.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.UiGridView;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import adapter.SettingListAdapter;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import config.AppConfig;
import logging.Logger;
import api.UrlBuilder;
import app.settings.SettingsStore2;
import util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupBrowserFragment extends PageFragment
{
    /** group listener */
    public interface GroupListListener
    {
        /** on add group */
        void onAddGroup(GroupBrowserFragment fragment);

        /** on group clicked */
        void onGroupClick(GroupBrowserFragment fragment, String groupId);

        /**
         * Called when the title's left button is pressed; the host decides how to leave the page.
         */
        void onBack(GroupBrowserFragment fragment);
    }

    /**
     * Builds the page for a group type; onCreate reads it back under the same key and uses 10 when
     * it is missing, and type 10 gets the base group title and no add button.
     */
    public static GroupBrowserFragment newInstance(int groupType)
    {
        Bundle args = new Bundle();
        args.putInt("tttalk_fragment_group_type", groupType);

        GroupBrowserFragment fragment = new GroupBrowserFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private GroupListListener listener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;
    /**
     * Read on worker threads by both load tasks.
     */
    private ContentStore store = ContentStore.getInstance();
    private SettingsStore2 settings = null;
    private RequestManager imageLoader = null;
    private ChannelManager groupManager = null;

    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Button addButton = null;
    private Button gridTabButton = null;
    private Button listTabButton = null;

    /**
     * Both views are created lazily on their first showTab and kept across onCreateView calls, so
     * a recreated view reuses them.
     */
    private DragSortListView dragList = null;
    private UiGridView gridView = null;
    private ViewGroup container = null;

    /**
     * Null until the list tab is first shown, so callers check it before notifying.
     */
    private DragSortListView.DragSortAdapter<Group> listAdapter = null;
    /**
     * Set when the grid tab is first shown; RefreshGroupsTask uses it without a null check,
     * relying on currentTab 0 meaning the grid was built.
     */
    private SettingListAdapter gridAdapter = null;

    private int groupType = 0;
    /**
     * 0 is the grid, 1 the list and -1 means no tab is shown yet for the current view; showTab
     * does nothing when asked for the tab already shown.
     */
    private int currentTab = -1;
    private boolean editMode = false;

    /**
     * Backing data for both adapters, which are built from this list; the tasks clear and refill
     * it in place rather than replacing the reference.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Each load and refresh task of this page joins this group.
     */
    private BackgroundTask.FeedListener loadCallback = new BackgroundTask.FeedListener();

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            if (id == R.id.title_left_button) {
                if (null != listener) {
                    listener.onBack(GroupBrowserFragment.this);
                }// if
            }
            else if (id == R.id.title_right_button) {
                // The order is stored only when leaving edit mode with groups present; a failure
                // in the batch or the save is logged, and the mode still toggles below, so the new
                // order stays on screen but may not be stored.
                if ( !groups.isEmpty() && editMode)
                {
                    try
                    {
                        applyGroupOrder();

                        // After the provider batch succeeds, ChannelManager saves as well; a
                        // failure in the batch skips this save.
                        ChannelManager.getInstance(activity).save();
                    }
                    catch(Exception e)
                    {
                        Logger.error("GroupListFragment", "onClick.applyGroupOrder - Exception=" + e.getMessage(), e);
                    }// try-catch
                }// if

                setEditMode(!editMode);
            }
            else if (id == R.id.btn_tab_gridview) {
                // The chosen tab is shown and also remembered, so the next load reopens it.
                showTab(0);
                saveTab(0);
            }
            else if (id == R.id.btn_tab_listview) {
                showTab(1);
                saveTab(1);
            }
            else if (id == R.id.btn_tab_add_group) {
                if (null != listener) {
                    listener.onAddGroup(GroupBrowserFragment.this);
                }// if
            }// if-else
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Taps are ignored while editing, so touching a row to drag it never opens a group.
            if (editMode) {
                return;
            }// if

            Group group = (Group)parent.getItemAtPosition(position);

            if (null != listener) {
                listener.onGroupClick(GroupBrowserFragment.this, group.groupId);
            }// if
        }
    };

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            // Drops outside edit mode are ignored; dragging is also disabled then.
            if ( !editMode) {
                return;
            }// if

            // A drop onto its own place changes nothing. Otherwise the row moves by removal and
            // reinsertion: dropping index 0 on 2 in [A, B, C] gives [B, C], then [B, C, A].
            // moveCheckState carries the single-choice check along with the row.
            if (from != to)
            {
                Group item = listAdapter.getItem(from);
                if (null != item)
                {
                    listAdapter.remove(item);
                    listAdapter.insert(item, to);

                    dragList.moveCheckState(from, to);
                }// if
            }// if
        }
    };

    private SettingListAdapter.ListItemViewProvider listRenderer = new SettingListAdapter.ListItemViewProvider()
    {
        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent)
        {
            View rootView = convertView;
            GroupViewHolder holder = null;
            // Rows are reused: a new row stores its holder as the view tag, and a recycled row
            // reads it back.
            if (null == rootView)
            {
                rootView = inflater.inflate(R.layout.item_list_group, null);
                holder = new GroupViewHolder(rootView);

                rootView.setTag(holder);
            } else {
                holder = (GroupViewHolder) rootView.getTag();
            }

            Group group = (Group)adapter.getItem(position);

            // Editing swaps the photo for the drag handle whose id the list was built with, so the
            // handle is what starts a drag.
            if (GroupBrowserFragment.this.editMode) {
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
            }// if-else

            // With the group count feature on, a positive unread count is appended to the name, so
            // a group named Design with 3 unread reads Design(3); a count of zero or less shows
            // the bare name.
            final boolean isBadge = AppConfig.AppFeatures.isGroupCountEnabled();

            if(isBadge && group != null) {
                int qty = group.unreadCount;
                if(qty > 0) {
                    String text = String.format("%s(%d)", group.groupName, qty);
                    holder.nameText.setText(text);
                }
                else {
                    holder.nameText.setText(group.groupName);
                }// if-else
            }
            else {
                holder.nameText.setText(group.groupName);
            }// if-else

            // The thumbnail path is turned into a full URL and loaded through the RequestManager
            // made for this fragment in onCreate.
            ImageLoader.loadGroupThumb(imageLoader, UrlBuilder.buildUrl(group.thumbUrl), holder.photo);

            return rootView;
        }
    };

    private SettingListAdapter.ListItemViewProvider gridRenderer = new SettingListAdapter.ListItemViewProvider()
    {
        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent)
        {
            View rootView = convertView;
            GridViewHolder holder = null;
            if (null == rootView)
            {
                rootView = inflater.inflate(R.layout.item_grid_group, null);
                holder = new GridViewHolder(rootView);

                rootView.setTag(holder);
            } else {
                holder = (GridViewHolder) rootView.getTag();
            }
            final Group group = (Group)adapter.getItem(position);

            // The grid has no item click listener, so each cell sets its own; it is rebound on
            // every reuse so it captures the group now at this position. Grid cells do not check
            // edit mode, because entering edit mode first switches to the list.
            rootView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != listener) {
                        listener.onGroupClick(GroupBrowserFragment.this, group.groupId);
                    }// if
                }
            });

            final boolean isBadge = AppConfig.AppFeatures.isGroupCountEnabled();

            // Same unread rule as the list rows: a positive count goes in brackets after the name.
            if(isBadge && group != null) {
                int qty = group.unreadCount;
                if(qty > 0) {
                    String text = String.format("%s(%d)", group.groupName, qty);
                    holder.nameText.setText(text);
                }
                else {
                    holder.nameText.setText(group.groupName);
                }// if-else
            }
            else {
                holder.nameText.setText(group.groupName);
            }// if-else


            ImageLoader.loadGroupThumb(imageLoader, UrlBuilder.buildUrl(group.thumbUrl), holder.photo);

            return rootView;
        }
    };

    /** apply new group order */
    private void applyGroupOrder()
        throws OperationApplicationException, RemoteException
    {
        // Each group gets its index in groups as group_order: for [B, C, A] B gets 0, C gets 1 and
        // A gets 2. The updates are applied in one applyBatch call, and its exceptions pass to the
        // caller's catch.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for(int index = 0 ; index < this.groups.size() ; index++)
        {
            Group group = this.groups.get(index);

            ContentValues values = new ContentValues();
            values.put("group_order", index);

            ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(Group.groupUri(group.groupId))
                .withValues(values)
                .build();

            operations.add(operation);
        }// for

        // An empty group list sends no batch.
        if ( !operations.isEmpty())
        {
            this.activity.getContentResolver().applyBatch("com.lorsatix.mthink.khu.store.provider", operations);
        }// if
    }// applyGroupOrder()

    /** create grid view instance */
    private UiGridView getGridView()
    {
        if (null == this.gridView)
        {
            this.gridView = new UiGridView(this.activity);
            this.gridView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            this.gridView.setVerticalFadingEdgeEnabled(false);
            this.gridView.setVerticalScrollBarEnabled(false);
            this.gridView.setHorizontalFadingEdgeEnabled(false);
            this.gridView.setHorizontalScrollBarEnabled(false);
            // The column count adapts to the width: columns are at least 90dp, 10dp apart and
            // stretched to fill the row, with no vertical spacing.
            this.gridView.setNumColumns(android.widget.GridView.AUTO_FIT);
            this.gridView.setColumnWidth(DensityUtils.dpToPx(90.0F));
            this.gridView.setHorizontalSpacing(DensityUtils.dpToPx(10.0F));
            this.gridView.setVerticalSpacing(DensityUtils.dpToPx(0.0F));
            this.gridView.setFadingEdgeLength(0);
            this.gridView.setSelector(android.R.color.transparent);
            this.gridView.setStretchMode(android.widget.GridView.STRETCH_COLUMN_WIDTH);
            // Cells are drawn by gridRenderer through this hook.
            this.gridView.setOnGetListViewEventListener(this.gridRenderer);
        }// if

        return this.gridView;
    }// getGridView()

    /** create drag list instance */
    private DragSortListView getDragListView()
    {
        if (null == this.dragList)
        {
            // The divider takes the divider color and is 1px high, set below.
            final ColorDrawable acblue = new ColorDrawable(this.activity.getResources().getColor(R.color.color_divider));

            // The handle id must match the drag handle inside the item_list_group rows that
            // listRenderer inflates.
            this.dragList = new DragSortListView(this.activity, R.id.group_drag_handle);
            this.dragList.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            this.dragList.setVerticalFadingEdgeEnabled(false);
            this.dragList.setVerticalScrollBarEnabled(false);
            this.dragList.setHorizontalFadingEdgeEnabled(false);
            this.dragList.setHorizontalScrollBarEnabled(false);
            this.dragList.setSelector(android.R.color.transparent);
            this.dragList.setDivider(acblue);
            this.dragList.setDividerHeight(1);
            // Dragging starts off; setEditMode turns it on and off.
            this.dragList.setDragEnabled(false);
            this.dragList.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            this.dragList.setHeightCollapsed(1);
            this.dragList.setDropListener(this.dropListener);
            this.dragList.setOnItemClickListener(this.itemClickListener);
        }
        return this.dragList;
    }// getDragListView()

    /** save tab */
    private void saveTab(int index)
    {
        // Writes the tab index as the group list type through one editor and one commit.
        final SharedPreferences.Editor editor = this.settings.openEditor();

        this.settings.setGroupListType(editor, index);

        this.settings.commitEditor(editor);
    }// saveTab()

    /** set edit mode */
    private void setEditMode(boolean editMode)
    {
        // The switch to the list must happen before editMode is set, because showTab does nothing
        // while editMode is true; entering edit mode from the grid would otherwise leave the grid
        // on screen.
        if (this.currentTab != 1) {
            showTab(1);
        }// if

        this.editMode = editMode;

        DragSortListView dragList = getDragListView();
        dragList.setDragEnabled(editMode);

        // Only the button label differs between the branches; both redraw the rows so handles and
        // photos swap.
        if ( !editMode)
        {
            this.rightButton.setText(R.string.action_edit);

            this.listAdapter.notifyDataSetChanged();
        }// if
        else
        {
            this.rightButton.setText(R.string.action_done);

            this.listAdapter.notifyDataSetChanged();
        }// if-else
    }// setEditMode()

    /**
     * Holds one list row's views; it is kept in the row's tag rather than used with a
     * RecyclerView.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder
    {
        public TextView unreadBadge;
        public View dragHandle;
        public CircleImageView photo;
        public TextView nameText;

        public GroupViewHolder(View rootView)
        {
            super(rootView);

            this.unreadBadge = (TextView)ViewFinder.find(rootView, R.id.unread_count_text);
            this.dragHandle = ViewFinder.find(rootView, R.id.group_drag_handle);
            this.photo = (CircleImageView)ViewFinder.find(rootView, R.id.group_photo_image);
            this.nameText = (TextView)ViewFinder.find(rootView, R.id.group_name_text);

            // The separate unread badge stays hidden; the count, when shown, is part of the name
            // text.
            this.unreadBadge.setVisibility(View.GONE);
        }
    }// GroupViewHolder

    private static class GridViewHolder extends RecyclerView.ViewHolder
    {
        public TextView unreadBadge;
        public CircleImageView photo;
        public TextView nameText;

        public GridViewHolder(View rootView)
        {
            super(rootView);

            this.unreadBadge = (TextView)ViewFinder.find(rootView, R.id.unread_count_text);
            this.photo = (CircleImageView)ViewFinder.find(rootView, R.id.group_photo_image);
            this.nameText = (TextView)ViewFinder.find(rootView, R.id.group_name_text);

            this.unreadBadge.setVisibility(View.GONE);
        }
    }// GridViewHolder

    /** load groups task */
    private class LoadGroupsTask extends BackgroundTask<Void, Void, List<Group>>
    {
        public LoadGroupsTask(BackgroundTask.FeedListener callback)
        {
            super(callback);
        }

        @Override
        protected List<Group> doInBackground(Void... params)
        {
            // Runs on a worker thread; the result reaches onPostExecute on the main thread unless
            // the task was cancelled.
            return store.getGroups(groupType);
        }

        @Override
        protected void onPostExecute(List<Group> groups)
        {
            // Refilled in place so the adapters built on this list see the new groups.
            GroupBrowserFragment.this.groups.clear();
            GroupBrowserFragment.this.groups.addAll(groups);

            // Reopens the saved tab; onCreateView has just saved 1, so a fresh view opens the list
            // unless a tab press changed it meanwhile.
            int type = settings.getGroupListType();

            if (Logger.enabled) {
                Logger.debug("GroupListFragment", "LoadGroupTask.onPostExecute - listType=" + type);
            }// if

            for(Group g : groups) {
                Logger.debug("GroupListFragment", "LoadGroupTask.onSuccess - group=" + g.toString());
            }// for

            // On a fresh view currentTab is -1, so showTab builds the tab and its adapter from the
            // refilled list.
            GroupBrowserFragment.this.showTab(type);
            // Needed when the list was already shown before the load ended, since showTab then
            // returns early without redrawing.
            if (null != GroupBrowserFragment.this.listAdapter) {
                GroupBrowserFragment.this.listAdapter.notifyDataSetChanged();
            }// if
        }
    }// LoadGroupsTask

    /** refresh groups task */
    private class RefreshGroupsTask extends BackgroundTask<Void, Void, List<Group>>
    {
        public RefreshGroupsTask(BackgroundTask.FeedListener callback)
        {
            super(callback);
        }

        @Override
        protected List<Group> doInBackground(Void... params)
        {
            return store.getGroups(groupType);
        }

        @Override
        protected void onPostExecute(List<Group> groups)
        {
            GroupBrowserFragment.this.groups.clear();
            GroupBrowserFragment.this.groups.addAll(groups);

            // Unlike LoadGroupsTask, no tab is opened here: with currentTab -1 and no list adapter
            // nothing is redrawn, and the grid adapter exists whenever the grid is the current
            // tab.
            if (currentTab == 0) {
                GroupBrowserFragment.this.gridAdapter.notifyDataSetChanged();
            }
            else if (null != GroupBrowserFragment.this.listAdapter) {
                GroupBrowserFragment.this.listAdapter.notifyDataSetChanged();
            }// if-else
        }
    }// RefreshGroupsTask

    /** show tab */
    private void showTab(int index)
    {
        // Returns early while editing, which keeps the list in place during a reorder, and when
        // the tab asked for is already shown.
        if (this.editMode || (this.currentTab == index)) {
            return;
        }// if

        switch(index) {
            case 0: // grid view
                this.gridTabButton.setSelected(true);
                this.listTabButton.setSelected(false);
                // Only one of the two views sits in the container at a time.
                this.container.removeAllViews();

                final UiGridView gridView = getGridView();
                // The adapter is made once per view object; later calls only re-add the cached
                // view.
                if (null == gridView.getAdapter())
                {
                    SettingListAdapter adapter = gridView.createAdapter(this.activity, this.groups);
                    this.gridAdapter = adapter;
                    gridView.setAdapter(adapter);
                }// if

                this.container.addView(gridView);
                break;

            case 1: // list view
            {
                this.gridTabButton.setSelected(false);
                this.listTabButton.setSelected(true);
                this.container.removeAllViews();

                final DragSortListView list = getDragListView();
                if (null == list.getAdapter())
                {
                    DragSortListView.DragSortAdapter<Group> adapter = (this.listAdapter = new DragSortListView.DragSortAdapter<Group>(this.activity, this.groups));
                    adapter.setViewProvider(this.listRenderer);
                    list.setAdapter(adapter);
                }// if

                this.container.addView(list);
                // Scrolls back to the first row each time the list is shown.
                list.setSelection(0);
                break;
            }

            default:
                break;
        }// switch

        this.currentTab = index;
    }// showTab()

    public void setListener(GroupListListener listener)
    {
        this.listener = listener;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Type 10 is used when the argument is missing.
        this.groupType = this.getArguments().getInt("tttalk_fragment_group_type", 10);
        this.activity = this.getActivity();
        this.settings = SettingsStore2.getInstance(this.activity);
        this.imageLoader = ImageLoader.withFragment(this);
        this.groupManager = ChannelManager.getInstance(this.activity);
        // Registers for channel callbacks such as onQuestionsLoaded; onDestroy removes the
        // registration.
        this.groupManager.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.group_list_fragment, container, false);

        // Kept for the row renderers, which inflate the item layouts with it.
        this.inflater = inflater;

        View titleLayout = ViewFinder.find(rootView, R.id.layout_title);
        this.titleText = (TextView)ViewFinder.find(titleLayout, R.id.title_title_text);
        this.leftButton = (Button)ViewFinder.find(titleLayout, R.id.title_left_button);
        this.rightButton = (Button)ViewFinder.find(titleLayout, R.id.title_right_button);

        this.leftButton.setOnClickListener(this.clickListener);
        this.rightButton.setOnClickListener(this.clickListener);

        styleButton(this.rightButton, R.string.action_edit);

        // title right visibility
        this.rightButton.setVisibility(View.VISIBLE);

        // A recreated view still has the old container holding a cached grid or list; removing
        // them lets them be added to the new container, and resetting currentTab makes showTab
        // rebuild the tab instead of returning early.
        if (null != this.container) {
            this.container.removeAllViews();
        }// if
        this.currentTab = -1;
        this.container = (ViewGroup)ViewFinder.find(rootView, R.id.group_list_container);
        this.gridTabButton = (Button)ViewFinder.find(rootView, R.id.btn_tab_gridview);
        this.listTabButton = (Button)ViewFinder.find(rootView, R.id.btn_tab_listview);

        this.gridTabButton.setOnClickListener(this.clickListener);
        this.listTabButton.setOnClickListener(this.clickListener);

        // add group button
        this.addButton = (Button)ViewFinder.find(rootView, R.id.btn_tab_add_group);
        this.addButton.setOnClickListener(this.clickListener);

        // Type 10 shows the base group section title and never offers adding a group; other types
        // show the work group title and the add button, which the feature switch below can still
        // hide.
        if (this.groupType == 10) {
            this.titleText.setText(SettingsStore2.getInstance(this.activity).getBaseGroupSection());
            this.addButton.setVisibility(View.INVISIBLE);
        }
        else {
            this.titleText.setText(SettingsStore2.getInstance(this.activity).getWorkGroupSection());
            this.addButton.setVisibility(View.VISIBLE);
        }// if

        // feature switch (add group)
        if ( !AppConfig.AppFeatures.isAddGroupEnabled()) {
            this.addButton.setVisibility(View.INVISIBLE);
        }// if

        // store the list tab as the selected tab
        this.saveTab(1);

        // load groups
        new LoadGroupsTask(this.loadCallback).execute();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with addListener in onCreate so ChannelManager stops calling this page after it is
        // destroyed.
        this.groupManager.removeListener(this);

        if (null != this.listAdapter) {
            this.listAdapter.clear();
        }// if
    }

    /** callback from channel manager */
    @Override
    public void onQuestionsLoaded(BackgroundTask.FeedListener callback, Group[] rooms)
    {
        // The arguments are not used; the store is queried again for this page's group type on a
        // worker thread.
        new RefreshGroupsTask(this.loadCallback).start();
    }// onQuestionsLoaded()

    @Override
    public int getInvalidId()
    {
        // Fixed id of this page; it does not depend on the group type.
        return 9;
    }
}
