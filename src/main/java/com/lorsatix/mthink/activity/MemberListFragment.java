/*
 * Shows a searchable list of people in one of three modes: all users from the local store, the
 * members of one group from the local store, or, when server sync is enabled, either group members
 * fetched from the server or an organization tree browsed one node at a time. A single UiListView
 * is switched between a cursor adapter fed by MemberRefreshTask and MemberCursorTask, an adapter
 * for server group members filled by privacyResponseCallback, and an adapter for organization rows
 * filled by organizationResponseCallback. The search box's watcher decides from groupId, the sync
 * flag and topLevel whether typing filters in memory, queries the store or schedules a delayed
 * server search. onCreate reads the arguments and registers with ChannelManager, onCreateView
 * builds the views, onResume starts the first load, and onDestroy undoes the registration. Tapping
 * a row opens ProfileViewer, but only when a cached photo bitmap exists for that user.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;
import com.lorsatix.mthink.store.TTTalkContent.MemberInfo;
import com.lorsatix.mthink.store.TTTalkContent.OrganizationMember;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.ItemOrganizationObjective;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.ArrayList;
import java.util.Collections;

import adapter.MemberCursorAdapter;
import adapter.SettingListAdapter;
import api.UrlBuilder;
import api.RequestCallback;
import api.ResponseHandler;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import app.chat.ProfileViewer;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.ErrorDialogs;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.OrganizationResponse;
import app.response.ResponseGroupMembers;
import util.StringFormatter;
import util.TaskRunner;
import util.ViewUtils;

/**
 * Overrides isLoadMoreEnabled, isRefreshEnabled, getInvalidId and the onItemsLoaded and
 * onQuestionsLoaded callbacks. The fragment registers itself as a ChannelManager listener in
 * onCreate and unregisters in onDestroy, so these callbacks arrive for the whole life of the
 * fragment, not just while its view exists.
 */
public class MemberListFragment extends PageFragment {
    /**
     * Lets the host react to the title bar's left button. toolbarClickListener passes this
     * fragment as the sender, and nothing happens when no listener has been set.
     */
    public interface CloseListener {
        public void onClose(MemberListFragment sender);
    }

    /**
     * Looked up from the store in onCreate, and only when a group id argument is present. A null
     * value drives several choices: pull-to-refresh is disabled, the top tabs may be shown, and
     * isSearchMode can become true.
     */
    private TTTalkContent.Group group;

    private CloseListener closeListener = null;

    /**
     * Read from the "tttalk_fragment_group_id" argument. A non-null value selects group mode in
     * the search watcher, in both cursor tasks and in onResume.
     */
    private String groupId = null;

    /**
     * Comes from the "tttalk_fragment_title_has" argument. newInstance sets it to false and
     * newGroupInstance sets it to true.
     */
    private boolean hasTitleBar = false;
    /**
     * Optional title argument. It is used only when the title bar is shown and there is no group,
     * and neither factory method sets it.
     */
    private String titleText = null;

    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleTextView = null;
    private Button leftTitleButton = null;
    private Button rightTitleButton = null;

    /**
     * Horizontal strip that holds the organization path tabs built by showOrganizationTabs. It
     * stays hidden until the right top tab opens the organization browser.
     */
    private HorizontalScrollView scrollView = null;
    private LinearLayout contentLayout = null;

    /**
     * Saved in onCreateView and reused by the row view providers and showOrganizationTabs. None of
     * those may run before the view has been created.
     */
    private LayoutInflater inflater = null;
    private Activity activity = null;

    /**
     * Footer shown at the end of the list while loading. It is removed when a load finishes and
     * hidden in onResume.
     */
    private LoadState loadStateView = null;
    private EditText searchEditText = null;

    private UiListView listView = null;

    /**
     * Cursor adapter for results from the local store. It is replaced when the user leaves
     * organization mode and released in onDestroy.
     */
    private MemberCursorAdapter memberAdapter = null;
    private SettingListAdapter privacyAdapter = null;
    /**
     * Backing list for group members fetched from the server. Each successful response replaces it
     * entirely, and it stays the unfiltered source for in-memory search.
     */
    private ArrayList<MemberInfo> privacyMembers = new ArrayList<MemberInfo>();

    /**
     * False while the organization browser is open. isSearchMode requires this to be false.
     */
    private Boolean topLevel = true;
    private SettingListAdapter organizationAdapter = null;
    /**
     * Rows the organization adapter currently shows. organizationViewCallback reads rows from this
     * field by position, so the field and the adapter's items must always refer to the same list.
     */
    private ArrayList<OrganizationMember> organizationMembers = new ArrayList<OrganizationMember>();
    /**
     * The last full node listing from a non-search fetch. Clearing the search box shows this list
     * again without sending another request.
     */
    private ArrayList<OrganizationMember> organizationMembersBackup = new ArrayList<OrganizationMember>();

    private View topTabView = null;
    private View dividerView = null;

    /**
     * Created in onCreate. It is shown for every organization request except search, which uses
     * request code 1.
     */
    private LoadingDialog progressDialog = null;

    /**
     * Bitmap pool keyed by user id. Item taps read cached photo bitmaps from it, onItemsLoaded
     * evicts users whose data changed, and onDestroy clears it.
     */
    private ImageLoader.BitmapPool imageCache = new ImageLoader.BitmapPool();

    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();

    private RequestManager requestManager = null;
    /**
     * Shared ChannelManager instance. It delivers item callbacks to this fragment and sync results
     * to memberSyncCallback.
     */
    private ChannelManager memberLoader = null;
    /**
     * Non-null while a MemberRefreshTask is running. onItemsLoaded and onQuestionsLoaded skip
     * starting a MemberCursorTask while it is set, and the task's onPostExecute clears it.
     */
    private MemberRefreshTask memberTask = null;

