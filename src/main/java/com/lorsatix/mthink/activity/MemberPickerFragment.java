/*
 * Lets the user pick contacts from a member list, collects the picks in a horizontal strip above
 * it, and hands the picked set to a MemberPickerListener. onCreate reads the optional group id and
 * already-added ids from the arguments. onCreateView builds the title bar, the strip recycler and
 * the list; the list adapter starts with no cursor and LoadMembersTask fills it 300 ms later.
 * Typing filters the list through filterProvider, and the footer load state can then run a server
 * query whose results replace the list cursor. Both adapters read the shared addedMembers list, so
 * every add or remove in it is followed by a list refresh that redraws the row icons.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.MemberCursorAdapter;
import adapter.MemberCursorAdapter.CursorListener;
import config.AppConfig;
import config.AppConfig.AppFeatures;
import config.AppConfig.UserSession;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import api.HttpTasks.HttpTask;
import api.UrlBuilder;
import api.RequestCallback;
import api.HttpTaskUtil;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import util.TaskRunner;
import util.ViewUtils;

/**
 * Member selection screen.
 */
public class MemberPickerFragment extends PageFragment {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "MemberListFragment";

    /** Activity listener */
    private MemberPickerListener listener = null;

    /** Screen mode */
    private int mode = TalkFragment.INVALID_ID;

    /** Inflater for header */
    private LayoutInflater inflater = null;
    /** Current activity */
    private Activity activity = null;

    /** Recycler layout manager */
    private LinearLayoutManager layoutManager = null;
    /** Member loading state block */
    private LoadState loadState = null;

    /** Title layout */
    private View titleView = null;
    /** Title background */
    private View titleBackground = null;
    /** Title text view */
    private TextView titleText = null;
    /** Title left button */
    private Button leftButton = null;
    /** Title right button */
    private Button rightButton = null;

    /** Search input view */
    private EditText searchEdit = null;

    /** Added members recycler header */
    private View headerLayout = null;
    /** Recycler for added members */
    private RecyclerView recyclerHeader = null;
    /** Adapter for recyler */
    private ParallaxRecyclerAdapter<ContactInfo> addedAdapter = null;

    /** Members list */
    private UiListView memberList = null;
    /** Adapter for list */
    private MemberCursorAdapter pickAdapter = null;

    /** Added members to group or chatt */
    private ArrayList<ContactInfo> addedMembers = new ArrayList<ContactInfo>();
    /** Already added ids */
    private ArrayList<String> addedIds = new ArrayList<String>();

    /** ContentProvider */
    private ContentStore contentProvider = ContentStore.getInstance();

    /** The image manager */
    private RequestManager glideManager = null;

    /** Member fetch task */
    private LoadMembersTask loadTask = null;

    /** Search box */
    private boolean searchFocused = false;
    /** My user id */
    private String currentUserId = UserSession.getUserId();

    /** group ID */
    private String groupId;

