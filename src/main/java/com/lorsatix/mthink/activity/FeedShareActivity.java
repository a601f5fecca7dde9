/*
 * Shows a stored feed read-only in a detail header and lets the user pick recipients to share it
 * with, then sends the share. onCreate reads the group id, feed id, feed type and an optional
 * share object from the intent, loads the feed from the content store, and finishes at once if
 * none is found. Typing in the recipient field filters a cursor adapter whose results show in a
 * search list that takes the place of the message layout, and tapping a row adds that recipient.
 * The add button opens a picker page on the one-pane controller, which onBackPressed pops before
 * it ever closes the activity. The Done button builds a share request, closes the screen and posts
 * the send for later on the main handler.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.MainPaneSwitcher;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextRecipient;
import com.lorsatix.mthink.ui.view.HeaderFeedDetail;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.webview.ScrollTouchView;
import app.chat.FeedPostSender;
import api.UrlBuilder;
import config.AppConfig;
import config.AppConfig.AppFeatures;
import dialog.DialogHelper;
import app.settings.SettingsStore2;

import java.util.ArrayList;

import adapter.RecipientCursorAdapter;

public class FeedShareActivity extends TTTalkActivity {
    /**
     * Cached in each search row's tag by newView; bindView fills the views and keeps the bound
     * recipient so a row tap can read it back without touching the cursor.
     */
    private static class RecipientViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.FeedRecipient recipient;
        public ImageView photoView;
        public TextView nameView;
        public TextView deptView;

        public RecipientViewHolder(View rootView) {
            super(rootView);
            this.photoView = (ImageView) ViewFinder.find(rootView, R.id.recpt_photo_image);
            this.nameView = (TextView) ViewFinder.find(rootView, R.id.recpt_name_text);
            this.deptView = (TextView) ViewFinder.find(rootView, R.id.recpt_dept_text);
        }
    }

    private static final String ArtifactId = "FeedShareActivity";
    /**
     * Read from the intent in onCreate; it tints the title, serves as the screen name and goes to
     * the sender with the share request, and may be null when the extra is absent.
     */
    private String groupId = null;
    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    /**
     * Stack of pages shown over the share form, such as the recipient picker; onBackPressed
     * consults it before closing the activity.
     */
    private MainPaneSwitcher onePaneController = null;
    private SoftKeyboardHandle keyboardHandle = null;
    private ScrollTouchView scrollView = null;
    private EditTextRecipient recipientInput = null;
    private View messageLayout = null;
    private HeaderFeedDetail feedDetailHeader = null;
    private UiListView searchList = null;
    private RecipientCursorAdapter recipientAdapter = null;
    private text.Helper contentFormatter = new text.Helper();
    private TTTalkContent.ContentStore dataStore = TTTalkContent.ContentStore.getInstance();
    private RequestManager imageRequestManager = null;
    private FeedPostSender shareSender = FeedPostSender.getInstance();
    /**
     * Loaded in onCreate and never null once onCreate returns normally, because a missing feed
     * finishes the activity before any view is set up.
     */
    private TTTalkContent.CalendarEvent feed = null;
    /**
     * One listener serves both title buttons, told apart by view id: the left one closes the
     * screen, the right one shares.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.title_left_button) {
                onPreload();
            } else if (viewId == R.id.title_right_button) {
                final TTTalkContent.FeedRecipient[] recipients = recipientInput.getRecipients();
                // With no recipients the share is refused with an error dialog and the screen
                // stays open.
                if (recipients.length == 0) {
                    DialogHelper.create(FeedShareActivity.this, 4278190080L, R.string.error_empty_recipient, null).show();
                    return;
                }
                // The request is built and attached while the activity is still alive; the send
                // itself runs 400 ms after onPreload has started finishing, on the application's
                // main handler with the application context, so it does not rely on this activity.
                final api.UrlBuilder.FeedShare request = new api.UrlBuilder.FeedShare(feed);
                request.setRecipients(recipients);
                request.attachTo(FeedShareActivity.this);
                onPreload();
                TTTalkApplication.MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareSender.sendFeedShare(TTTalkApplication.appContext, groupId, request);
                    }
                }, 400L);
            }
        }
    };
    /**
     * Callbacks from the recipient field: onInit puts it in short display mode, onClick opens the
     * picker page, and onInterceptBack decides whether back only clears the typed text.
     */
    private EditTextRecipient.OnClickRecipientListener recipientClickListener = new EditTextRecipient.OnClickRecipientListener() {
        @Override
        public void onInit(EditTextRecipient input) {
            input.setShortDisplayMode(true);
        }

        @Override
        public void onClick(final EditTextRecipient input) {
            hideKeyboard();
            // The picker starts with the recipients already in the field.
            final RecipientPickerFragment recipientPanel = RecipientPickerFragment.newInstance(input.getRecipients());
            recipientPanel.setListener(new RecipientPickerFragment.OnRecipientPickListener() {
                @Override
                public void onRecipientsPicked(RecipientPickerFragment selector, final ArrayList<TTTalkContent.FeedRecipient> recipients) {
                    // The picker is closed through onBackPressed, the same path as the back key,
                    // so the page stack rules decide the pop.
                    onBackPressed();
                    // Short display mode is turned off before adding, so the field is no longer in
                    // its condensed form when the picked recipients arrive.
                    if (input.isShortDisplayMode()) {
                        input.setShortDisplayMode(false);
                    }
                    // Recipients are added 350 ms after the picker is popped; requestLayout after
                    // each add re-measures the field as it grows.
                    input.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (TTTalkContent.FeedRecipient recipient : recipients) {
                                input.addRecipient(recipient);
                                input.requestLayout();
                            }
                        }
                    }, 350L);
                }

                @Override
                public void onCancel(RecipientPickerFragment selector) {
                    onBackPressed();
                }
            });
            onePaneController.showPage(recipientPanel, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public boolean onInterceptBack(EditTextRecipient input) {
            if (!isRecipientListVisible() || keyboardHandle.isKeyboardShown()) {
                return false;
            }
            recipientInput.clearInput();
            return true;
        }
    };
    private RecipientCursorAdapter.RecipientAdapterListener adapterListener = new RecipientCursorAdapter.RecipientAdapterListener() {
        // Called when a filter run finishes, with result as the row count: the list is shown only
        // for a count above zero, then refreshed and moved to the first row if it is scrolled.
        @Override
        public void onDataSetChanged(RecipientCursorAdapter adapter, int result) {
            if (logging.Logger.enabled) {
                logging.Logger.debug(FeedShareActivity.ArtifactId, "onDataSetChanged - result=" + result);
            }
            setRecipientListVisible(result > 0);
            recipientAdapter.notifyDataSetChanged();
            if (!searchList.isAtTop()) {
                searchList.setSelection(0);
            }
        }

        @Override
        public void newView(Context context, View itemView, ViewGroup parent) {
            itemView.setTag(new RecipientViewHolder(itemView));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each bind turns the current cursor row into a FeedRecipient and stores it in the
            // holder.
            TTTalkContent.FeedRecipient recipient = TTTalkContent.fromCursor(cursor, TTTalkContent.FeedRecipient.class);
            RecipientViewHolder viewHolder = (RecipientViewHolder) view.getTag();
            if (viewHolder != null) {
                viewHolder.recipient = recipient;
                viewHolder.nameView.setText(recipient.recipientName);
                // The second line depends on recipient type: 10 shows the base group section from
                // settings, 20 the work group section, and any other type the recipient's own
                // department; type 0 loads a user thumbnail, every other type a group thumbnail.
                if (recipient.recipientType == 10) {
                    viewHolder.deptView.setText(SettingsStore2.getInstance(FeedShareActivity.this).getBaseGroupSection());
                } else if (recipient.recipientType == 20) {
                    viewHolder.deptView.setText(SettingsStore2.getInstance(FeedShareActivity.this).getWorkGroupSection());
                } else {
                    viewHolder.deptView.setText(recipient.recipientDept);
                }
                if (recipient.recipientType == 0) {
                    ImageLoader.loadUserThumb(imageRequestManager, UrlBuilder.getThumbUrl(recipient.thumbUrl), viewHolder.photoView);
                } else {
                    ImageLoader.loadGroupThumb(imageRequestManager, UrlBuilder.getThumbUrl(recipient.thumbUrl), viewHolder.photoView);
                }
            }
        }
    };
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.length() > 0) {
                    recipientAdapter.getFilter().filter(s.toString());
                } else {
                    setRecipientListVisible(false);
                }
            } catch (Exception e) {
                logging.Logger.error(FeedShareActivity.ArtifactId, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecipientViewHolder viewHolder = (RecipientViewHolder) view.getTag();
            if (viewHolder != null && viewHolder.recipient != null) {
                recipientInput.addRecipient(viewHolder.recipient);
                recipientInput.clearInput();
                setRecipientListVisible(false);
            }
        }
    };

    /**
     * Opens the screen for a feed given by type and id, with a slide-up entrance that matches the
     * slide-down exit played by onPreload.
     */
    public static void start(Activity activity, String groupId, int feedType, String feedId) {
        Intent intent = new Intent(activity, FeedShareActivity.class);
        intent.addFlags(67108864);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Passes a share object instead of a feed type; onCreate then takes the type from the object
     * and lays its sender, thumbnail and time over the stored feed.
     */
    public static void startWithShareObject(Activity activity, String groupId, String feedId, TTTalkContent.FeedShare shareObject) {
        Intent intent = new Intent(activity, FeedShareActivity.class);
        intent.addFlags(67108864);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_share_ojbect", shareObject);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public void onPreload() {
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    public String getScreenName() {
        return this.groupId;
    }

    @Override
    public void onBackPressed() {
        if (!onePaneController.isStackEmpty()) {
            TalkFragment current = onePaneController.topPage();
            if (current.isRefreshEnabled()) {
                if (current.isLoadMoreEnabled() && current.getPosition() != 2) {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onePaneController.popDefault();
                        }
                    });
                    return;
                } else {
                    onePaneController.popDefault();
                    return;
                }
            }
            return;
        }
        onPreload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The type defaults to 0 when the extra is missing, and is used only when no share object
        // came with the intent.
        int type = intent.getIntExtra("tttalk_fragment_feed_type", 0);
        String feedId = intent.getStringExtra("tttalk_fragment_feed_id");
        this.groupId = intent.getStringExtra("tttalk_fragment_group_id");
        TTTalkContent.FeedShare shareObject = (TTTalkContent.FeedShare) intent.getSerializableExtra("tttalk_fragment_feed_share_ojbect");
        // Without a feed id no lookup happens and the feed stays null, which finishes the activity
        // below.
        if (!TextUtils.isEmpty(feedId)) {
            this.feed = dataStore.getFeed(shareObject != null ? shareObject.feedType : type, feedId);
        }
        // Sender, photo and time from the share object overwrite the stored feed's values before
        // anything is displayed.
        if (shareObject != null && this.feed != null) {
            this.feed.senderId = shareObject.senderId;
            this.feed.thumbUrl = shareObject.thumbUrl;
            this.feed.createDate = shareObject.timeStamp;
        }
        if (this.feed == null) {
            // Finishing here returns before any views are looked up, so the header stays null and
            // onDestroy must check it.
            logging.Logger.warn(ArtifactId, "onCreate - [NAVER GET HERE] mFeed is NULL, mFeedId=" + feedId);
            finish();
            return;
        }
        // One image request manager tied to this activity serves every thumbnail load, in both the
        // search rows and the header.
        this.imageRequestManager = ImageLoader.withActivity(this);
        getLayoutInflater();
        this.keyboardHandle = (SoftKeyboardHandle) ViewFinder.find(this, R.id.kayboar_handler);
        View onePane = ViewFinder.find(this, R.id.one_pane);
        this.onePaneController = new MainPaneSwitcher(this, onePane, this.keyboardHandle);
        this.titleLayout = ViewFinder.find(this.keyboardHandle, R.id.layout_title);
        this.titleLayout.setVisibility(View.VISIBLE);
        this.titleBackground = ViewFinder.find(this.titleLayout, R.id.title_background);
        this.titleText = (TextView) ViewFinder.find(this.titleLayout, R.id.title_title_text);
        this.leftButton = (Button) ViewFinder.find(this.titleLayout, R.id.title_left_button);
        this.rightButton = (Button) ViewFinder.find(this.titleLayout, R.id.title_right_button);
        this.rightButton.setOnClickListener(this.buttonClickListener);
        this.leftButton.setOnClickListener(this.buttonClickListener);
        this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        styleButton(this.rightButton, R.string.action_done);
        this.titleText.setText(R.string.feed_share_title);
        // The title background takes the group's color only when the group is known to the store;
        // otherwise the layout's own background stays.
        if (this.groupId != null) {
            TTTalkContent.Group group = dataStore.getGroupInfo(this.groupId);
            if (group != null) {
                int color = AppConfig.parseColor(group.groupColor);
                this.titleBackground.setBackgroundColor(color);
            }
        }
        ViewFinder.find(this.keyboardHandle, R.id.layout_scroll_view);
        this.messageLayout = ViewFinder.find(this.keyboardHandle, R.id.layout_message);
        this.scrollView = (ScrollTouchView) ViewFinder.find(this.keyboardHandle, R.id.scroll_view);
        this.searchList = (UiListView) ViewFinder.find(this.keyboardHandle, R.id.list_search);
        this.searchList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list asks the scroll view not to intercept, so the list scrolls by
                // itself inside it; returning false lets the list still handle the event.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        this.searchList.setVisibility(View.GONE);
        this.searchList.setOnItemClickListener(this.itemClickListener);
        // The adapter starts with no cursor, so the list has no rows until the first filter run.
        this.recipientAdapter = new RecipientCursorAdapter(this, R.layout.item_list_feed_recipient, null);
        this.recipientAdapter.setListener(this.adapterListener);
        this.searchList.setAdapter(this.recipientAdapter);
        this.recipientInput = (EditTextRecipient) ViewFinder.find(this.keyboardHandle, R.id.edit_to_recipient);
        this.recipientInput.setVisibilityBtnAddRecipient(View.VISIBLE);
        this.recipientInput.setHintText(R.string.feed_compose_recipient_hint);
        this.recipientInput.addTextWatcher(this.searchWatcher);
        this.recipientInput.setOnClickRecipientListener(this.recipientClickListener);
        this.recipientInput.setShortDisplayMode(true);
        this.feedDetailHeader = (HeaderFeedDetail) ViewFinder.find(this.keyboardHandle, R.id.layout_share);
        this.feedDetailHeader.setOriginalSenderVisible(false);
        this.scrollView.attachWebView(this.feedDetailHeader.contentWebView);
        setDetailHeader(this.feed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The header is null when onCreate finished early because no feed was found.
        if (this.feedDetailHeader != null) {
            this.feedDetailHeader.destroyWebView();
        }
    }

    /**
     * Fills the header with a read-only copy of the feed: recipient summary, sender, relative
     * time, title, body and any attachments, then sets the visibility of the recipient, bookmark,
     * reader and bottom bar parts.
     */
    private void setDetailHeader(TTTalkContent.CalendarEvent feed) {
        String lastRecptName;
        Resources res = getResources();
        int totalRecipient = feed.recipients.size();
        // The summary names the primary recipient; with three recipients it passes that name and 2
        // to the recipient_display_name format, with one the name alone. An empty name becomes
        // user_unknown, and with real names enabled a type 0 recipient found among contacts gets
        // the formatted user and real name instead.
        if (totalRecipient > 0) {
            TTTalkContent.FeedRecipient firstRecipient = feed.getPrimaryRecipient();
            if (!TextUtils.isEmpty(firstRecipient.recipientName)) {
                lastRecptName = firstRecipient.recipientName;
            } else {
                lastRecptName = res.getString(R.string.user_unknown);
            }
            if (AppFeatures.isShowRealName() && firstRecipient.recipientType == 0) {
                TTTalkContent.ContactInfo contactInfo = TTTalkContent.ContentStore.getInstance().getUser(firstRecipient.recipientId);
                if (contactInfo != null) {
                    lastRecptName = util.StringFormatter.formatName(contactInfo.userName, contactInfo.realName);
                }
            }
            if (totalRecipient == 1) {
                this.feedDetailHeader.recipientText.setText(lastRecptName);
            } else {
                this.feedDetailHeader.recipientText.setText(getResources().getString(R.string.recipient_display_name, lastRecptName, Integer.valueOf(totalRecipient - 1)));
            }
        } else {
            // With no recipients the case is logged and the text left blank.
            logging.Logger.warn(ArtifactId, "setDetailHeader - [NAVER GET HERE] recpts is 0");
            this.feedDetailHeader.recipientText.setText("");
        }
        if (!TextUtils.isEmpty(feed.getDisplayName())) {
            this.feedDetailHeader.userName.setText(feed.getDisplayName());
        } else {
            this.feedDetailHeader.userName.setText(R.string.user_unknown);
        }
        this.feedDetailHeader.feedDateText.setText(util.StringFormatter.formatRelativeTime(this, feed.createDate, true));
        if (!TextUtils.isEmpty(feed.title)) {
            this.feedDetailHeader.titleText.setVisibility(View.VISIBLE);
            this.feedDetailHeader.titleText.setText(feed.title);
        } else {
            this.feedDetailHeader.titleText.setVisibility(View.GONE);
        }
        // Content type 0 goes through the formatter to plain text and then to HTML, and if that
        // conversion throws, the plain text is loaded as it is; any other type is loaded straight
        // from the message.
        if (feed.contentType == 0) {
            String textContent = this.contentFormatter.toSpanned(feed.message).toString();
            try {
                String htmlText = util.StringFormatter.toHtml(textContent);
                this.feedDetailHeader.loadHtmlContent(htmlText);
            } catch (Exception e) {
                logging.Logger.error(ArtifactId, "loadDataWithFeed - Exception=" + e.getMessage(), e);
                this.feedDetailHeader.loadHtmlContent(textContent);
            }
        } else {
            this.feedDetailHeader.loadHtmlContent(feed.message);
        }
        ImageLoader.loadUserThumb(this.imageRequestManager, UrlBuilder.getThumbUrl(feed.thumbUrl), this.feedDetailHeader.userPhoto);
        // Images, files, calendar times and place are added only when the feed has them.
        if (feed.hasImages()) {
            this.feedDetailHeader.setContentImages(feed.getImages(), this.imageRequestManager);
        }
        if (feed.hasFiles()) {
            this.feedDetailHeader.setFileAttach(feed.getFiles());
        }
        if (feed.hasEventStart()) {
            this.feedDetailHeader.setCalendar(feed.startTime, feed.endTime, feed.eventAllday);
        }
        if (feed.hasPlace()) {
            this.feedDetailHeader.setAttachPlace(feed.getPlace(), this.imageRequestManager);
        }
        this.feedDetailHeader.setRecipientVisibility(8);
        this.feedDetailHeader.setBookmarkVisibilty(4);
        this.feedDetailHeader.setReaderVisibility(8);
        this.feedDetailHeader.setBottomBarVisibility(8);
    }

    /**
     * The search list and the message layout are shown in turn: whenever one is made visible the
     * other is set to gone.
     */
    private void setRecipientListVisible(boolean isVisible) {
        if (isVisible) {
            if (this.searchList.getVisibility() != 0) {
                this.searchList.setVisibility(View.VISIBLE);
            }
            this.messageLayout.setVisibility(View.GONE);
            return;
        }
        if (this.messageLayout.getVisibility() != 0) {
            this.messageLayout.setVisibility(View.VISIBLE);
        }
        this.searchList.setVisibility(View.GONE);
    }

    private boolean isRecipientListVisible() {
        return this.searchList.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whether the keyboard was showing and had to be hidden; the callers here ignore the
     * result.
     */
    private boolean hideKeyboard() {
        if (this.keyboardHandle.isKeyboardShown()) {
            util.ViewUtils.hideKeyboard(this);
            return true;
        }
        return false;
    }

    @Override
    public int getInvalidId() {
        return 50;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feed_share_activity;
    }
}