    /**
     * Set when the search box is touched. isLoadMoreEnabled reads it to decide whether there is a
     * keyboard to hide.
     */
    private boolean keyboardVisible = false;
    /**
     * The signed-in user's own membership row for the current group, loaded on a background thread
     * by the cursor tasks. It is null until then, which makes isOwnerOrLeader return false.
     */
    private GroupMember currentMember = null;

    /**
     * Read once when the fragment object is constructed. A later change of session user is not
     * seen by this instance.
     */
    private String userId = AppConfig.UserSession.getUserId();
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Rebuilds the path tabs from organization.items, where each entry has the form "id:_:title".
     * The last entry is styled as selected and has no divider, so the current node stands out. For
     * example, items ["A:_:Top", "B:_:Sales"] give a Top tab with a divider and a highlighted
     * Sales tab, and tapping either tab loads its node through its tag. A null organization or an
     * empty items array leaves the existing tabs in place.
     */
    private void showOrganizationTabs(TTTalkContent.Organization organization) {
        if (organization != null && organization.items.length > 0) {
            contentLayout.removeAllViews();

            for (int i = 0; i < organization.items.length; i++) {
                String[] node = organization.items[i].split(":_:");

                ItemOrganizationObjective objective = (ItemOrganizationObjective) inflater.inflate(R.layout.item_organization_objective, null);
                objective.setSectionTitle(node[1]);
                objective.setTag(node[0]);
                objective.setOnClickListener(objectiveClickListener);
                // When there is one item, the second test already holds because index 0 is also
                // the last index.
                if (organization.items.length == 1 || organization.items.length - 1 == i) {
                    objective.setDividerVisble(View.GONE);
                    objective.setSectionTitleColor(getResources().getColor(R.color.title_bar_background_color));
                    objective.setSectionTitleBackground(R.drawable.organization_item_list_selected_selector);
                } else {
                    objective.setDividerVisble(View.VISIBLE);
                }

                contentLayout.addView(objective);
            }
        }
    }

    /**
     * The delayed server search that is waiting to run. Keeping it lets the next keystroke cancel
     * it before the delay ends.
     */
    private Runnable pendingSearch = null;
    /**
     * Handler on the main looper, created in onCreate, used for the debounced search. All of its
     * callbacks are removed in onDestroy and when the box is blanked in search mode.
     */
    private Handler handler = null;