    /**
     * Returns a member is added.
     * 
     * @param info the contact
     * 
     * @return contact in table
     */
    private ContactInfo findMember(ContactInfo info) {
        // Linear scan of addedMembers matching on userId, so a ContactInfo decoded from a
        // different cursor row for the same user still matches. It returns the instance stored in
        // the list, not the argument, so removeItem gets the exact object held there; null when no
        // entry matches.
        for (ContactInfo item : addedMembers) {
            if (item.userId.equals(info.userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a member is added.
     * 
     * @param info the contact
     */
    private boolean containsMember(ContactInfo info) {
        // Same userId test as findMember but only reports presence; bindView uses it to choose the
        // on or off selection icon.
        for (ContactInfo item : addedMembers) {
            if (item.userId.equals(info.userId)) {
                return true;
            }
        }
        return false;
    }

    /** Search query request */
    private HttpTask queryRequest = null;

    /**
     * Creates a new instance.
     * 
     * @return the createed instance
     */
    public static MemberPickerFragment newInstance() {
        // The bundle is empty but present, so onCreate's getArguments() is non-null and both the
        // group id and the added-id list read back as null.
        Bundle bundle = new Bundle();
        MemberPickerFragment fragment = new MemberPickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * Argument keys written by the factory methods and read back in onCreate.
     */
    private static final String KEY_TALK_ROOM_ID = "tttalk_fragment_group_id";
    private static final String KEY_MEMBER_PICKER_ADDED = "pickfragment_added";
    
    /**
     * The group id lets onCreateView tint the title with the group's stored color. The ids become
     * addedIds, whose rows show an added status instead of a selectable icon.
     */
    public static MemberPickerFragment newInstanceWithGroup(String groupId, ArrayList<String> idList) {
    	Bundle bundle = new Bundle();
    	bundle.putString(KEY_TALK_ROOM_ID, groupId);
    	bundle.putStringArrayList(KEY_MEMBER_PICKER_ADDED, idList);
    	MemberPickerFragment fragment = new MemberPickerFragment();
    	fragment.setArguments(bundle);
    	
    	return fragment;
    }

    /**
     * Creates a new instance with members.
     * 
     * @param ids the added ids
     * 
     * @return the createed instance
     */
    public static MemberPickerFragment newInstanceWithAdded(ArrayList<String> ids) {
        // Same as newInstanceWithGroup but with no group id, so the title keeps its default
        // background.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(KEY_MEMBER_PICKER_ADDED, ids);
        MemberPickerFragment fragment = new MemberPickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Constructor.
     */
    public MemberPickerFragment() {
    }
    
    /**
     * Set the MemberPicker event listener.
     * 
     * @param listener the listener
     */
    public void setListener(MemberPickerListener listener) {
        // With no listener set, the close and add buttons do nothing.
        this.listener = listener;
    }

    /**
     * Set screen mode.
     * 
     * @param mode the mode
     */
    public void setMode(int mode) {
        // onCreateView reads the mode once to choose the title texts, so call this before the view
        // is created; bindView and LoadMembersTask also compare it with 4.
        this.mode = mode;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        // Used as a hook to drop the keyboard. It returns true only if the search box was touched
        // since the last call, and it clears searchFocused so a second call returns false. The
        // scroll listener calls it whenever the list leaves the idle state.
        if (isAdded() && searchFocused) {
            ViewUtils.hideKeyboard(activity, searchEdit);
            searchEdit.clearFocus();
            searchFocused = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        // Cancels a pending load with interruption; onCancelled then closes any cursor the task
        // produced. The method returns true in every case.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached activity, used for keyboard hiding, dialogs, adapter creation and the recycler
        // layout manager.
        activity = getActivity();
        
        Bundle bundle = getArguments();
        // Relies on arguments being set; each factory method supplies a bundle. groupId stays null
        // unless newInstanceWithGroup was used.
        groupId = bundle.getString(KEY_TALK_ROOM_ID);
        ArrayList<String> added = bundle.getStringArrayList(KEY_MEMBER_PICKER_ADDED);
        // A null or empty list leaves addedIds empty, so every row can be picked.
        if (added != null && !added.isEmpty()) {
            addedIds.addAll(added);
        }
        // Thumbnail loads for both list rows and strip items go through this request manager.
        glideManager = ImageLoader.withFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because the holder-creation callbacks and cursorListener.newView
        // inflate item layouts later.
        View root = inflater.inflate(R.layout.member_picker_fragment, container, false);
        this.inflater = inflater;
        ((LinearLayout)root).getLayoutTransition().setDuration(200);
        /* Initialize recycler layout manager */
        layoutManager = new LinearLayoutManager(activity);
        // Horizontal, so the added-member strip scrolls sideways.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        /* Get title view and buttons */
        titleView = ViewFinder.find(root, R.id.layout_title);
        titleView.setVisibility(View.VISIBLE);

        titleBackground = ViewFinder.find(titleView, R.id.title_background);
        titleText = (TextView)ViewFinder.find(titleView, R.id.title_title_text);

    	leftButton = (Button)ViewFinder.find(titleView, R.id.title_left_button);
        rightButton = (Button)ViewFinder.find(titleView, R.id.title_right_button);

        leftButton.setOnClickListener(titleClickListener);
        rightButton.setOnClickListener(titleClickListener);
        // Starts disabled; itemClickListener and addedClickListener enable or disable it as
        // addedMembers gains or loses entries.
        rightButton.setEnabled(false);
        
        Group group = null;
        int color;
        
        // The color is applied only when a group id was passed and the local store returns that
        // group; otherwise the title keeps its default background.
        if (groupId != null) {
        	group = contentProvider.getGroupInfo(groupId);
        	/* Group 에 color가 설정되어 있으면 적용 */
            if (group != null) {
            	color = AppConfig.parseColor(group.groupColor);
            	titleBackground.setBackgroundColor(color);
            }
        }

        
        leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        // Mode 4 gets the invite title and button text; every other mode gets the add texts.
        if (mode == 4) {
            titleText.setText(R.string.chatt_zone_invite);
            styleButton(rightButton, R.string.action_invite);
        } else {
            titleText.setText(R.string.popup_title_pick_add_member);
            styleButton(rightButton, R.string.action_add);
        }

        if (Logger.enabled) {
            Logger.debug(TAG, "onCreateView - create view of MemberListFragment");
        }

        /* Initialize added members layout */
        headerLayout = ViewFinder.find(root, R.id.picker_header_layout);
        // The strip stays hidden until the first member is picked.
        headerLayout.setVisibility(View.GONE);
        recyclerHeader = (RecyclerView)ViewFinder.find(root, R.id.recycler_header);
        recyclerHeader.setLayoutManager(layoutManager);
        recyclerHeader.setItemAnimator(new DefaultItemAnimator());
        recyclerHeader.getItemAnimator().setAddDuration(300);
        recyclerHeader.getItemAnimator().setRemoveDuration(300);
        // The adapter is built on addedMembers itself, so its addItem and removeItem change the
        // same list that findMember, containsMember and the delegate read.
        addedAdapter = new ParallaxRecyclerAdapter<ContactInfo>(recyclerHeader, addedMembers);
        // No parallax header, so adapter positions map straight onto addedMembers indexes in
        // onBindViewHolder.
        addedAdapter.setHeaderEnabled(false);
        addedAdapter.setAdapterDelegate(addedAdapterCallbacks);
        addedAdapter.setOnItemClickListener(addedClickListener);
        recyclerHeader.setAdapter(addedAdapter);
        
        // The search box is inflated separately and added as a list header, so it scrolls with the
        // rows.
        View head = inflater.inflate(R.layout.header_search, null);
        searchEdit = (EditText)ViewFinder.find(head, R.id.edit_text_search);
        searchEdit.setHint(R.string.member_input_search_hint);
        searchEdit.addTextChangedListener(textWatcher);
        // Returning false lets the EditText still handle the touch and take focus. The flag is
        // cleared again by isLoadMoreEnabled.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchFocused = true;
                return false;
            }
        });

        // The clear button shares titleClickListener and is told apart by its id.
        Button delButton = (Button)ViewFinder.find(head, R.id.btn_delete_memeber);
        delButton.setOnClickListener(titleClickListener);
        
        // The load state is attached as a list footer only when server sync is enabled.
        loadState = (LoadState)inflater.inflate(R.layout.load_state, null);

        memberList = (UiListView)ViewFinder.find(root, R.id.list_member);
        // cursorListener supplies newView and bindView for the cursor adapter.
        memberList.setOnListCurosrEventListener(cursorListener);
        memberList.addHeaderView(head);
        if (AppFeatures.isServerSyncEnabled()) {
            memberList.addFooterView(loadState);
        }
        memberList.setOnItemClickListener(itemClickListener);
        
        // Created with no cursor; LoadMembersTask later swaps the real cursor in.
        pickAdapter = memberList.createCursorAdapter(activity, null);
        // getFilter().filter(...) calls from the text watcher end in filterProvider.runQuery.
        pickAdapter.setFilterProvider(filterProvider);
        memberList.setAdapter(pickAdapter);
        // Any drag or fling hides the keyboard, through isLoadMoreEnabled.
        memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isLoadMoreEnabled();
                }
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // The spinner shows until LoadMembersTask.onPostExecute replaces it or removes the footer.
        loadState.showLoading();
        // The load starts 300 ms after the view is returned. Until then loadTask is null, so
        // isRefreshEnabled has nothing to cancel.
        memberList.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTask = new LoadMembersTask();
                loadTask.execute();
            }
        }, 300);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the watcher and releases the adapter's resources when the fragment is
        // destroyed.
        searchEdit.removeTextChangedListener(textWatcher);
        if (pickAdapter != null) {
            pickAdapter.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getInvalidId() {
        return 13;
    }

    /**
     * Member view holder.
     */
    private static class PickerViewHolder extends RecyclerView.ViewHolder {
        /** User photo */
        public CircleImageView photoView;
        /** User name */
        public TextView nameView;
        /** Dept name */
        public TextView deptView;

        /** Selected icon */
        public ImageView selectedIcon;

        /** Status */
        public TextView statusView;
        /** Member */
        public ContactInfo member;

        /**
         * Constructor.
         *
         * @param itemView
         */
        public PickerViewHolder(View itemView) {
            // Views are looked up once per row view; newView stores the holder as the view's tag.
            super(itemView);
            photoView = (CircleImageView)ViewFinder.find(itemView, R.id.user_photo_image);
            nameView = (TextView)ViewFinder.find(itemView, R.id.user_name_text);
            deptView = (TextView)ViewFinder.find(itemView, R.id.user_dept_text);
            selectedIcon = (ImageView)ViewFinder.find(itemView, R.id.selected_icon);
            statusView = (TextView)ViewFinder.find(itemView, R.id.status_text);
        }

        /**
         * Updates state to added.
         * 
         * @param resId string id
         */
        public void showStatus(int resId) {
            // Hides the selection icon. itemClickListener ignores rows whose icon is not visible,
            // so a row showing a status cannot be picked.
            statusView.setText(resId);
            statusView.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.GONE);
        }

        /**
         * Updates selected state..
         * 
         * @param selected true is selected
         */
        public void setSelectedState(boolean selected) {
            // Shows the icon in its on or off form and hides any status text, so the row can be
            // picked.
            statusView.setVisibility(View.GONE);
            selectedIcon.setVisibility(View.VISIBLE);
            if (selected) {
                selectedIcon.setImageResource(R.drawable.ic_selected_on);
            } else {
                selectedIcon.setImageResource(R.drawable.ic_selected_off);
            }
        }
    }

    /**
     * Added member view holder.
     */
    private static class AddedViewHolder extends RecyclerView.ViewHolder {
        /** User photo */
        public CircleImageView photoView;
        /** User name */
        public TextView nameView;
        /** Member info which mapped with this view. */
        public ContactInfo member = null;

        /**
         * Constructor.
         * 
         * @param view the item view
         */
        public AddedViewHolder(View view) {
            // member starts null and is set in onBindViewHolder; addedClickListener reads it.
            super(view);
            photoView = (CircleImageView)ViewFinder.find(view, R.id.user_photo_image);
            nameView = (TextView)ViewFinder.find(view, R.id.user_name_text);
        }
    }

    /** Text listener */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-filters the list with the full current text; any exception from
            // the filter is logged and the list is left as it was.
            String value = s.toString();
            try{
                pickAdapter.getFilter().filter(value);
            } catch (Exception e) {
                Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=["+e.getMessage()+"]", e);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** OnClick listener for search */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Attached to the footer load state by LoadMembersTask when server sync is enabled and
            // the mode is not 4.
            try {
                final String query = searchEdit.getText().toString();
                // Only one query runs at a time; a tap while one is running is only logged.
                if (HttpTaskUtil.isRunning(queryRequest)) {
                    Logger.warn(TAG, "mOnClickSearchListener.onClick - requestUserQuery is running !!!");
                } else if (TextUtils.isEmpty(query)) {
                    DialogHelper.create(activity, 4278190080L, R.string.error_input_empty_search, null).show();
                } else {
                    // The dialog cannot be cancelled, so it stays up until onSuccess or onFailure
                    // dismisses it.
                    final LoadingDialog dialog = LoadingDialogs.create(activity);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The response body is parsed by MemberSearchResult, and the parsed result
                    // reaches onSuccess.
                    queryRequest = UrlBuilder.queryUsers(activity, 0, query, new RequestCallback() {
                        @Override
                        public BaseResponse parseResponse(int reqId, String reqTag, String body) {
                            return new MemberSearchResult().parse(body);
                        }

                        @Override
                        public void onSuccess(int reqId, String reqTag, BaseResponse response) {
                            try {
                                dialog.dismiss();
                                // If parsing failed, the list keeps its current cursor.
                                if (!response.isFailed()) {
                                    MemberSearchResult result = (MemberSearchResult)response;
                                    // swapCursor returns the previous cursor, which is closed here
                                    // because the adapter no longer uses it.
                                    Cursor old = pickAdapter.swapCursor(result.getCursor());
                                    if (old != null) {
                                        old.close();
                                    }
                                    pickAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Logger.warn(TAG, "onHttpSendSuccess - [requestUserQuery] Exception="+e);
                            }
                        }

                        @Override
                        public void onFailure(int reqId, int status, ErrorResponse error) {
                            try {
                                dialog.dismiss();
                                // Shows the server's error message in a dialog.
                                DialogHelper.create(activity,
                                        4278190080L, error.message, null).show();
                            } catch (Exception e) {
                                Logger.warn(TAG, "onHttpSendFailure - [requestUserQuery]"
                                        + " Exception="+e);
                            }
                        }

                        @Override
                        public void onCancel(int reqId, String reqTag) {

                        }
                    });
                }
            } catch (Exception e) {
                Logger.error(TAG, "mOnClickSearchListener.onClick - Exception="
                        +e.getMessage(), e);
            }
        }

    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the close button, the add button and the search clear button,
            // and picks the action by view id.
            switch (v.getId()) {
            case R.id.title_left_button:
                if (listener != null) {
                    listener.onClose(MemberPickerFragment.this);
                }
                break;
            case R.id.title_right_button:
                if (listener != null) {
                    // addItem(member, 0) places each new pick at the front, so addedMembers is
                    // newest first. Building a copy with add(0, …) reverses it back into pick
                    // order: picking A, then B, then C gives addedMembers [C, B, A] and sorted [A,
                    // B, C]. A single member needs no reversal.
                    if (addedMembers.size() == 1) {
                        listener.onMembersSelected(MemberPickerFragment.this, addedMembers);
                    } else {
                        ArrayList<ContactInfo> sorted = new ArrayList<ContactInfo>();
                        for (ContactInfo info : addedMembers) {
                            sorted.add(0, info);
                        }
                        listener.onMembersSelected(MemberPickerFragment.this, sorted);
                    }
                }
                break;
            case R.id.btn_delete_memeber:
                // Clearing the text fires textWatcher, which re-filters the list with an empty
                // string.
                searchEdit.setText("");
                break;
            }
        }
    };

