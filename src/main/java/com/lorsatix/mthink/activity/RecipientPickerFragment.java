/*
 * Lets the user pick recipients from a searchable list and hands the picks to a listener. The
 * factories put the already-added recipients and two mode flags into the arguments. onCreate reads
 * them; onCreateView builds the title bar, search header and list, and 300 ms later starts
 * LoadRecipientsTask, which queries either groups, the signed-in user's recipients or all
 * recipients. RecipientCursorAdapter calls adapterListener to create and bind rows, and taps go to
 * itemClickListener, which edits selectedRecipients and enables the add button only while that
 * list is non-empty. Recipients already in the added list show a status text instead of a
 * selection icon, and tapping them does nothing.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import adapter.RecipientCursorAdapter;
import api.UrlBuilder;
import config.AppConfig;
import logging.Logger;
import app.settings.SettingsStore2;
import util.StringFormatter;
import util.TaskRunner;
import util.ViewUtils;

import java.util.ArrayList;

public class RecipientPickerFragment extends PageFragment {
    /**
     * Plain mode: neither flag is stored, so both read as false and the task queries recipients
     * for the signed-in user id.
     */
    public static RecipientPickerFragment newInstance(TTTalkContent.FeedRecipient[] added) {
        Bundle arguments = new Bundle();

        arguments.putParcelableArray("pickfragment_added", added);

        RecipientPickerFragment recipientPickerFragment = new RecipientPickerFragment();
        recipientPickerFragment.setArguments(arguments);

        return recipientPickerFragment;
    }

    /**
     * With all true the adapter is built in all mode and the task queries every recipient instead
     * of the user's own; with all false it behaves like newInstance.
     */
    public static RecipientPickerFragment newInstanceWithAll(TTTalkContent.FeedRecipient[] added, boolean all) {
        Bundle arguments = new Bundle();

        arguments.putParcelableArray("pickfragment_added", added);
        arguments.putBoolean("pickfragment_isall", all);

        RecipientPickerFragment recipientPickerFragment = new RecipientPickerFragment();
        recipientPickerFragment.setArguments(arguments);

        return recipientPickerFragment;
    }

    /**
     * Group-only mode takes precedence over the all flag, which stays false here, because both the
     * adapter choice and the task test isGroupOnly first.
     */
    public static RecipientPickerFragment newInstanceGroupOnly(TTTalkContent.FeedRecipient[] added) {
        Bundle arguments = new Bundle();

        arguments.putParcelableArray("pickfragment_added", added);
        arguments.putBoolean("pickfragment_grouponly", true);

        RecipientPickerFragment recipientPickerFragment = new RecipientPickerFragment();
        recipientPickerFragment.setArguments(arguments);

        return recipientPickerFragment;
    }

    /**
     * onCancel comes from the close button and onRecipientsPicked from the add button, which
     * passes the fragment's own selectedRecipients list rather than a copy, so later taps in this
     * fragment change what the listener holds.
     */
    public interface OnRecipientPickListener {
        void onCancel(RecipientPickerFragment recipientPickerFragment);

        void onRecipientsPicked(RecipientPickerFragment recipientPickerFragment, ArrayList<TTTalkContent.FeedRecipient> selectedList);
    }

    private OnRecipientPickListener listener = null;
    private Activity activity = null;

    private LoadState loadState = null;

    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private EditText searchEdit = null;

    private UiListView listView = null;
    private RecipientCursorAdapter recipientAdapter = null;
    /**
     * Starts as an empty array so that isInAddedList still works when the argument is missing.
     */
    private TTTalkContent.FeedRecipient[] addedRecipients = new TTTalkContent.FeedRecipient[0];
    /**
     * Current picks; entries are matched by recipientType plus recipientId, not by object
     * identity.
     */
    private ArrayList<TTTalkContent.FeedRecipient> selectedRecipients = new ArrayList<>();

    private TTTalkContent.ContentStore database = TTTalkContent.ContentStore.getInstance();
    private RequestManager requestManager = null;

    private LoadRecipientsTask loadTask;
    /**
     * Set when the search field is touched; isLoadMoreEnabled consumes it to hide the keyboard
     * once.
     */
    private boolean touched = false;

    /**
     * Read once when the fragment object is constructed; LoadRecipientsTask uses it in the group
     * and plain queries.
     */
    private String userId = AppConfig.UserSession.getUserId();

    private boolean isAllMode = false;
    private boolean isGroupOnly = false;

    /**
     * Same match rule as isSelected and removeSelected: equal type and equal id. recipientId must
     * be non-null on the stored entries, or equals throws.
     */
    private boolean isInAddedList(TTTalkContent.FeedRecipient recipient) {
        for (TTTalkContent.FeedRecipient added : this.addedRecipients) {
            if (added.recipientType == recipient.recipientType &&
                    added.recipientId.equals(recipient.recipientId)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSelected(TTTalkContent.FeedRecipient recipient) {
        for (TTTalkContent.FeedRecipient selected : this.selectedRecipients) {
            if (selected.recipientType == recipient.recipientType &&
                    selected.recipientId.equals(recipient.recipientId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The method returns right after remove, so the for-each iterator never advances past the
     * change; going on with the loop would throw ConcurrentModificationException. Only the first
     * match is removed.
     */
    private boolean removeSelected(TTTalkContent.FeedRecipient recipient) {
        for (TTTalkContent.FeedRecipient selected : this.selectedRecipients) {
            if (selected.recipientType == recipient.recipientType &&
                    selected.recipientId.equals(recipient.recipientId)) {
                this.selectedRecipients.remove(selected);
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the keyboard closed on entry and stops the window from resizing or panning when the
     * keyboard opens.
     */
    private void setSoftInputHidden() {
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Adds without a duplicate check; itemClickListener calls it only after isSelected returned
     * false.
     */
    public void addSelected(TTTalkContent.FeedRecipient recipient) {
        this.selectedRecipients.add(recipient);
    }

    public void setListener(OnRecipientPickListener listener) {
        this.listener = listener;
    }

    /**
     * Works as a side hook rather than a plain query. On the first call after a touch on the
     * search field it hides the keyboard and returns true, and after that it returns false until
     * the next touch. The scroll listener calls it whenever a scroll starts.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (isAdded() && this.touched) {
            ViewUtils.hideKeyboard(this.activity, this.searchEdit);
            this.touched = false;

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setSoftInputHidden reads this field, so it has to be assigned first.
        this.activity = getActivity();
        setSoftInputHidden();

        Bundle args = getArguments();

        android.os.Parcelable[] parcels = args.getParcelableArray("pickfragment_added"); // a Parcelable[] once restored from a parcel
        // copyOf with an array class changes the element type, since the restored array cannot be
        // cast to FeedRecipient[] directly; an element of any other type makes copyOf throw
        // ArrayStoreException.
        TTTalkContent.FeedRecipient[] arr = parcels == null ? null : java.util.Arrays.copyOf(parcels, parcels.length, TTTalkContent.FeedRecipient[].class);
        // A missing argument keeps the empty default array.
        if (arr != null) {
            this.addedRecipients = arr;
        }

        this.isAllMode = args.getBoolean("pickfragment_isall", false);
        this.isGroupOnly = args.getBoolean("pickfragment_grouponly", false);

        // Glide RequestManager bound to this fragment, used for the row thumbnails in bindView.
        this.requestManager = ImageLoader.withFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.member_picker_fragment, viewGroup, false);

        this.titleLayout = ViewFinder.find(root, R.id.layout_title);
        this.titleLayout.setVisibility(View.VISIBLE);
        ViewFinder.find(this.titleLayout, R.id.title_background);
        this.titleText = ViewFinder.find(this.titleLayout, R.id.title_title_text);
        this.leftButton = ViewFinder.find(this.titleLayout, R.id.title_left_button);
        this.rightButton = ViewFinder.find(this.titleLayout, R.id.title_right_button);

        this.leftButton.setOnClickListener(this.clickListener);
        this.rightButton.setOnClickListener(this.clickListener);
        // Add stays disabled until the first pick.
        this.rightButton.setEnabled(false);

        this.titleText.setText(R.string.popup_title_pick_add_member);
        this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        styleButton(this.rightButton, R.string.action_add);

        // The search field sits in a list header, so it scrolls with the rows.
        View headerView = layoutInflater.inflate(R.layout.header_search, null);
        this.searchEdit = ViewFinder.find(headerView, R.id.edit_text_search);
        this.searchEdit.setHint(R.string.member_input_search_hint);
        this.searchEdit.addTextChangedListener(this.searchWatcher);
        // Returning false lets the EditText still handle the touch itself; the listener only
        // records that it happened.
        this.searchEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                return false;
            }
        });

        Button clearButton = ViewFinder.find(headerView, R.id.btn_delete_memeber);
        clearButton.setOnClickListener(this.clickListener);

        // The loading footer stays until LoadRecipientsTask finishes and removes it.
        this.loadState = (LoadState) layoutInflater.inflate(R.layout.load_state, null);
        this.listView = ViewFinder.find(root, R.id.list_member);
        this.listView.addHeaderView(headerView);
        this.listView.addFooterView(this.loadState);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the keyboard if the search field was touched since the
                // last hide.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isLoadMoreEnabled();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The constructor choice follows the same order as the query choice in LoadRecipientsTask:
        // group-only first, then plain, then all. The cursor starts null and is set when loading
        // ends.
        if (this.isGroupOnly) {
            this.recipientAdapter = new RecipientCursorAdapter(this.activity, R.layout.item_list_recipient_picker, null, this.isAllMode, this.isGroupOnly);
        } else {
            if (this.isAllMode == false) {
                this.recipientAdapter = new RecipientCursorAdapter(this.activity, R.layout.item_list_recipient_picker, null);
            } else {
                this.recipientAdapter = new RecipientCursorAdapter(this.activity, R.layout.item_list_recipient_picker, null, this.isAllMode);
            }
        }
        this.recipientAdapter.setListener(this.adapterListener);
        this.listView.setAdapter(this.recipientAdapter);

        this.loadState.showLoading();
        // Loading starts 300 ms after the view is built, and the isAdded check skips it if the
        // fragment was detached in the meantime.
        this.listView.postDelayed(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }
                RecipientPickerFragment.this.loadTask = new LoadRecipientsTask();
                RecipientPickerFragment.this.loadTask.execute();
            }
        }, 300);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Needs searchEdit and listView, so it assumes onCreateView has run. A cancelled AsyncTask
        // runs onCancelled instead of onPostExecute, so a pending load never touches the list
        // after this.
        this.searchEdit.removeTextChangedListener(this.searchWatcher);

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if (this.recipientAdapter != null) {
            this.recipientAdapter.setCursor(null);
        }

        this.listView.setAdapter(null);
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
        return 14;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Runs the query off the main thread; onPostExecute then installs the cursor on the main
     * thread.
     */
    private class LoadRecipientsTask extends AsyncTask<Void, Void, Cursor> {
        protected Cursor doInBackground(Void... args) {
            if (RecipientPickerFragment.this.isGroupOnly) {
                return RecipientPickerFragment.this.database.queryGroups(RecipientPickerFragment.this.userId);
            } else if (RecipientPickerFragment.this.isAllMode == false) {
                return RecipientPickerFragment.this.database.queryRecipients(RecipientPickerFragment.this.userId);
            } else {
                return RecipientPickerFragment.this.database.queryAllRecipients();
            }
        }

        /**
         * A null cursor leaves the adapter empty, but the footer is removed either way, and
         * loadTask is cleared so onDestroy has nothing left to cancel.
         */
        protected void onPostExecute(Cursor cursor) {
            if (cursor != null) {
                RecipientPickerFragment.this.recipientAdapter.setCursor(cursor);
                RecipientPickerFragment.this.recipientAdapter.notifyDataSetChanged();
            }

            RecipientPickerFragment.this.listView.removeFooterView(RecipientPickerFragment.this.loadState);
            RecipientPickerFragment.this.loadTask = null;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * The no-argument call in onCreateView resolves to this overload instead of AsyncTask's
         * varargs execute, so the task always runs through TaskRunner.
         */
        public void execute() {
            TaskRunner.execute(this, new Void[0]);
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Refilters the adapter on every change, including the clear from the [X] button; any
        // exception from the filter is logged and the typing goes on.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            try {
                RecipientPickerFragment.this.recipientAdapter.getFilter().filter(text);
            } catch (Exception exception) {
                Logger.error("RecipientPickerFragment",
                        "mTextWatcher.onTextChanged - Exception=[" + exception.getMessage() + "]", exception);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.title_left_button) { // 닫기 버튼
                if (RecipientPickerFragment.this.listener != null) {
                    RecipientPickerFragment.this.listener.onCancel(RecipientPickerFragment.this);
                }
            } else if (id == R.id.title_right_button) { // 추가 버튼
                if (RecipientPickerFragment.this.listener != null) {
                    RecipientPickerFragment.this.listener.onRecipientsPicked(RecipientPickerFragment.this, RecipientPickerFragment.this.selectedRecipients);
                }
            } else if (id == R.id.btn_delete_memeber) { // [X] 버튼
                // Clearing the text fires searchWatcher, which refilters with the empty text.
                RecipientPickerFragment.this.searchEdit.setText("");
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The tag is the RecipientViewHolder set in newView; rows without that tag are
            // ignored.
            RecipientViewHolder holder = (RecipientViewHolder) view.getTag();
            if (holder == null) {
                return;
            }

            TTTalkContent.FeedRecipient recipient = holder.recipient;
            // showStatus hides this icon for recipients that were already added, so a tap on such
            // a row returns here without changing the selection.
            if (holder.selectedIcon.getVisibility() != View.VISIBLE) {
                return;
            }

            // In group-only mode with something already picked, a tap can only remove that pick;
            // tapping any other group is ignored, so taps never select more than one group.
            // Example: pick group A and tap group B, and nothing happens; tap A again and A is
            // removed and Add is disabled.
            if (RecipientPickerFragment.this.isGroupOnly && RecipientPickerFragment.this.selectedRecipients != null && RecipientPickerFragment.this.selectedRecipients.size() > 0) {
                if (RecipientPickerFragment.this.isSelected(recipient)) {
                    RecipientPickerFragment.this.removeSelected(recipient);
                    holder.setSelectedState(false);
                    RecipientPickerFragment.this.rightButton.setEnabled(!RecipientPickerFragment.this.selectedRecipients.isEmpty());
                }
            } else {
                // Each tap toggles the row between added and removed, and Add is enabled exactly
                // while the list is non-empty.
                if (RecipientPickerFragment.this.isSelected(recipient)) {
                    RecipientPickerFragment.this.removeSelected(recipient);
                    holder.setSelectedState(false);
                } else {
                    RecipientPickerFragment.this.addSelected(recipient);
                    holder.setSelectedState(true);
                }

                if (!RecipientPickerFragment.this.selectedRecipients.isEmpty()) {
                    RecipientPickerFragment.this.rightButton.setEnabled(true);
                } else {
                    RecipientPickerFragment.this.rightButton.setEnabled(false);
                }
            }
        }
    };

    private RecipientCursorAdapter.RecipientAdapterListener adapterListener = new RecipientCursorAdapter.RecipientAdapterListener() {
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each bind rebuilds a FeedRecipient from the current cursor row and stores it on the
            // holder, so a click reads the recipient of the last bind.
            TTTalkContent.FeedRecipient recipient = com.lorsatix.mthink.store.TTTalkContent.fromCursor(cursor, TTTalkContent.FeedRecipient.class);
            RecipientViewHolder holder = (RecipientViewHolder) view.getTag();

            if (holder != null) {
                holder.recipient = recipient;
                holder.nameText.setText(recipient.recipientName);

                // With real names enabled, type 0 rows replace the cursor's name with one
                // formatted from the contact's name and department; a contact missing from the
                // store keeps the cursor name.
                if (AppConfig.AppFeatures.isShowRealName() && recipient.recipientType == 0) {
                    TTTalkContent.ContactInfo talk = TTTalkContent.ContentStore.getInstance().getUser(recipient.recipientId);
                    if (talk != null) {
                        holder.nameText.setText(StringFormatter.formatName(talk.userName, talk.deptName));
                    }
                }

                // Types 10 and 20 take their second line from SettingsStore2 labels, and all other
                // types show the department.
                if (recipient.recipientType == 10) {
                    holder.deptText.setText(SettingsStore2.getInstance(activity).getBaseGroupSection());
                } else if (recipient.recipientType == 20) {
                    holder.deptText.setText(SettingsStore2.getInstance(activity).getWorkGroupSection());
                } else {
                    holder.deptText.setText(recipient.recipientDept);
                }

                // Type 0 goes through loadUserThumb, and every other type goes through
                // loadGroupThumb.
                if (recipient.recipientType == 0) {
                    ImageLoader.loadUserThumb(requestManager, UrlBuilder.getThumbUrl(recipient.thumbUrl), holder.photoImage);
                } else {
                    ImageLoader.loadGroupThumb(requestManager, UrlBuilder.getThumbUrl(recipient.thumbUrl), holder.photoImage);
                }

                // Both branches set the visibility of statusText and selectedIcon, so a recycled
                // view never keeps the previous row's state.
                if (isInAddedList(recipient)) {
                    holder.showStatus();
                } else {
                    holder.setSelectedState(isSelected(recipient));
                }
            }
        }

        @Override
        public void newView(Context context, View view, ViewGroup parent) {
            // One holder per row view, created once and then reused through the tag on each bind.
            view.setTag(new RecipientViewHolder(view));
        }

        @Override
        public void onDataSetChanged(RecipientCursorAdapter adapter, int dataSet) {
            if (Logger.enabled) {
                Logger.debug("RecipientPickerFragment", "onDataSetChanged - result=" + dataSet);
            }
            RecipientPickerFragment.this.recipientAdapter.notifyDataSetChanged();

            // After a data change the list jumps back to the top, unless the user is scrolling.
            if (!RecipientPickerFragment.this.listView.isUserScrolling()) {
                RecipientPickerFragment.this.listView.setSelection(0);
            }
        }
    };

    /**
     * Holds the views of one ListView row and is attached with setTag; no RecyclerView uses it
     * here.
     */
    private static class RecipientViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.FeedRecipient recipient = null;
        public ImageView photoImage = null;
        public TextView nameText = null;
        public TextView deptText = null;
        public ImageView selectedIcon = null;
        public TextView statusText = null;

        public RecipientViewHolder(View view) {
            super(view);

            this.photoImage = ViewFinder.find(view, R.id.recpt_photo_image);
            this.nameText = ViewFinder.find(view, R.id.recpt_name_text);
            this.deptText = ViewFinder.find(view, R.id.recpt_dept_text);
            this.selectedIcon = ViewFinder.find(view, R.id.selected_icon);
            this.statusText = ViewFinder.find(view, R.id.status_text);
        }

        public void showStatus() {
            this.statusText.setVisibility(View.VISIBLE);
            this.selectedIcon.setVisibility(View.GONE);
        }

        /**
         * Also undoes showStatus, since a recycled row may have shown the status text before.
         */
        public void setSelectedState(boolean selected) {
            this.statusText.setVisibility(View.GONE);
            this.selectedIcon.setVisibility(View.VISIBLE);

            if (selected) {
                this.selectedIcon.setImageResource(R.drawable.ic_selected_on);
            } else {
                this.selectedIcon.setImageResource(R.drawable.ic_selected_off);
            }
        }
    }
}