    /**
     * Keeps a server-fetched member if its department, real name or user name matches through
     * matchesKeyword, preserving the order of privacyMembers. It returns a new list, so
     * privacyMembers stays whole and can be restored when the box is cleared.
     */
    private ArrayList<MemberInfo> filterPrivacyMembers(String token) {
        ArrayList<MemberInfo> filteredItems = new ArrayList<MemberInfo>();

        for (MemberInfo item : privacyMembers) {
            if (matchesKeyword(item.deptName, token)
                    || matchesKeyword(item.userNameReal, token)
                    || matchesKeyword(item.userName, token)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    private boolean matchesKeyword(String name, String token) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(name))
            return false;

        String fullname = name.toLowerCase();
        String search = token.toLowerCase();

        // True when the lowercase field contains the whole lowercase typed token. Otherwise the
        // fuzzy matcher decides. An empty token or field never matches.
        if (fullname.contains(search)) {
            return true;
        }

        // Falls back to ContactMatcher on the same lowercased pair, so matches that are not plain
        // substrings can still count.
        return StringFormatter.ContactMatcher.match(fullname, search);
    }

    /**
     * Runs on every change to the search text and picks one of four paths at each keystroke,
     * depending on the current mode.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String keyword = s.toString();

            // Organization search mode with blank or whitespace-only text. Any pending server
            // search is cancelled and the saved full listing is shown again.
            if (isSearchMode() && keyword.trim().length() == 0) {
                handler.removeCallbacksAndMessages(null);
                organizationMembers = organizationMembersBackup;
                organizationAdapter.setItems(organizationMembers);
                organizationAdapter.notifyDataSetChanged();
            } else if (isSearchMode()) {

                // Debounce. Each keystroke cancels the previous pending search and schedules a new
                // one 500 ms later, so typing "sales" quickly sends one request for "sales" rather
                // than five. Results come back with request code 1 in
                // organizationResponseCallback.
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }

                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        // Uses the keyword from the keystroke that scheduled this runnable, so
                        // each scheduled search carries its own text.
                        UrlBuilder.searchMembers(activity, 1, keyword, organizationResponseCallback);
                    }
                };

                handler.postDelayed(pendingSearch, 500);

            } else {
                Cursor memberCursor;

                try {
                    // Server-synced group: filtering happens in memory. An empty box restores the
                    // full privacyMembers list. This test reads the box's current text rather than
                    // keyword.
                    if (groupId != null && AppConfig.AppFeatures.isServerSyncEnabled()) {
                        if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                            privacyAdapter.setItems(privacyMembers);
                            privacyAdapter.notifyDataSetChanged();
                        } else {
                            privacyAdapter.setItems(filterPrivacyMembers(keyword));
                            privacyAdapter.notifyDataSetChanged();
                        }
                    } else if (groupId != null) {
                        // Local group: the store is queried with the keyword, and isOwnerOrLeader
                        // is passed to the query just as the cursor tasks pass it.
                        memberCursor = store.searchMemberCursor(isOwnerOrLeader(), groupId, keyword);
                        memberAdapter.changeCursor(memberCursor);
                        memberAdapter.notifyDataSetChanged();
                    } else {
                        // All-users mode: the store's user search replaces the adapter's current
                        // cursor.
                        memberCursor = store.searchUsers(keyword, true);
                        memberAdapter.changeCursor(memberCursor);
                        memberAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Logger.error("MemberListFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handles the title close button, both top tabs and the search clear button, choosing the
     * action by view id.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_left_button) {
                CloseListener listener = closeListener;
                if (listener != null) {
                    listener.onClose(MemberListFragment.this);
                }
            } else if (id == R.id.top_right_button) {
                // The right tab opens the organization browser at the "ROOT" node and is ignored
                // if the browser is already open. Setting topLevel to false makes isSearchMode
                // true, which changes how the watcher handles typing.
                if (!isSearchMode()) {
                    // Clearing the text here runs the watcher while topLevel is still true, so the
                    // clear is handled as a local search.
                    searchEditText.setText("");

                    dividerView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);

                    topLevel = false;
                    loadOrganization("ROOT");
                }
            } else if (id == R.id.top_left_button) {
                // The left tab returns from the organization browser to the local list. It
                // reattaches the cursor callback, the footer, the click and scroll listeners and a
                // fresh cursor adapter, then reloads after 300 ms.
                if (isSearchMode()) {
                    // Called only for its side effect of hiding the keyboard if it is up; the
                    // return value is ignored.
                    isLoadMoreEnabled();

                    searchEditText.setText("");
                    // Dropping the adapter makes the next successful node fetch create and install
                    // a new one.
                    organizationAdapter = null;
                    topLevel = true;

                    dividerView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);

                    listView.setOnListCurosrEventListener(memberCursorCallback);
                    listView.addFooterView(loadStateView);
                    listView.setOnItemClickListener(itemClickListener);

                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState != SCROLL_STATE_IDLE)
                                isLoadMoreEnabled();
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });

                    memberAdapter = listView.createCursorAdapter(activity, null);
                    listView.setAdapter(memberAdapter);

                    // The delay gives the list time to settle with its new adapter before the
                    // background query starts.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            memberTask = new MemberRefreshTask();
                            memberTask.start();
                        }
                    }, 300);
                }
            } else if (id == R.id.btn_delete_memeber) {
                searchEditText.setText("");
            }
        }
    };

    /**
     * Chooses what to do from the type of the row's holder: organization row, server-fetched
     * member or local cursor member. Tapping a department row navigates into that department. In
     * every profile case nothing opens unless the pool returns a bitmap for the row's photo view.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProfileViewer viewer;

            if (view.getTag() instanceof OrganizationHolder) {
                OrganizationHolder holder = (OrganizationHolder) view.getTag();

                if (holder == null) {
                    Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
                    return;
                }

                // Rows of kind "D" open the next level by their id. Person rows without a local
                // contact record do nothing.
                if (holder.kind.equals("D")) {
                    loadOrganization(holder.id);
                } else if (holder.member != null) {
                    String userId = holder.member.userId;

                    Bitmap photoBitmap = imageCache.getDrawableBitmap(userId, holder.photo);
                    if (photoBitmap != null) {
                        viewer = ProfileViewer.getInstance();
                        viewer.attach(activity);
                        // The profile is given the store's contact record for this user, looked up
                        // at the moment of the tap.
                        ContactInfo info = store.getUser(holder.member.userId);
                        viewer.showProfile(requestManager, holder.photo, photoBitmap, info);
                    }
                }
            } else if (view.getTag() instanceof PrivacyMemberHolder) {
                PrivacyMemberHolder holder = (PrivacyMemberHolder) view.getTag();

                if (holder == null) {
                    Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
                    return;
                }

                String userId = holder.item.userId;

                Bitmap photoBitmap = imageCache.getDrawableBitmap(userId, holder.photo);
                if (photoBitmap != null) {
                    viewer = ProfileViewer.getInstance();
                    viewer.attach(activity);
                    ContactInfo info = store.getUser(holder.item.userId);
                    viewer.showProfile(requestManager, holder.photo, photoBitmap, info);
                }
            } else {
                // Any other tag is treated as a MemberHolder, the holder type that
                // memberCursorCallback attaches in newView.
                MemberHolder holder = (MemberHolder) view.getTag();

                if (holder == null) {
                    Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
                    return;
                }

                if (Logger.enabled) {
                    Logger.log("MemberListFragment", "onItemClick - position=" + position + ", isGroupMember=" + holder.isGroupMember());
                }

                Bitmap photoBitmap = imageCache.getDrawableBitmap(holder.member.userId, holder.photo);
                if (photoBitmap != null) {
                    viewer = ProfileViewer.getInstance();
                    viewer.attach(activity);
                    // Uses the contact already bound to the row instead of looking it up in the
                    // store again.
                    viewer.showProfile(requestManager, holder.photo, photoBitmap, holder.member);
                }
            }
        }
    };

    /**
     * Listener handed to every MemberCursorTask this fragment starts.
     */
    private BackgroundTask.FeedListener memberLoadCallback = new BackgroundTask.FeedListener();

    /**
     * Binds rows of the local cursor. newView inflates a row and attaches a MemberHolder, and
     * bindView reads the row as a GroupMember in group mode or as a ContactInfo otherwise.
     */
    private MemberCursorAdapter.CursorListener memberCursorCallback = new MemberCursorAdapter.CursorListener() {

        @Override
        public void onChanged() {
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final MemberHolder holder = (MemberHolder) view.getTag();

            if (holder != null) {
                ContactInfo memberInfo;

                if (groupId != null) {
                    memberInfo = TTTalkContent.fromCursor(cursor, GroupMember.class);
                    final String memberId = memberInfo.userId;

                    // In group mode the photo gets its own click handler. It keeps only the member
                    // id and looks up the store record and cached bitmap at the time of the tap.
                    holder.photo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            CircleImageView photoView = (CircleImageView) view;

                            ContactInfo info = store.getUser(memberId);

                            Bitmap photoBitmap = imageCache.getDrawableBitmap(memberId, photoView);
                            if (photoBitmap != null) {
                                ProfileViewer viewer = ProfileViewer.getInstance();
                                viewer.attach(activity);
                                viewer.showProfile(requestManager, photoView, photoBitmap, info);
                            }
                        }

                    });

                } else {
                    memberInfo = TTTalkContent.fromCursor(cursor, ContactInfo.class);
                }

                holder.member = memberInfo;

                // The leader badge and membership status apply only to group rows. The cast
                // expects isGroup to be true only for GroupMember instances.
                if (memberInfo.isGroup()) {
                    GroupMember groupMember = (GroupMember) memberInfo;

                    // role 1 = owner, 2 = leader
                    if (groupMember.leaderType == 1) {
                        holder.leaderNameText.setVisibility(View.VISIBLE);
                        holder.stateText.setVisibility(View.GONE);
                        holder.leaderNameText.setText(R.string.member_owner);
                    } else if (groupMember.leaderType == 2) {
                        holder.leaderNameText.setVisibility(View.VISIBLE);
                        holder.stateText.setVisibility(View.GONE);
                        holder.leaderNameText.setText(R.string.member_leader);
                    } else {
                        holder.leaderNameText.setVisibility(View.GONE);
                    }

                    // Membership status is shown only to an owner or leader, and never on their
                    // own row. Status 1 hides the label, 3 shows dropped, 2 and 4 both show
                    // request, and 5 shows refused. Any other value logs a warning and leaves the
                    // label unchanged.
                    if (isOwnerOrLeader() && !isCurrentUser(groupMember)) {
                        switch (groupMember.memberStatus) {
                            case 1:
                                holder.stateText.setVisibility(View.GONE);
                                break;
                            case 3:
                                holder.stateText.setVisibility(View.VISIBLE);
                                holder.stateText.setText(R.string.state_dropped);
                                break;
                            case 2:
                            case 4:
                                holder.stateText.setVisibility(View.VISIBLE);
                                holder.stateText.setText(R.string.state_request);
                                break;
                            case 5:
                                holder.stateText.setVisibility(View.VISIBLE);
                                holder.stateText.setText(R.string.state_refused);
                                break;
                            default:
                                Logger.warn("MemberListFragment", "onBindView - [NAVER GET HERE] - Unkown mState=" + groupMember.memberStatus);
                                break;
                        }
                    }
                } else {
                    holder.leaderNameText.setVisibility(View.GONE);
                }

                holder.nameText.setText(memberInfo.getDisplayName());
                holder.deptText.setText(memberInfo.deptName);
                holder.setOnline(memberInfo.appInstalled);

                // Builds the thumbnail URL from the member's image path and loads it through the
                // fragment-scoped Glide manager.
                ImageLoader.loadUserThumb(requestManager,
                        UrlBuilder.getThumbUrl(memberInfo.imageUrl),
                        holder.photo);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_member, parent, false);