    /** OnClickListener for header */
    private ParallaxRecyclerAdapter.OnItemClickListener addedClickListener = new ParallaxRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder root) {
            // holder.member was set when onBindViewHolder bound this strip item.
            AddedViewHolder holder = (AddedViewHolder)root;
            ContactInfo member = holder.member;
            ContactInfo item = findMember(member);
            if (item != null) {
                addedAdapter.removeItem(item);
                // When the last member is removed, the button is disabled, the strip is hidden and
                // the list is refreshed after 200 ms. Otherwise the list is refreshed at once, so
                // the removed member's row shows the off icon.
                if (addedMembers.isEmpty()) {
                    rightButton.setEnabled(false);
                    headerLayout.setVisibility(View.GONE);
                    memberList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pickAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                } else {
                    pickAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /** OnClickListener for item */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows made by cursorListener.newView carry a PickerViewHolder tag; other views
            // return here.
            PickerViewHolder holder = (PickerViewHolder)view.getTag();
            if (holder == null) return;

            ContactInfo member = holder.member;
            // The icon is hidden on rows showing a status (already added, uninstalled or chat not
            // allowed), so taps on them are ignored.
            if (holder.selectedIcon.getVisibility() != View.VISIBLE) return;
            // A tap toggles the row: it removes the member if present and adds it otherwise.
            ContactInfo item = findMember(member);
            if (item != null) {
                addedAdapter.removeItem(item);
                if (addedAdapter.getItemCount() == 0) {
                    rightButton.setEnabled(false);
                }
                if (Logger.enabled) {
                    Logger.debug(TAG, "onItemClick - member contains is true, remove member, name="+member.userName);
                }
                // The tapped row is updated directly, so it does not wait for a rebind.
                holder.setSelectedState(false);
                // Removing the last member hides the strip, then refreshes the list after 200 ms.
                if (headerLayout.getVisibility() == View.VISIBLE &&
                        addedMembers.isEmpty()) {
                    headerLayout.setVisibility(View.GONE);
                    memberList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pickAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }
            } else {
                if (Logger.enabled) {
                    Logger.debug(TAG, "onItemClick - member contains is false, add member, name" + member.userName);
                }
                // The first pick reveals the strip. The refresh is posted and then delayed a
                // further 200 ms.
                if (headerLayout.getVisibility() != View.VISIBLE) {
                    headerLayout.setVisibility(View.VISIBLE);
                    memberList.post(new Runnable() {
                        public void run() {
                            memberList.postDelayed(new Runnable() {
                                public void run() {
                                    pickAdapter.notifyDataSetChanged();
                                }
                            }, 200);
                        }
                    });
                }
                // The new pick goes to the front and the strip scrolls there, so the newest pick
                // stays visible.
                addedAdapter.addItem(member, 0);
                recyclerHeader.scrollToPosition(0);
                // After an add the count is at least 1, so this always enables the button.
                if (addedAdapter.getItemCount() >= 1) {
                    rightButton.setEnabled(true);
                }
                holder.setSelectedState(true);
            }
        }
    };

    /** Recycler delegate */
    private ParallaxRecyclerAdapter.AdapterDelegate addedAdapterCallbacks = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public int getItemCount() {
            // The count comes straight from the shared list, so it follows every addItem and
            // removeItem.
            return addedMembers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (Logger.enabled) {
                Logger.debug(TAG, "AddedAdapter.onBindViewHolder - position="+position);
            }
            // The header is disabled, so position indexes addedMembers directly.
            ContactInfo member = addedMembers.get(position);
            AddedViewHolder view = (AddedViewHolder)holder;
            view.member = member;
            view.nameView.setText(member.getDisplayName());
            // Thumbnails use the thumb URL built from the member's imageUrl.
            ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(member.imageUrl), view.photoView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            if (Logger.enabled) {
                Logger.debug(TAG, "AddedAdapter.onCreateViewHolder - position="+position);
            }
            // Inflated without a parent; the RecyclerView attaches the view itself.
            View view = inflater.inflate(R.layout.item_grid_member, null);
            return new AddedViewHolder(view);
        }
    };

    /** Listener for member cursor adapter */
    private CursorListener cursorListener = new CursorListener() {
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is created once per row view and kept as its tag for bindView and
            // itemClickListener to reuse.
            View view = inflater.inflate(R.layout.item_list_member_picker, parent, false);
            PickerViewHolder holder = new PickerViewHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            PickerViewHolder holder = (PickerViewHolder)view.getTag();
            if (holder != null) {
                // Each bind decodes the current cursor row into a fresh ContactInfo and stores it
                // on the holder for itemClickListener.
                ContactInfo member = TTTalkContent.fromCursor(cursor, ContactInfo.class);
                holder.member = member;
                holder.nameView.setText(member.getDisplayName());
                holder.deptView.setText(member.deptName);
                // Checks run in order and the first match wins: pre-added ids first, then, only in
                // mode 4, app not installed, then chat not allowed. Only rows that pass all checks
                // get a selectable icon. For example, in mode 4 a member in addedIds who lacks the
                // app still shows the added status.
                if (addedIds.contains(member.userId)) {
                    holder.showStatus(R.string.state_added);
                } else if (mode == 4 && !member.appInstalled) {
                    holder.showStatus(R.string.state_uninstalled);
                } else if (mode == 4 && !member.chattAllowed) {
                    holder.showStatus(R.string.state_chatt_not_allow);
                } else {
                    holder.setSelectedState(containsMember(member));
                }
                ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(member.imageUrl), holder.photoView);
            }
        }

        @Override
        public void onChanged() {
            
        }
    };

    /** Member fetch task */
    private class LoadMembersTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the main thread and queries every stored user except the signed-in one.
            return contentProvider.getUsersExcept(currentUserId);
        }

        @Override
        protected void onCancelled(Cursor result) {
            // A cursor produced before cancellation is closed here, because onPostExecute never
            // runs for it.
            if (result != null) {
                result.close();
            }
        }

        /** Execute the task. */
        public void execute() {
            // Hands the task to TaskRunner with an empty parameter array instead of calling
            // AsyncTask.execute directly.
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // In mode 4 the footer is removed. With server sync enabled in other modes, the
            // spinner becomes a search action that runs searchClickListener.
            if (mode == 4) {
                memberList.removeFooterView(loadState);
            } else if (AppFeatures.isServerSyncEnabled()) {
                loadState.setMessage(R.string.action_search);
                loadState.setOnClickStateListener(searchClickListener);
            }
            // pickAdapter is normally already set by onCreateView, so the else branch swaps in the
            // loaded cursor. The first branch builds the adapter on the result.
            if (pickAdapter == null) {
                pickAdapter = memberList.createCursorAdapter(activity, result);
                pickAdapter.setFilterProvider(filterProvider);
                memberList.setAdapter(pickAdapter);
            } else {
                pickAdapter.swapCursor(result);
                pickAdapter.notifyDataSetChanged();
            }
            // Cleared so a later isRefreshEnabled does not try to cancel a finished task.
            loadTask = null;
        }
    }

    /** Filter provider */
    FilterQueryProvider filterProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            try {
                // The constraint is the current search text. Any exception yields a null cursor
                // instead of propagating.
                return contentProvider.searchUsers(constraint.toString(), true);
            } catch (Exception e) {
                return null;
            }
        }
    };

    /** The MemberPicker event listener */
    public interface MemberPickerListener {
        /**
         * Called when members is selected.
         * 
         * @param fragment the fragment
         * @param group the selected members
         */
        public void onMembersSelected(MemberPickerFragment fragment, ArrayList<ContactInfo> group);

        /**
         * Called when screen canceled by user.
         * 
         * @param fragment the fragment
         */
        public void onClose(MemberPickerFragment fragment);
    }

    /** Search result */
    private static class MemberSearchResult extends BaseResponse {

        /**
         * Columns follow ContactInfo.PROJECTION, so the values parse adds to each row must keep
         * that column order.
         */
        private MatrixCursor cursor = new MatrixCursor(ContactInfo.PROJECTION);

        public Cursor getCursor() {
            return cursor;
        }

        @Override
        public MemberSearchResult parse(String values) {
            // The signed-in user is left out of server results, as LoadMembersTask does for local
            // results.
            String currentUserId = UserSession.getUserId();
            try {
                JSONObject obj = new JSONObject(values);
                // A body with no "list" array gives an empty cursor, not a failure.
                JSONArray array = obj.optJSONArray("list");
                if (array != null) {
                    for (int ii = 0; ii < array.length(); ii++) {
                        JSONObject item = array.optJSONObject(ii);
                        if (!currentUserId.equals(item.optString("userId"))) {
                            MatrixCursor.RowBuilder row = cursor.newRow();
                            // Values go in projection order: a fixed -1, the string fields, three
                            // flags read as ints, a fixed 1, and the sort sequence, which defaults
                            // to "999999" when missing.
                            row.add(-1);
                            row.add(item.optString("userId"));
                            row.add(item.optString("userName"));
                            row.add(item.optString("tel"));
                            row.add(item.optString("email"));
                            row.add(item.optString("deptName"));
                            row.add(item.optString("thumbUrl"));
                            row.add(item.optString("imageUrl"));
                            row.add(item.optInt("telOpenYn"));
                            row.add(item.optInt("chattingAllowYn"));
                            row.add(item.optInt("appInstallYn"));
                            row.add(1);
                            row.add(item.optString("userSortSeq", "999999"));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "parse - Exception="+e.getMessage(), e);
                // Marking the response failed makes onSuccess skip the cursor swap.
                markFailed(e);
            }
            return this;
        }
    }
}