            MemberHolder holder = new MemberHolder(view);
            view.setTag(holder);

            return view;
        }

    };

    /**
     * Receives the results of ChannelManager group-member syncs. Both callbacks stop the refresh
     * spinner first. In server-synced group mode they stop there, because privacyResponseCallback
     * owns that list.
     */
    private ChannelManager.LoadListener memberSyncCallback = new ChannelManager.LoadListener() {

        @Override
        public void onLoaded(int itemCount) {
            refreshLayout.setRefreshing(false);

            if (null != groupId && AppConfig.AppFeatures.isServerSyncEnabled())
                return;

            // An empty sync shows a dialog with the empty-cache message. A sync that returned rows
            // re-queries the store after 300 ms.
            if (itemCount == 0) {
                Dialog dialog = DialogHelper.create(activity, 4278190080L,
                        R.string.error_empty_group_user_cache, new DialogHelper.ConfirmListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });

                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
            } else {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        memberTask = new MemberRefreshTask();
                        memberTask.start();
                    }
                }, 300);
            }
        }

        @Override
        public void onLoadFailed(ErrorResponse errorInfo) {
            refreshLayout.setRefreshing(false);

            if (null != groupId && AppConfig.AppFeatures.isServerSyncEnabled())
                return;

            // Error code 40106 shows an error dialog that finishes the host activity when
            // confirmed. Any other error with a message shows a plain dialog, and an error without
            // a message shows nothing.
            if (errorInfo.code == 40106) {
                ErrorDialogs.show(activity, errorInfo, new DialogHelper.ConfirmListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });

            } else if (!TextUtils.isEmpty(errorInfo.message)) {
                Dialog dialog = DialogHelper.create(activity,
                        4278190080L,
                        errorInfo.message,
                        null);
                dialog.show();
            }
        }

    };

    /**
     * Pull-to-refresh, which onCreateView enables only in group mode. Builds with server sync
     * fetch the whole member list over the network. Other builds ask ChannelManager to reload, and
     * the result arrives in memberSyncCallback. Both use the same fixed start value that onResume
     * uses.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Hides the keyboard before refreshing; the return value is not used.
            isLoadMoreEnabled();

            if (Logger.enabled) {
                Logger.log("MemberListFragment", "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
            }

            if (group != null) {
                if (AppConfig.AppFeatures.isServerSyncEnabled()) {
                    UrlBuilder.fetchGroupMembers(0, userId, groupId, "19700101000000", privacyResponseCallback);
                } else {
                    memberLoader.loadGroupMembers(groupId, "19700101000000");
                }

            } else {
                // With no group there is nothing to reload, so the spinner is stopped at once.
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Builds rows for server-fetched group members, reusing convertView and its
     * PrivacyMemberHolder. Each row shows the user name with the real name under it, the
     * department, the leader badge, and the membership status when an owner or leader views
     * someone else. The status codes are the same as for cursor rows.
     */
    private SettingListAdapter.ListItemViewProvider privacyViewCallback = new SettingListAdapter.ListItemViewProvider() {

        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            PrivacyMemberHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_member_privacy, parent, false);

                holder = new PrivacyMemberHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PrivacyMemberHolder) convertView.getTag();
            }

            MemberInfo member = (MemberInfo) adapter.getItem(position);

            // The item is stored on the holder so itemClickListener can open its profile.
            holder.item = member;

            ImageLoader.loadUserThumb(requestManager, UrlBuilder.getThumbUrl(member.thumbUrl), holder.photo);

            holder.nameText.setText(member.userName);
            holder.nameSubText.setText(member.userNameReal);
            holder.deptText.setText(member.deptName);

            if (member.leaderType == 1) {
                holder.leaderNameText.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.GONE);
                holder.leaderNameText.setText(R.string.member_owner);
            } else if (member.leaderType == 2) {
                holder.leaderNameText.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.GONE);
                holder.leaderNameText.setText(R.string.member_leader);
            } else {
                holder.leaderNameText.setVisibility(View.GONE);
            }

            if (isOwnerOrLeader() && !isCurrentUserItem(member)) {
                switch (member.mbrStatus) {
                    case 1:
                        holder.stateText.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.stateText.setText(R.string.state_dropped);
                        break;
                    case 2:
                    case 4:
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.stateText.setText(R.string.state_request);
                        break;
                    case 5:
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.stateText.setText(R.string.state_refused);
                        break;
                    default:
                        Logger.warn("MemberListFragment", "onBindView - [NAVER GET HERE] - Unkown mState=" + member.mbrStatus);
                        break;
                }
            }

            return convertView;
        }
    };

    /**
     * Builds rows for organization listings. It reads rows from organizationMembers by position
     * rather than asking the adapter, which relies on the field and the adapter's items being the
     * same list.
     */
    private SettingListAdapter.ListItemViewProvider organizationViewCallback = new SettingListAdapter.ListItemViewProvider() {

        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            OrganizationHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_organization_member, parent, false);

                holder = new OrganizationHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OrganizationHolder) convertView.getTag();
            }

            OrganizationMember member = organizationMembers.get(position);

            holder.nameText.setText(member.deptName);
            holder.deptText.setText(member.userDeptName);

            // kind and id drive itemClickListener: rows of kind "D" navigate by id instead of
            // opening a profile.
            holder.kind = member.gubun;
            holder.id = member.custId;

            // "D" marks a department node that can be opened
            if (holder.kind.equals("D")) {
                ImageLoader.loadResource(requestManager, R.drawable.default_group_thumb, holder.photo);

                holder.viewNextIcon.setVisibility(View.VISIBLE);
                holder.onlineIcon.setVisibility(View.GONE);
            } else {
                holder.setOnline(member.appInstalled);
                holder.onlineIcon.setVisibility(View.VISIBLE);
                holder.viewNextIcon.setVisibility(View.GONE);

                // Person rows look up the contact by custId, both for the photo and for the
                // profile shown on tap. Without a local record the default thumbnail is shown.
                holder.member = store.getUser(member.custId);
                if (holder.member != null) {
                    ImageLoader.loadUserThumbNoAnim(requestManager, holder.member.imageUrl, holder.photo);
                } else {
                    ImageLoader.loadResource(requestManager, R.drawable.default_user_thumb, holder.photo);
                }
            }

            return convertView;
        }
    };

    /**
     * Handles the server fetch of group members started by onResume or pull-to-refresh.
     * parseResponse builds a ResponseGroupMembers from the JSON stream. onSuccess sorts the
     * members, using MemberInfo as the comparator, and puts them in the list.
     */
    private ResponseHandler privacyResponseCallback = new ResponseHandler() {

        @Override
        public BaseResponse parseResponse(int requestCode, JsonReader reader) {
            Logger.log("MemberListFragment", "message = " + reader.toString());

            return new ResponseGroupMembers().parseMembers(reader);
        }

        @Override
        public void onSuccess(int requestCode, BaseResponse response) {
            refreshLayout.setRefreshing(false);

            ResponseGroupMembers memberInfo = (ResponseGroupMembers) response;
            ArrayList<MemberInfo> memberList = memberInfo.getMembers();
            // Sorts the same list object that memberList refers to, so privacyMembers receives the
            // sorted order.
            Collections.sort(memberInfo.getMembers(), new MemberInfo());

            privacyMembers = memberList;

            // The first response installs the adapter and rewires the list: rows come from
            // privacyViewCallback, the cursor callback is detached and load-more is turned off.
            // Later responses only replace the items.
            if (privacyAdapter == null) {
                privacyAdapter = listView.createAdapter(activity, privacyMembers);
                listView.setOnGetListViewEventListener(privacyViewCallback);
                listView.setOnItemClickListener(itemClickListener);
                listView.setOnListCurosrEventListener(null);
                listView.setStackFromBottom(false);
                listView.setLoadMoreFromTop(true);
                listView.setMoreLoadEnable(false);
                listView.setAdapter(privacyAdapter);
                privacyAdapter.notifyDataSetChanged();
            } else {
                privacyAdapter.setItems(privacyMembers);
                privacyAdapter.notifyDataSetChanged();
            }

            // The footer is removed on success and also on failure.
            listView.removeFooterView(loadStateView);
        }

        @Override
        public void onFailure(int requestCode, int statusCode, ErrorResponse errorInfo) {
            listView.removeFooterView(loadStateView);
            refreshLayout.setRefreshing(false);
        }

    };

    /**
     * Handles organization requests. Request code 0 is a node fetch from loadOrganization and
     * shows the blocking progress dialog. Request code 1 is a debounced search and runs without
     * it. Every success or failure dismisses the dialog if it is showing.
     */
    private RequestCallback organizationResponseCallback = new RequestCallback() {

        @Override
        public void onStart(int requestCode, String url) {
            if (requestCode != 1) {
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        public void onFailure(int requestCode, int statusCode, ErrorResponse errorInfo) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(int requestCode, String url, BaseResponse response) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (requestCode == 0) {
                OrganizationResponse result = (OrganizationResponse) response;

                showOrganizationTabs(result.organization);

                // A node fetch also refreshes the backup, so clearing a later search returns to
                // this node's listing.
                organizationMembers = result.members;

                organizationMembersBackup = organizationMembers;

                // The first listing installs the adapter and moves the list from cursor rows to
                // organizationViewCallback. Returning through the left tab sets the adapter to
                // null, so this branch runs again the next time the browser opens.
                if (organizationAdapter == null) {
                    organizationAdapter = listView.createAdapter(activity, organizationMembers);
                    listView.setOnGetListViewEventListener(organizationViewCallback);
                    listView.setOnItemClickListener(itemClickListener);
                    listView.setOnListCurosrEventListener(null);
                    listView.setStackFromBottom(false);
                    listView.setLoadMoreFromTop(true);
                    listView.setMoreLoadEnable(false);
                    listView.setAdapter(organizationAdapter);

                    organizationAdapter.notifyDataSetChanged();
                } else {
                    organizationAdapter.setItems(result.members);
                    organizationAdapter.notifyDataSetChanged();
                }

            } else if (requestCode == 1) { // Search
                OrganizationResponse result = (OrganizationResponse) response;

                showOrganizationTabs(result.organization);

                // Search results replace the rows but not the backup. The adapter is used without
                // a null check, so a node fetch must already have succeeded.
                organizationMembers = result.members;

                organizationAdapter.setItems(result.members);
                organizationAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public BaseResponse parseResponse(int requestCode, String url, String body) {
            // The body is parsed as an OrganizationResponse for every request code.
            return BaseResponse.parseAs(OrganizationResponse.class, body);
        }
    };

    private View.OnClickListener objectiveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the node id that showOrganizationTabs set from the part of the entry
            // before the separator.
            String objid = String.valueOf(v.getTag());
            loadOrganization(objid);
        }
    };

    /**
     * True when the user's own membership row marks them as owner (1) or leader (2). It stays
     * false until a cursor task has loaded currentMember.
     */
    private boolean isOwnerOrLeader() {
        if (currentMember != null && (currentMember.leaderType == 2 || currentMember.leaderType == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Compares user ids, and returns false when either the current member or the item is null.
     */
    private boolean isCurrentUser(GroupMember item) {
        if (currentMember != null && item != null) {
            return currentMember.userId.equals(item.userId);
        }
        return false;
    }

    /**
     * Same id comparison as isCurrentUser, for the MemberInfo rows fetched from the server.
     */
    private boolean isCurrentUserItem(MemberInfo item) {
        if (currentMember != null && item != null) {
            return currentMember.userId.equals(item.userId);
        }
        return false;
    }

    /**
     * True only when the organization browser is open, server sync is enabled and there is no
     * group. For example, the all-users list with sync enabled gives true after the right tab is
     * tapped, while any group fragment always gives false.
     */
    private boolean isSearchMode() {
        if (topLevel == true || !AppConfig.AppFeatures.isServerSyncEnabled() || group != null)
            return false;

        return true;
    }

    /**
     * Holder for organization rows. kind, id and member are filled in by getView and read by
     * itemClickListener.
     */
    private static class OrganizationHolder extends RecyclerView.ViewHolder {

        public String kind;
        public String id;

        public CircleImageView photo;
        public TextView nameText;
        public TextView deptText;

        public ImageView onlineIcon;

        public View viewNextIcon;

        public TTTalkContent.ContactInfo member;

        public OrganizationHolder(View view) {
            super(view);

            photo = (CircleImageView) ViewFinder.find(view, R.id.user_photo_image);
            TextView leaderNameText = (TextView) ViewFinder.find(view, R.id.leader_name_text);
            nameText = (TextView) ViewFinder.find(view, R.id.user_name_text);
            deptText = (TextView) ViewFinder.find(view, R.id.user_dept_text);

            viewNextIcon = ViewFinder.find(view, R.id.view_next_icon);

            onlineIcon = (ImageView) ViewFinder.find(view, R.id.online_icon);
            // Visible by default; getView then shows either this icon or the next-level arrow,
            // depending on whether the row is a person or a department.
            onlineIcon.setVisibility(View.VISIBLE);
        }

        public void setOnline(boolean online) {
            if (online) {
                onlineIcon.setImageResource(R.drawable.ic_online_on);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_online_off);
            }
        }

    }

    /**
     * Holder for local cursor rows; member is set by bindView.
     */
    private static class MemberHolder extends RecyclerView.ViewHolder {

        public CircleImageView photo;
        public TextView leaderNameText;
        public TextView nameText;
        public TextView deptText;

        public ImageView onlineIcon;

        public TextView stateText;

        public ContactInfo member;

        public MemberHolder(View view) {
            super(view);

            photo = (CircleImageView) ViewFinder.find(view, R.id.user_photo_image);
            leaderNameText = (TextView) ViewFinder.find(view, R.id.leader_name_text);
            nameText = (TextView) ViewFinder.find(view, R.id.user_name_text);
            deptText = (TextView) ViewFinder.find(view, R.id.user_dept_text);

            stateText = (TextView) ViewFinder.find(view, R.id.state_text);

            onlineIcon = (ImageView) ViewFinder.find(view, R.id.online_icon);
            onlineIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Reads the bound contact, so it is valid only after bindView has set member.
         */
        public boolean isGroupMember() {
            return member.isGroup();
        }

        public void setOnline(boolean online) {
            if (online) {
                onlineIcon.setImageResource(R.drawable.ic_online_on);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_online_off);
            }
        }

    }

    /**
     * Holder for server-fetched member rows. The online icon is hidden here, and getView never
     * shows it.
     */
    private static class PrivacyMemberHolder extends RecyclerView.ViewHolder {

        public MemberInfo item;

        public CircleImageView photo;
        public TextView leaderNameText;
        public TextView nameText;
        public TextView nameSubText;
        public TextView deptText;

        public TextView stateText;

        public ImageView onlineIcon;

        public PrivacyMemberHolder(View view) {
            super(view);

            photo = (CircleImageView) ViewFinder.find(view, R.id.user_photo_image);
            leaderNameText = (TextView) ViewFinder.find(view, R.id.leader_name_text);
            nameText = (TextView) ViewFinder.find(view, R.id.user_name_text);
            nameSubText = (TextView) ViewFinder.find(view, R.id.user_name_text_sub);
            deptText = (TextView) ViewFinder.find(view, R.id.user_dept_text);

            stateText = (TextView) ViewFinder.find(view, R.id.state_text);

            onlineIcon = (ImageView) ViewFinder.find(view, R.id.online_icon);
            onlineIcon.setVisibility(View.GONE);
        }

    }

    /**
     * @return member list fragment instance
     */
    public static MemberListFragment newInstance() {
        // All-users variant: no title bar and no group id, so onCreate leaves group null.
        Bundle arguments = new Bundle();

        arguments.putBoolean("tttalk_fragment_title_has", false);

        MemberListFragment fragment = new MemberListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * @param groupId id of group
     * @return member list fragment instance
     */
    public static MemberListFragment newGroupInstance(String groupId) {
        // Group variant: the title bar is shown and the id is stored, and onCreate looks the group
        // up from the store.
        Bundle arguments = new Bundle();

        arguments.putBoolean("tttalk_fragment_title_has", true);
        arguments.putString("tttalk_fragment_group_id", groupId);

        MemberListFragment fragment = new MemberListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Fetches one organization node with request code 0. Clearing a non-empty box first, while in
     * search mode, runs the watcher's blank-text branch, which cancels any pending debounced
     * search so it cannot replace this node's listing.
     */
    private void loadOrganization(String organizationId) {
        if (searchEditText != null) {
            if (searchEditText.getText().length() > 0)
                searchEditText.setText("");
        }
        UrlBuilder.fetchOrganization(activity, 0, organizationId, organizationResponseCallback);
    }

    /**
     * @param closeListener member close listener
     */
    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * ChannelManager callback for updated contacts. It is skipped in server-synced group mode and
     * when the fragment is not attached. Each updated user's cached bitmap is evicted so new
     * photos load, and the store is queried again unless a refresh task is already running.
     */
    @Override
    public void onItemsLoaded(BackgroundTask.FeedListener listener, ContactInfo[] items) {
        if (groupId != null && AppConfig.AppFeatures.isServerSyncEnabled()) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        for (ContactInfo item : items) {
            imageCache.remove(item.userId);
        }

        if (memberTask == null) {
            new MemberCursorTask(memberLoadCallback).execute(new Void[0]);
        }
    }

    /**
     * Overridden to hide the soft keyboard and clear focus from the search box when a touch opened
     * it. It returns true only when it did that. Other code in this file calls it just for that
     * effect.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (isAdded() && keyboardVisible) {
            ViewUtils.hideKeyboard(activity, searchEditText);
            searchEditText.clearFocus();

            keyboardVisible = false;
            return true;
        }
        return false;
    }

    /**
     * When the profile viewer is open, closes it and returns false; otherwise returns true.
     */
    @Override
    public boolean isRefreshEnabled() {
        ProfileViewer viewer = ProfileViewer.getInstance();

        if (viewer.isOpen()) {
            viewer.hide();
            return false;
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

        // The handler is created before any view exists, so the watcher always has it available
        // for posting searches.
        handler = new Handler(Looper.getMainLooper());

        // Arguments are used without a null check, so the fragment must be created through one of
        // the factory methods.
        Bundle arguments = getArguments();

        hasTitleBar = arguments.getBoolean("tttalk_fragment_title_has", false);
        titleText = arguments.getString("tttalk_fragment_title_text", null);

        groupId = arguments.getString("tttalk_fragment_group_id");

        if (groupId != null) {
            group = store.getGroupInfo(groupId);
        }

        activity = getActivity();

        requestManager = ImageLoader.withFragment(this);

        memberLoader = ChannelManager.getInstance(activity);
        // Registered here and removed in onDestroy, so the registration lasts for the fragment's
        // whole life rather than only while its view exists.
        memberLoader.addListener(this);
        memberLoader.setLoadListener(memberSyncCallback);

        progressDialog = LoadingDialogs.create(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.member_list_fragment, container, false);

        this.inflater = inflater;

        if (Logger.enabled) {
            Logger.log("MemberListFragment", "onCreateView - create view of MemberListFragment");
        }

        // The title bar appears only for the group factory. The title is the group name if there
        // is a group, otherwise titleText if set, otherwise the default member title.
        if (hasTitleBar) {
            titleLayout = ViewFinder.find(fragmentView, R.id.layout_title);
            titleLayout.setVisibility(View.VISIBLE);

            titleBackground = ViewFinder.find(titleLayout, R.id.title_background);
            titleTextView = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
            leftTitleButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
            rightTitleButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
            rightTitleButton.setVisibility(View.INVISIBLE);

            leftTitleButton.setOnClickListener(toolbarClickListener);

            titleTextView.setText(R.string.main_title_member);
            leftTitleButton.setBackgroundResource(R.drawable.btn_title_close_selector);

            if (group != null) {
                int groupColor = AppConfig.parseColor(group.groupColor);
                titleBackground.setBackgroundColor(groupColor);
                titleTextView.setText(group.groupName);
            } else if (!TextUtils.isEmpty(titleText)) {
                titleTextView.setText(titleText);
            }
        } else {
            titleLayout = ViewFinder.find(fragmentView, R.id.layout_title);
            titleLayout.setVisibility(View.GONE);
        }

        refreshLayout = (SwipeRefreshLayout) ViewFinder.find(fragmentView, R.id.refresh_layout);

        // Pull-to-refresh exists only with a group. The spinner offset equals the title bar height
        // so the spinner appears below the bar.
        if (group != null) {
            refreshLayout.setOnRefreshListener(refreshListener);

            int offsetHeight = (int) getResources().getDimension(R.dimen.title_bar_height);
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
            refreshLayout.setProgressViewOffset(false, -offsetHeight, offsetHeight);
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        scrollView = (HorizontalScrollView) ViewFinder.find(fragmentView, R.id.scroll_view);
        contentLayout = (LinearLayout) ViewFinder.find(fragmentView, R.id.layout_content);

        topTabView = ViewFinder.find(fragmentView, R.id.layout_top_tab);
        dividerView = ViewFinder.find(fragmentView, R.id.divider_view_top);

        scrollView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);

        // The top tabs, which switch between the local list and the organization browser, appear
        // only in the all-users list with server sync enabled, the only case in which isSearchMode
        // can become true.
        if (group == null && AppConfig.AppFeatures.isServerSyncEnabled()) {
            topTabView.setVisibility(View.VISIBLE);

            Button leftButton = (Button) ViewFinder.find(fragmentView, R.id.top_left_button);
            Button rightButton = (Button) ViewFinder.find(fragmentView, R.id.top_right_button);

            leftButton.setOnClickListener(toolbarClickListener);
            rightButton.setOnClickListener(toolbarClickListener);

        } else {
            topTabView.setVisibility(View.GONE);
        }

        // The search box sits in a list header, so it scrolls with the rows.
        View headerView = inflater.inflate(R.layout.header_search, null);
        searchEditText = (EditText) ViewFinder.find(headerView, R.id.edit_text_search);
        searchEditText.setHint(R.string.member_input_search_hint);
        searchEditText.addTextChangedListener(searchWatcher);

        searchEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText handle the touch normally; the listener only
                // records that the keyboard is probably up.
                keyboardVisible = true;
                return false;
            }

        });

        Button deleteButton = (Button) ViewFinder.find(headerView, R.id.btn_delete_memeber);
        deleteButton.setOnClickListener(toolbarClickListener);

        loadStateView = (LoadState) inflater.inflate(R.layout.load_state, null);

        // The list starts in cursor mode with an empty adapter. onResume or a sync callback later
        // supplies the cursor.
        listView = (UiListView) ViewFinder.find(fragmentView, R.id.list_member);
        listView.setOnListCurosrEventListener(memberCursorCallback);
        listView.addHeaderView(headerView);
        listView.addFooterView(loadStateView);
        listView.setOnItemClickListener(itemClickListener);

        // Any scroll that leaves the idle state hides the keyboard through isLoadMoreEnabled.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE)
                    isLoadMoreEnabled();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        memberAdapter = listView.createCursorAdapter(activity, null);
        listView.setAdapter(memberAdapter);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any pending debounced search before the fragment goes away, so the search cannot
        // fire afterwards.
        handler.removeCallbacksAndMessages(null);

        memberLoader.removeListener(this);
        memberLoader.removeLoadListener(memberSyncCallback);

        ProfileViewer viewer = ProfileViewer.getInstance();
        // Releases the shared ProfileViewer, the cursor adapter and the bitmap pool that this
        // fragment used.
        viewer.release();

        searchEditText.removeTextChangedListener(searchWatcher);

        if (memberAdapter != null) {
            memberAdapter.release();
        }

        imageCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getInvalidId() {
        return 7;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Logger.enabled) {
            Logger.info("MemberListFragment", "onPause - Fragment Member");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.info("MemberListFragment", "onResume - Fragment Member");
        }

        // A server-synced group fetches from the network on every resume. Otherwise the store is
        // queried again after 300 ms, unless the organization browser is open, in which case its
        // list is left as it is.
        if (AppConfig.AppFeatures.isServerSyncEnabled() && groupId != null) {
            UrlBuilder.fetchGroupMembers(0, userId, groupId, "19700101000000", privacyResponseCallback);
        } else if (!isSearchMode()) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    memberTask = new MemberRefreshTask();
                    memberTask.start();
                }
            }, 300);
        }

        // Hides the footer on each resume.
        loadStateView.hide();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Group update callback. It queries again only when the first group in the batch is this
     * fragment's group and no refresh task is running; only items[0] is compared.
     */
    @Override
    public void onQuestionsLoaded(BackgroundTask.FeedListener listener, TTTalkContent.Group[] items) {
        if (groupId != null && AppConfig.AppFeatures.isServerSyncEnabled()) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        if (groupId != null && items != null && items.length > 0 && groupId.equals(items[0].groupId) && memberTask == null) {
            new MemberCursorTask(memberLoadCallback).execute(new Void[0]);
        }
    }

    /**
     * One-off store query started by ChannelManager callbacks. Unlike MemberRefreshTask it neither
     * sets nor clears memberTask, and it releases the adapter before putting in the new cursor.
     */
    private class MemberCursorTask extends BackgroundTask<Void, Void, Cursor> {

        public MemberCursorTask(BackgroundTask.FeedListener listener) {
            super(listener);
        }

        @Override
        protected Cursor doInBackground(Void... unusedParams) {
            Cursor memberCursor;

            if (groupId != null) {
                // currentMember is loaded on the background thread before the cursor query, so
                // isOwnerOrLeader sees the fresh row when the query is chosen.
                currentMember = store.getGroupMember(groupId, userId);
                memberCursor = store.getMemberCursor(isOwnerOrLeader(), groupId);
            } else {
                memberCursor = store.getUserCursor();
            }

            return memberCursor;
        }

        @Override
        protected void onPostExecute(Cursor memberCursor) {
            super.onPostExecute(memberCursor);
            memberAdapter.release();
            memberAdapter.changeCursor(memberCursor);
            memberAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Store query started from onResume, from the left tab and after a sync that returned rows.
     * The code that starts it assigns memberTask, and onPostExecute clears it, marking a refresh
     * in progress for the duplicate checks in the ChannelManager callbacks.
     */
    private class MemberRefreshTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... unusedParams) {
            Cursor memberCursor;

            if (groupId != null) {
                currentMember = store.getGroupMember(groupId, userId);
                memberCursor = store.getMemberCursor(isOwnerOrLeader(), groupId);
            } else {
                memberCursor = store.getUserCursor();
            }

            return memberCursor;
        }

        public void start() {
            // Starts the task through TaskRunner instead of calling execute directly.
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(Cursor memberCursor) {
            // Removes the loading footer before the rows appear.
            listView.removeFooterView(loadStateView);

            memberAdapter.changeCursor(memberCursor);
            memberAdapter.notifyDataSetChanged();

            memberTask = null;
        }
    }

}
