/*
 * Shows the user's notifications in a swipe-to-refresh RecyclerView, with the local ContentStore
 * as the source the displayed list is reloaded from. When the view is created, a background task
 * reads the stored rows and then asks the server for pending pushes (request id 0). Separately,
 * loadNotifications asks for notifications since the last saved server time (request id 3);
 * httpCallback writes both kinds of response into the store and refills the shared notifications
 * list from it. Live pushes from PushManager go straight into the adapter at a computed position,
 * and the ChannelManager-driven overrides near the end mark or refresh rows in place. Listeners
 * are registered in onCreate and removed in onDestroy, so the fields set in onCreate must exist
 * before any callback can run.
 */
package com.lorsatix.mthink.activity;

import android.content.ContentProviderOperation;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import app.chat.ProfileViewer;
import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.CalendarEvent;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.Notice;
import com.lorsatix.mthink.store.TTTalkContent.Notification;
import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.BooleanListener;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.expandable.ItemExpandableLayout;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialogs;
import dialog.LoadingDialog;
import logging.Logger;
import api.RequestCallback;
import api.HttpTasks;
import api.HttpTaskUtil;
import api.UrlBuilder;
import picker.OptionPicker;
import app.settings.SettingsStore2;
import push.PushManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import app.response.NotificationResponse;
import app.response.PushListResponse;
import app.response.ResponseGroupActionAccept;
import app.response.ResponseStatus;
import util.DensityUtils;
import util.StringFormatter;
import util.TaskRunner;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The fragment itself is added as a ChannelManager listener in onCreate and removed in onDestroy;
 * the overrides near the end of the class react to those events by editing rows of the
 * notifications list.
 */
public class NotificationFragment extends PageFragment {

    /**
     * Callbacks to the host: the title-bar back button, and a count of rows just marked read (1
     * from onNameChanged or onMemberLeft, or the on-screen count computed in onRemoved).
     */
    public interface NotificationListener {

        void onBackClicked(NotificationFragment fragment);

        void onUnreadCountChanged(NotificationFragment fragment, int count);

    }

    private static final String TAG = "NotificationFragment";

    /**
     * May stay null; every use checks it first.
     */
    private NotificationListener listener = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView recyclerView = null;
    /**
     * Built in onCreateView over the notifications list object itself, so clearing and refilling
     * that list followed by notifyDataSetChanged is how reloads reach the screen.
     */
    private ParallaxRecyclerAdapter<Notification> adapter = null;
    /**
     * Kept from onCreateView so onCreateViewHolder can inflate rows later.
     */
    private LayoutInflater inflater = null;

    private TTTalkActivity activity = null;
    /**
     * Wall-clock milliseconds captured in onCreate and passed to formatRelativeTime as the
     * reference "now", so row time labels are relative to when the fragment was created, not when
     * the row is bound.
     */
    private long startTime = 0L;
    /**
     * Rows in display order; reloads replace the whole content from the store, while live pushes
     * are inserted through the adapter at positions chosen by messageListener.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    private ContentStore notificationStore = ContentStore.getInstance();
    private AppConfig.AppSettings userSession = AppConfig.AppSettings.getInstance();
    private PushManager pushManager = null;
    private ChannelManager pushRegistry = null;
    private RequestManager glideManager = null;
    /**
     * Bitmaps keyed by user id, read when a profile is opened; entries for changed members are
     * dropped in onItemsLoaded, and the whole cache is cleared in onDestroy.
     */
    private ImageLoader.BitmapPool thumbnailCache = new ImageLoader.BitmapPool();
    /**
     * Lets a user scroll auto-collapse expanded rows only after a user-opened row has settled;
     * kept false during the programmatic reveal scroll so that scroll does not close the row it is
     * revealing, and reset to false by setAllItemsExpanded.
     */
    private boolean canAutoCollapse = false;

    /**
     * Read from the fragment arguments in onCreate; newInstance sets it to false, which hides the
     * title bar in onCreateView.
     */
    private boolean hasTitle = false;
    private String title = null;
    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private TextView emptyView = null;
    /**
     * Handle of the last list request started by loadNotifications; checked there and in
     * onViewCreated so only one such request runs at a time.
     */
    private HttpTasks.HttpTask loadTask = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * idKey of a poll reported read by onMemberLeft; when request 3 later returns a poll with this
     * idKey it is inserted already read and the key is cleared, so a read that arrives before the
     * server copy is not lost.
     */
    private String pendingReadKey = null;

    /**
     * Passed to every ContentStore.getNotifications call; the boolean the store reports becomes
     * unreadAtTop, which messageListener uses to place later pushes.
     */
    private BooleanListener unreadCallback = new BooleanListener() {
        @Override
        public void onResult(boolean isUnread) {
            unreadAtTop = isUnread;
        }
    };

    /**
     * The refresh spinner is switched on here and switched off only by httpCallback's onSuccess or
     * onFailure for request id 3.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onPreload();

            if (Logger.enabled) {
                Logger.debug(TAG, "onRefresh - isRefreshing=" + swipeRefreshLayout.isRefreshing());
            }
            swipeRefreshLayout.setRefreshing(true);

            SettingsStore2 settingsStore = SettingsStore2.getInstance(activity);
            // This local startTime shadows the field, which keeps its role as the time-label
            // reference; the value here is the server time saved by the last successful list
            // request.
            long startTime = settingsStore.getNotiLastTime();
            if (startTime == 0) {
                startTime = getLastSeenTime();
            }

            // The returned task is not stored in loadTask, so the running check in
            // loadNotifications does not see requests started from a swipe.
            UrlBuilder.requestNotifications(activity, 3, startTime, httpCallback);
        }
    };

    /**
     * Shared callback for the push check (id 0, sent by NotificationRefreshTask) and the
     * notification list (id 3, sent by loadNotifications and the swipe refresh); parseResponse
     * turns any other id into null and the other methods ignore it.
     */
    private RequestCallback httpCallback = new RequestCallback() {
        @Override
        public BaseResponse parseResponse(int i, String s, String response) {
            // Push check: only pushes the store does not already hold under the same type and
            // idKey are queued, so repeated polls of the same pushes add no duplicate rows.
            if (i == 0) {
                // Push Notification Polling
                PushListResponse pushListResponse = BaseResponse.parseAs(PushListResponse.class, response);
                if (!pushListResponse.isFailed() && !pushListResponse.hasError()) {
                    try {
                        // All inserts go in one ContentProviderOperation batch so the store gets
                        // them in a single applyBatch call.
                        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                        for (Notification pushItem : pushListResponse.getNotifications()) {
                            if (notificationStore.getNotificationByType(pushItem.type, pushItem.idKey) == null) {
                                // Add Push Notification
                                batch.add(ContentProviderOperation
                                        .newInsert(Notification.NOTIFICATION_URI)
                                        .withValues(pushItem.toContentValues())
                                        .build());
                            }
                        }

                        // Save pushes to local
                        if (!batch.isEmpty()) {
                            // If the batch fails the error is only logged; the response is still
                            // returned, so onSuccess reloads whatever the store now holds.
                            activity.getContentResolver().applyBatch("com.lorsatix.mthink.khu.store.provider", batch);
                        }

                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendResponse - Exception=" + e.getMessage(), e);
                    }
                }
                return pushListResponse;
            }

            if (i == 3) {
                // Notification Polling
                return BaseResponse.parseAs(NotificationResponse.class, response);
            }

            // Ids other than 0 and 3 have no response type here.
            return null;
        }

        @Override
        public void onSuccess(int i, String s, BaseResponse baseResponse) {
            // The new pushes are already in the store from parseResponse, so the list is simply
            // refilled from it.
            if (i == 0) {
                PushListResponse pushListResponse = (PushListResponse) baseResponse;

                if (!pushListResponse.isFailed() && !pushListResponse.hasError()) {
                    notifications.clear();
                    notifications.addAll(notificationStore.getNotifications(unreadCallback));
                    adapter.notifyDataSetChanged();
                }

            } else if (i == 3) {
                // The spinner is stopped first so it stops even if the merge below throws.
                swipeRefreshLayout.setRefreshing(false);

                NotificationResponse notificationStatus = (NotificationResponse) baseResponse;
                // Merge by contentId. For example, an item already in the store with deleted set
                // removes the local row; one already stored without deleted changes nothing; a new
                // deleted item is ignored; a new, not deleted, enabled item is inserted.
                for (Notification notification : notificationStatus.getNotifications()) {
                    // New item if item doesn't exist and push flag is false
                    TTTalkContent content = notificationStore.getNotificationByPushId(notification.contentId);
                    if (content != null) {
                        Logger.debug(TAG, "noti item isExistPush - " + notification.toContentValues().toString());
                        if (notification.deleted) {
                            content.delete(activity);
                        }
                        continue;
                    }

                    if (!notification.deleted) {
                        // Save if push flag is false
                        if (!notification.isEnabled(activity)) {
                            continue;
                        }
                        // Only poll rows consume pendingReadKey; a notice with the same idKey
                        // leaves the key waiting.
                        if (!TextUtils.isEmpty(pendingReadKey) && (notification.type == Notification.TYPE_POLL_POST)) {
                            // Mark poll push as read
                            if (pendingReadKey.equals(notification.idKey)) {
                                notification.read = true;
                                pendingReadKey = null;
                            }
                        }

                        notification.insert(activity);
                        Logger.debug(TAG, "noti.save pushID - " + notification.contentId + ", mIsRead" + notification.read + ", mIdKey" + notification.idKey);
                    }
                }

                // The next list request, from a swipe or from loadNotifications, starts at this
                // server-reported time; on failure this is not reached, so the next request covers
                // the same window again.
                SettingsStore2 settingsStore = SettingsStore2.getInstance(activity);
                SharedPreferences.Editor editor = settingsStore.openEditor();
                settingsStore.setNotiLastTime(editor, notificationStatus.getNowDatetime());
                settingsStore.commitEditor(editor);

                // The list is refilled from the store rather than from the response, so rows that
                // were skipped or deleted above are reflected correctly.
                notifications.clear();
                notifications.addAll(notificationStore.getNotifications(unreadCallback));
                adapter.notifyDataSetChanged();
            }

            updateEmptyView();
        }

        @Override
        public void onFailure(int i, int statusCode, ErrorResponse error) {
            // Only list requests (id 3) start the spinner. The null check covers a
            // loadNotifications call made by a push refresh before onCreateView has created the
            // layout.
            if (i == 3) {
                // Stop the refresh
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onCancel(int i, String s) {

        }
    };

    /**
     * A push-side refresh reruns the server list request, subject to the same running-task and
     * null-activity checks.
     */
    private PushManager.PushRefreshListener reloadListener = new PushManager.PushRefreshListener() {
        @Override
        public void onPushRefresh() {
            loadNotifications();
        }
    };

    /**
     * Adds a live push to the list without reloading the store.
     */
    private PushManager.PushListener messageListener = new PushManager.PushListener() {
        @Override
        public void onPushMessageArrived(Notification data) {
            if (data == null || TextUtils.isEmpty(data.idKey)) {
                Logger.warn(TAG, "OnPushMessageArrived - notification is null  or idkey is empty");
                return;
            }

            Notification newPush = data;
            // Only when the first row is fully visible is the list pinned to the top so the
            // inserted row shows; a user scrolled further down keeps their position.
            int firstChildPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstChildPosition == 0) {
                layoutManager.scrollToPosition(0);
            }

            // Category 1 with state 2 or 3 reports the outcome of an invitation already in the
            // list: the row with the same rowId takes the new state and read flag and no row is
            // added. If no row matches, nothing is added.
            if (newPush.category == 1) {
                if (newPush.state == 3
                        || newPush.state == 2) {
                    // Group Invitation Accept/Reject
                    Notification deletePush = findNotificationById(newPush.rowId);
                    if (deletePush != null) {
                        deletePush.state = newPush.state;
                        deletePush.read = newPush.read;
                        adapter.notifyDataSetChanged();
                    }

                    updateEmptyView();
                    return;
                }
            }

            // Request-state pushes always go on top. Other pushes go just below the block of
            // request rows while unreadAtTop is set; for example, with states [1, 1, 0] the new
            // push lands at index 2.
            if (newPush.state == 1) {
                adapter.addItem(newPush, 0);
                unreadAtTop = true;

            } else if (unreadAtTop) {
                int position = findInsertPosition();
                if (position == -1) {
                    unreadAtTop = false;
                    position = 0;
                }

                // addItem is used instead of notifyDataSetChanged so the item animator can play
                // the 300 ms add animation set in onCreateView.
                adapter.addItem(newPush, position);

            } else {
                adapter.addItem(newPush, 0);
            }

            updateEmptyView();
        }
    };

    /**
     * Reused by every click so getGlobalVisibleRect does not allocate a Rect each time.
     */
    private Rect visibleRect = new Rect();
    /**
     * A tap either toggles an expandable invitation row or opens the screen that matches the
     * notification type.
     */
    private ParallaxRecyclerAdapter.OnItemClickListener itemClickListener = new ParallaxRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView.ViewHolder view) {
            // Any open row is closed with animation before the tapped row is handled.
            setAllItemsExpanded(true);
            NotificationViewHolder viewHolder = (NotificationViewHolder) view;
            final Notification notification = viewHolder.notification;
            if (notification == null) {
                Logger.warn(TAG, "onItemClick - Notification item is NULL");
                return;
            }

            try {
                View itemView = view.itemView;

                // onBindViewHolder sets the selected state from the read flag, so selecting the
                // view shows the row as read at once.
                if (!itemView.isSelected()) {
                    itemView.setSelected(true);
                }

                // The read flag is written only for rows the store holds under this contentId;
                // other rows stay unread.
                Notification existNotification = notificationStore.getNotificationByPushId(notification.contentId);
                if (!notification.read && existNotification != null) {
                    // Mark items as read, when user clicks once or more
                    notification.markRead(activity);
                }

                // An invitation in request state opens or closes its button area instead of
                // navigating anywhere.
                if (isExpandableItem(notification)) {
                    ItemExpandableLayout itemExpandableLayout = (ItemExpandableLayout) itemView.findViewWithTag(ItemExpandableLayout.class.getName());
                    if (itemExpandableLayout.isOpened()) {
                        itemExpandableLayout.close();

                    } else {
                        itemExpandableLayout.open();

                        // offset is the screen space below the row. For example, a 1920 px screen
                        // and a row bottom of 1800 give an offset of 120; a 400 px row then needs
                        // a scroll of 400 − 120 + the navigation bar height to show the opened
                        // part.
                        view.itemView.getGlobalVisibleRect(visibleRect);
                        final int offset = DensityUtils.getScreenHeight(getResources())
                                - visibleRect.bottom;
                        final int itemHeight = view.itemView.getHeight();
                        if (offset < itemHeight) {
                            canAutoCollapse = false;

                            // The scroll waits 300 ms, and auto-collapse is re-enabled 300 ms
                            // after that, so scroll events caused by this reveal do not collapse
                            // the row being revealed.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.smoothScrollBy(0, view.itemView.getScrollY()
                                            + itemHeight - offset
                                            + DensityUtils.navigationBarHeight);

                                    recyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            canAutoCollapse = true;
                                        }
                                    }, 300L);
                                }
                            }, 300L);
                        } else {
                            canAutoCollapse = true;
                        }

                    }

                } else {
                    // The payload type is fixed by kind: 1, 2 and 15 hold a CalendarEvent, 3 a
                    // FeedComment, 4 a Notice, 5 a Poll and 10 a GroupMember. A mismatched
                    // payload throws a ClassCastException, which the catch below logs.
                    switch (notification.type) {
                        // Feed-type notifications open the feed detail screen by the payload's
                        // feedType and feedId.
                        case Notification.TYPE_FEED_POST:
                        case Notification.TYPE_CHANNEL_FEED_POST:
                        case Notification.TYPE_FEED_SHARE: {
                            CalendarEvent calendarEvent = (CalendarEvent) notification.content;
                            if (calendarEvent != null) {
                                FeedDetailActivity.startFeed(activity, calendarEvent.feedType, calendarEvent.feedId);
                            }
                            break;
                        }

                        // The feed type is taken from the store by feedId rather than from the
                        // comment payload.
                        case Notification.TYPE_FEED_COMMENT_POST: {
                            FeedComment comment = (FeedComment) notification.content;
                            if (comment != null) {
                                int feedPosition = notificationStore.getFeedType(comment.feedId);
                                FeedDetailActivity.startWithComment(activity, feedPosition, comment.feedId, comment.commentId);
                            }
                            break;
                        }

                        // Without a non-empty noticeId there is nothing to open, so the tap only
                        // marks the row read.
                        case Notification.TYPE_NOTICE_POST: {
                            Notice notice = (Notice) notification.content;
                            if (notice != null && !TextUtils.isEmpty(notice.noticeId)) {
                                NoticeDetailActivity.launchById(activity, notice.noticeId);
                            }
                            break;
                        }

                        case Notification.TYPE_POLL_POST: {
                            Poll poll = (Poll) notification.content;
                            if (poll != null && !TextUtils.isEmpty(poll.pollId)) {
                                PollDetailActivity.launchById(activity, poll.pollId);
                            }
                            break;
                        }

                        // These types open nothing on tap. A group invite still in request state
                        // never reaches this point because isExpandableItem catches it first.
                        case Notification.TYPE_GROUP_INVITE:
                        case Notification.TYPE_GROUP_JOIN_ACCEPT:
                        case Notification.TYPE_GROUP_MEMBER_REFUSE:
                        case Notification.TYPE_GROUP_JOIN_REQ:
                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemClick - [TYPE_GROUP_CLOSED] show nothing");
                            }
                            break;

                        // Opens the dropped member's profile. The bitmap comes from the cache for
                        // that user id and the row's photo view, and the profile is only shown
                        // when a bitmap is available.
                        case Notification.TYPE_GROUP_MEMBER_DROP: {
                            GroupMember contactInvite = (GroupMember) notification.content;
                            if (contactInvite != null) {
                                ContactInfo contactInfo = notificationStore.getUser(contactInvite.userId);
                                Bitmap bitmap = thumbnailCache.getDrawableBitmap(contactInvite.userId,
                                        viewHolder.photoImage);
                                if (bitmap != null) {
                                    ProfileViewer profileViewer = ProfileViewer.getInstance();
                                    profileViewer.attach(activity);
                                    profileViewer.showProfile(glideManager,
                                            viewHolder.photoImage,
                                            bitmap,
                                            contactInfo);
                                }
                            }
                            break;
                        }

                        case Notification.TYPE_GROUP_CLOSE:
                            if (Logger.enabled) {
                                Logger.debug(TAG, "onItemClick - [TYPE_GROUP_CLOSED] show nothing");
                            }
                            break;

                        // Any other type opens the sender's profile, again only when both the
                        // contact and a bitmap are found.
                        default: {
                            // Open profile
                            ContactInfo contactInfo = notificationStore.getUser(notification.senderId);
                            if (contactInfo != null) {
                                Bitmap bitmap = thumbnailCache.getDrawableBitmap(notification.senderId,
                                        viewHolder.photoImage);
                                if (bitmap != null) {
                                    ProfileViewer profileViewer = ProfileViewer.getInstance();
                                    profileViewer.attach(activity);
                                    profileViewer.showProfile(glideManager,
                                            viewHolder.photoImage,
                                            bitmap,
                                            contactInfo);
                                }
                            }
                        }
                        break;
                    }
                }

            } catch (Exception e) {
                // Catches cast errors from a payload that does not match its type, along with any
                // navigation failure, so a bad row cannot crash the list.
                Logger.error(TAG, "onItemClick - Exception=" + e.getMessage(), e);
            }
        }
    };

    /**
     * A long press offers a single Delete option for the pressed row.
     */
    private ParallaxRecyclerAdapter.OnItemLongClickListener itemLongClickListener = new ParallaxRecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(RecyclerView.ViewHolder view) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) view;
            final Notification notification = viewHolder.notification;
            if (notification == null) {
                Logger.warn(TAG, "onItemLongClick - Notification item is NULL");
                return;
            }

            OptionPicker optionPicker = new OptionPicker(
                    activity);
            OptionPicker.OptionItem option = new OptionPicker.OptionItem(
                    R.string.action_delete);
            optionPicker.addItem(option);

            optionPicker.setOnSelectListener(new OptionPicker.OptionSelectListener() {
                @Override
                public void onSelected(OptionPicker optionPicker,
                        OptionPicker.OptionItem optionItem) {
                    try {
                        // Only rows saved in the store are deleted: first from the store, then
                        // from the adapter, then on the server through deleteNotification.
                        if (notification.isPersisted()) {
                            notification.delete(activity);
                            adapter.removeItem(notification);
                            deleteNotification(notification.contentId);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "PopupMenu.onSelected - Exception=" + e.getMessage(), e);
                    }
                }
            });
            optionPicker.show(view.itemView, 5);
        }
    };

    /**
     * The state callback only calls the default implementation; all work happens in onScrolled.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // While the user is scrolling and auto-collapse is allowed, open rows close at once
            // without animation.
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    && canAutoCollapse) {
                setAllItemsExpanded(false);

            }
        }
    };

    /**
     * Binds rows straight from the notifications list that the adapter was built over.
     */
    private ParallaxRecyclerAdapter.AdapterDelegate listAdapterCallback = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public int getItemCount() {
            return notifications.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            // Each row is inflated from the expandable notification layout with no parent; the
            // holder finds its views once in its constructor.
            return new NotificationViewHolder(inflater.inflate(R.layout.item_list_notification_expandable, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int itemIndex) {
            Resources resources = getResources();
            Notification notification = notifications.get(itemIndex);

            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
            notificationViewHolder.notification = notification;

            // Expandable invitation rows count as read as soon as they are bound. Only the
            // in-memory flag is set; nothing is written to the store.
            if (isExpandableItem(notification)) {
                notification.read = true;
            }
            // Notice rows cache their styled text on the notification itself, so later binds reuse
            // it instead of rebuilding it.
            if (notification.type == Notification.TYPE_NOTICE_POST) {
                Notice notice = (Notice) notification.content;
                Spanned spanned = notification.styledMessage;
                if (spanned == null) {
                    spanned = notification.buildStyledText(resources);
                    notification.styledMessage = spanned;
                }

                notificationViewHolder.notificationText.setText(spanned);

                if (notice != null) {
                    notificationViewHolder.contentText.setVisibility(View.VISIBLE);
                    notificationViewHolder.contentText.setText(notice.title);
                } else {
                    notificationViewHolder.contentText.setVisibility(View.GONE);
                    notificationViewHolder.contentText.setText("");
                }

                // Notice rows always use the fixed notice thumbnail instead of a user photo.
                ImageLoader.loadResource(glideManager, R.drawable.default_notice_thumb, notificationViewHolder.photoImage);
                notificationViewHolder.dateTimeText.setText(StringFormatter.formatRelativeTime(
                                activity,
                        notification.timestamp,
                                startTime));

                notificationViewHolder.itemView.setSelected(notification.read);

            } else {
                // Get user name
                String userName = null;
                // Falls back to the "unknown user" string when the notification carries no
                // nickname.
                if (!TextUtils.isEmpty(notification.nickName)) {
                    userName = notification.nickName;
                } else {
                    // user name default
                    userName = resources.getString(R.string.user_unknown);
                }

                // With real names switched on, the stored contact's formatted real name replaces
                // the nickname, except on channel-feed and group-close rows, which keep the
                // nickname.
                if (AppConfig.AppFeatures.isShowRealName()) {
                    if (notification.type != Notification.TYPE_CHANNEL_FEED_POST
                            && notification.type != Notification.TYPE_GROUP_CLOSE) {
                        ContactInfo contactInfo = notificationStore.getUser(notification.senderId);
                        if (contactInfo != null) {
                            userName = StringFormatter.formatName(contactInfo.realName, contactInfo.userName);
                        }
                    }
                }

                // Update notification text
                Spanned spanned = notificationViewHolder.getNotificationText(getResources(), userName);
                // Fallback order: styled text, then the notification's plain text, then the user
                // name alone.
                if (spanned != null) {
                    notificationViewHolder.notificationText.setText(spanned);

                } else {
                    String notificationText = notification.getText(getResources());
                    if (notificationText != null) {
                        notificationViewHolder.notificationText.setText(notificationText);
                    } else {
                        notificationViewHolder.notificationText.setText(userName);
                    }
                }

                // Update user thumbnail & date
                ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(notification.subject), notificationViewHolder.photoImage);
                // The relative time is measured against the fragment's startTime, not the current
                // clock.
                notificationViewHolder.dateTimeText.setText(StringFormatter.formatRelativeTime(
                        activity,
                        notification.timestamp,
                        startTime));
                notificationViewHolder.itemView.setSelected(notification.read);

                // Update content summary
                switch(notification.type) {
                    case Notification.TYPE_FEED_COMMENT_POST: {
                        FeedComment comment = (FeedComment) notification.content;
                        notificationViewHolder.contentText.setVisibility(View.VISIBLE);
                        if (comment != null) {
                            String summary = comment.comment;
                            // An empty comment, or one with an attachment, shows the photo-summary
                            // string instead of its text.
                            if (TextUtils.isEmpty(summary) || comment.hasAttachment()) {
                                summary = resources.getString(R.string.feed_deatil_summary_photo);

                            }
                            notificationViewHolder.contentText.setText(summary);

                        } else {
                            notificationViewHolder.contentText.setText("");
                        }
                        break;
                    }

                    case Notification.TYPE_FEED_POST:
                    case Notification.TYPE_CHANNEL_FEED_POST:
                        {
                        CalendarEvent calendarEvent = (CalendarEvent) notification.content;
                        notificationViewHolder.contentText.setVisibility(View.VISIBLE);
                        if (calendarEvent != null) {
                            // Feed type 1 prefers its title and falls back to sumupText when the
                            // title is empty; other feed types always show sumupText.
                            if (calendarEvent.feedType == 1) {
                                if (!TextUtils.isEmpty(calendarEvent.title)) {
                                    notificationViewHolder.contentText.setText(calendarEvent.title);

                                } else {
                                    notificationViewHolder.contentText.setText(calendarEvent.sumupText);
                                }

                            } else {
                                notificationViewHolder.contentText.setText(calendarEvent.sumupText);
                            }

                        } else {
                            notificationViewHolder.contentText.setText("");
                        }
                        break;
                    }

                    case Notification.TYPE_POLL_POST: {
                        Poll poll = (Poll) notification.content;
                        notificationViewHolder.contentText.setVisibility(View.VISIBLE);
                        if (poll != null) {
                            notificationViewHolder.contentText.setText(poll.title);

                        } else {
                            notificationViewHolder.contentText.setText("");
                        }
                        break;
                    }

                    default: {
                        notificationViewHolder.contentText.setVisibility(View.GONE);
                        break;
                    }
                }
            }

            // Row views are recycled, so an opened area left over from another row is closed
            // without animation, and expansion is enabled only when this row is an expandable
            // invitation.
            ItemExpandableLayout itemExpandableLayout = (ItemExpandableLayout) notificationViewHolder.itemView.findViewWithTag(ItemExpandableLayout.class.getName());
            if (itemExpandableLayout.isOpened()) {
                itemExpandableLayout.closeImmediately();
            }
            itemExpandableLayout.setEnableExpandable(isExpandableItem(notification));

            // Add sender name
            notificationViewHolder.senderNameText.setVisibility(View.GONE);
            // The sender line is reset to GONE for every row and shown only when the app's package
            // name matches this value and the row is in request state.
            if (activity.getPackageName().equals("com.lorsatix.mthink.bu")
                    && notification.state == 1) {
                String senderName = !TextUtils.isEmpty(notification.nickName) ? notification.nickName
                        : resources.getString(R.string.user_unknown);

                if (AppConfig.AppFeatures.isShowRealName()) {
                    if (notification.type != Notification.TYPE_CHANNEL_FEED_POST
                            && notification.type != Notification.TYPE_GROUP_CLOSE) {
                        ContactInfo contactInfo = notificationStore.getUser(notification.senderId);
                        if (contactInfo != null) {
                            senderName = StringFormatter.formatName(contactInfo.realName, contactInfo.userName);
                        }
                    }
                }

                notificationViewHolder.senderNameText.setVisibility(View.VISIBLE);
                notificationViewHolder.senderNameText.setText(senderName);
            }

            // State 1 shows the request label and wires accept and reject to this row. States 2
            // and 3 show the result. Every other state hides the label. Listeners are cleared in
            // all other states so a recycled button cannot act on an earlier row.
            if (notification.state == 1) {
                notificationViewHolder.stateText.setVisibility(View.VISIBLE);
                notificationViewHolder.stateText.setText(R.string.state_request);

                // item state
                notificationViewHolder.acceptButton.setTag(notification);
                notificationViewHolder.rejectButton.setTag(notification);
                notificationViewHolder.acceptButton.setOnClickListener(actionClickListener);
                notificationViewHolder.rejectButton.setOnClickListener(actionClickListener);

            } else if (notification.state == 2) {
                notificationViewHolder.stateText.setVisibility(View.VISIBLE);
                notificationViewHolder.stateText.setText(R.string.action_accept);

                notificationViewHolder.acceptButton.setOnClickListener(null);
                notificationViewHolder.rejectButton.setOnClickListener(null);

            } else if (notification.state == 3) {
                notificationViewHolder.stateText.setVisibility(View.VISIBLE);
                notificationViewHolder.stateText.setText(R.string.action_reject);

                notificationViewHolder.acceptButton.setOnClickListener(null);
                notificationViewHolder.rejectButton.setOnClickListener(null);

            } else {
                notificationViewHolder.stateText.setVisibility(View.INVISIBLE);

                notificationViewHolder.acceptButton.setOnClickListener(null);
                notificationViewHolder.rejectButton.setOnClickListener(null);
            }

        }

    };

    /**
     * Shared by accept and reject, so only one group request can run at a time; a second press
     * while one runs is ignored.
     */
    private HttpTasks.HttpTask requestTask = null;

    /**
     * Handles the title back button and the accept and reject buttons, telling them apart by view
     * id.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            if (viewId == R.id.title_left_button) {
                if (listener != null) {
                    listener.onBackClicked(NotificationFragment.this);
                }

            } else if (viewId == R.id.btn_accept) {
                if (HttpTaskUtil.isRunning(requestTask)) {
                    if (Logger.enabled) {
                        Logger.warn(TAG, "onClick - [R.id.btn_accept] running Http request");
                    }
                    return;
                }

                final Notification notification = (Notification) view.getTag();
                if (notification == null) {
                    return;
                }

                // The payload is read as a GroupMember; its groupId names the group to accept.
                GroupMember contactInvite = (GroupMember) notification.content;
                String key = null;
                String token = null;
                // The group key comes from the invitation's payload and the token from the current
                // session; both are sent with the row's contentId.
                key = contactInvite.groupId;
                token = AppConfig.UserSession.getSessionToken();


                // create loading dialog
                final LoadingDialog loadingDialog = LoadingDialogs.create(activity);
                loadingDialog.show();

                // Request id 1. The loading dialog is dismissed in both onSuccess and onFailure.
                requestTask = UrlBuilder.requestGroupAccept(activity,
                        1,
                        token,
                        key, notification.contentId,
                        new RequestCallback() {
                            @Override
                            public BaseResponse parseResponse(int i, String s, String s1) {
                                // On success the returned batch updates the local group state,
                                // members and chat log, and is handed to ChannelManager; group
                                // info is pushed only when the batch reports a change. On failure
                                // ChannelManager's pending batch is cleared.
                                ResponseGroupActionAccept groupActionAccept = BaseResponse.parseAs(ResponseGroupActionAccept.class, s1);
                                if (!groupActionAccept.isFailed()) {
                                    // Apply batch (Group Status, Member, Chat log)
                                    groupActionAccept.applyBatch(activity);

                                    // Apply event data
                                    pushRegistry.applyBatch(groupActionAccept.getBatch());
                                    if (groupActionAccept.getBatch().changed) {
                                        pushRegistry.updateGroupInfo(groupActionAccept.getGroupInfo());
                                    }
                                } else {
                                    // Cancel join batch
                                    pushRegistry.clearBatch();
                                }
                                return groupActionAccept;
                            }

                            @Override
                            public void onSuccess(int i, String s, BaseResponse baseResponse) {
                                if (!baseResponse.isFailed()) {
                                    // State 2 is saved, and the visible holder's label is updated
                                    // directly because the list is not re-notified here; the row's
                                    // open button area is then closed.
                                    notification.setState(activity, 2);

                                    NotificationViewHolder viewHolder = findViewHolderById(notification.rowId);
                                    if (viewHolder != null) {
                                        viewHolder.stateText.setText(R.string.action_accept);
                                    }

                                    setAllItemsExpanded(true);
                                }

                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(int i, int statusCode, ErrorResponse error) {
                                loadingDialog.dismiss();
                                try {
                                    DialogHelper.create(
                                            activity,
                                            4278190080L,
                                            error.message,
                                            null
                                            ).show();

                                    // For these two error codes the row is reset to state 0 and
                                    // the list is re-notified. Since isExpandableItem needs state
                                    // 1, the row can no longer expand and its label is hidden on
                                    // rebind.
                                    switch (error.code) {
                                        case 40038:
                                        case 40048:
                                            // Updated view holder
                                            setAllItemsExpanded(false);
                                            notification.setState(activity, 0);
                                            adapter.notifyDataSetChanged();
                                            break;
                                    }

                                } catch (Exception e) {
                                    Logger.error(TAG, "onHttpSendSuccess - [requestGroupAcceptPost] Exception=" + e.getMessage(), e);
                                }

                            }

                            @Override
                            public void onCancel(int i, String s) {

                            }
                        });

            } else if (viewId == R.id.btn_reject) {
                // Same guard as accept: a reject press is ignored while any group request is still
                // running.
                if (HttpTaskUtil.isRunning(requestTask)) {
                    if (Logger.enabled) {
                        Logger.warn(TAG, "onClick - [R.id.btn_accept] running Http request");
                    }
                    return;
                }

                final Notification notification = (Notification) view.getTag();
                if (notification == null) {
                    return;
                }

                GroupMember contactInvite = (GroupMember) notification.content;
                String key = contactInvite.groupId;
                String token = AppConfig.UserSession.getSessionToken();


                // create loading dialog
                final LoadingDialog loadingDialog = LoadingDialogs.create(activity);
                loadingDialog.show();

                // Request id 2; the response is parsed as a plain ResponseStatus, with no batch to
                // apply.
                requestTask = UrlBuilder.requestGroupReject(activity,
                        2, token, key,
                        notification.contentId, new RequestCallback() {

                            @Override
                            public BaseResponse parseResponse(int i, String s, String s1) {
                                return BaseResponse.parseAs(ResponseStatus.class, s1);
                            }

                            @Override
                            public void onSuccess(int i, String s, BaseResponse baseResponse) {
                                // Two checks: the response must parse without failure, and its
                                // status must report success. Each failure shows its own error
                                // dialog.
                                if (!baseResponse.isFailed()) {
                                    ResponseStatus response = (ResponseStatus) baseResponse;
                                    if (response.isSuccess()) {
                                        // State 3 is saved only for stored rows, but the visible
                                        // label changes either way.
                                        if (notification.isPersisted()) {
                                            notification.setState(activity, 3);
                                        }

                                        NotificationViewHolder viewHolder = findViewHolderById(notification.rowId);
                                        if (viewHolder != null) {
                                            viewHolder.stateText.setText(R.string.action_reject);
                                        }

                                        setAllItemsExpanded(true);

                                    } else {
                                        DialogHelper.create(
                                                activity,
                                                4278190080L,
                                                R.string.error_network_result_state_error,
                                                null
                                                ).show();
                                    }

                                } else {
                                    DialogHelper.create(
                                            activity,
                                            4278190080L,
                                            R.string.error_network_invalid_reponse,
                                            null
                                            ).show();
                                }

                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(int i, int statusCode, ErrorResponse error) {
                                loadingDialog.dismiss();
                                try {
                                    DialogHelper.create(
                                            activity,
                                            4278190080L,
                                            error.message,
                                            null
                                            ).show();

                                    // The same two error codes as in accept reset the row to state
                                    // 0.
                                    switch (error.code) {
                                        case 40038:
                                        case 40048:
                                            // Updated view holder
                                            setAllItemsExpanded(false);
                                            notification.setState(activity, 0);
                                            adapter.notifyDataSetChanged();
                                            break;
                                    }

                                } catch (Exception e) {
                                    Logger.error(TAG, "onHttpSendSuccess - [requestGroupRejectPost] Exception=" + e.getMessage(), e);
                                }

                            }

                            @Override
                            public void onCancel(int i, String s) {

                            }
                        });
            }

        }
    };

    /**
     * Passed to each NotificationLoadTask that reloads the list from the store.
     */
    private BackgroundTask.FeedListener feedListener = new BackgroundTask.FeedListener();

    /**
     * True when unread or request rows are known to sit at the top: set by the store through
     * unreadCallback and when a request push is added on top. messageListener reads it to decide
     * where other pushes go.
     */
    private boolean unreadAtTop = false;

    public NotificationFragment() {
        super();
    }

    /**
     * Visibility is changed only when it differs, so repeated calls cause no extra layout passes.
     */
    private void updateEmptyView() {
        if (notifications == null || notifications.size() <= 0) {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    // Collapses every opened item, animated when isExpaned is true
    private void setAllItemsExpanded(boolean isExpaned) {
        // Only rows currently attached to the RecyclerView are visited; off-screen rows are closed
        // when they are next bound.
        for (int index = 0; index < recyclerView.getChildCount(); index++) {
            View itemView = recyclerView.getChildAt(index);

            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) recyclerView.getChildViewHolder(itemView);
            if (notificationViewHolder == null) {
                continue;
            }

            ItemExpandableLayout itemExpandableLayout = (ItemExpandableLayout) itemView.findViewWithTag(ItemExpandableLayout.class.getName());
            if (itemExpandableLayout == null) {
                continue;
            }

            if (itemExpandableLayout.isOpened()) {
                if (isExpaned) {
                    itemExpandableLayout.close();

                } else {
                    itemExpandableLayout.closeImmediately();
                }
            }
        }

        // After a collapse, auto-collapse stays off until a tap on an expandable row turns it on
        // again.
        canAutoCollapse = false;
    }

    // Position after the first run of items in request state
    private int findInsertPosition() {
        boolean isFind = false;
        int result = -1;

        // Examples: an empty list gives 0; a single row gives 1 when it is in request state,
        // otherwise 0; states [1, 1, 0, 1] give 2; [0, 1, 0] give 2; [0, 1] give 2, from the final
        // result + 1; with no request rows the result is −1 + 1 = 0.
        int count = notifications.size();
        if (count == 1) {
            if (notifications.get(0).state == 1) {
                return count;
            }

        } else {
            for (int index = 0; index < count; index++) {
                isFind = false;
                Notification notification = notifications.get(index);

                if (notification.state == 1) {
                    isFind = true;
                    result = index;
                }
                if (result != -1 && !isFind) {
                    if (result+1 < count) {
                        return result+1;

                    } else {
                        return result;
                    }
                }
            }
        }

        return result+1;
    }

    /**
     * Linear search by rowId; the first match wins, and null means the row is not in the list.
     */
    private Notification findNotificationById(long notificationId) {
        for (Notification notification : notifications) {
            if (notification.rowId == notificationId) {
                return notification;
            }
        }

        return null;
    }

    /**
     * Searches only attached rows, so a row that is off screen returns null even if it is in the
     * list.
     */
    private NotificationViewHolder findViewHolderById(long notificationId) {
        for (int index = 0; index < recyclerView.getChildCount(); index++) {
            View itemView = recyclerView.getChildAt(index);

            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) recyclerView.getChildViewHolder(itemView);
            if (notificationViewHolder == null) {
                continue;
            }

            Notification notification = notificationViewHolder.notification;
            if (notification == null) {
                continue;
            }

            if (notificationId == notification.rowId) {
                return notificationViewHolder;
            }

        }

        return null;
    }

    /**
     * Only a group invitation still in request state (1) can expand to show its accept and reject
     * buttons.
     */
    private boolean isExpandableItem(Notification notification) {
        if (notification.type == Notification.TYPE_GROUP_INVITE
                && notification.state == 1) {
            return true;
        }

        return false;
    }
    /**
     * The title flag is set to false and no title text is given, so onCreate reads a null title
     * and the title bar is hidden.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();

        Bundle args = new Bundle();
        args.putBoolean("tttalk_fragment_title_has", false);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Used as the start time when no server time has been saved yet: the login time, or the
     * current time when that is 0.
     */
    private long getLastSeenTime() {
        SettingsStore2 settingStore = SettingsStore2.getInstance(activity);
        long loginTime = settingStore.getLoginTime();

        if (loginTime == 0) {
            loginTime = System.currentTimeMillis();
        }

        return loginTime;
    }

    /**
     * Caches the row's views and the notification bound to it, so click handlers and
     * findViewHolderById can map a row back to its data.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {

        public Notification notification = null;
        public CircleImageView photoImage = null;
        public TextView notificationText = null;
        public TextView contentText = null;
        public TextView dateTimeText = null;
        public TextView stateText = null;
        public TextView senderNameText = null;
        public Button acceptButton = null;
        public Button rejectButton = null;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            photoImage = (CircleImageView) ViewFinder.find(itemView, R.id.user_photo_image);
            notificationText = (TextView) ViewFinder.find(itemView, R.id.notification_text);
            contentText = (TextView) ViewFinder.find(itemView, R.id.content_text);
            dateTimeText = (TextView) ViewFinder.find(itemView, R.id.datetime_text);
            stateText = (TextView) ViewFinder.find(itemView, R.id.state_text);
            acceptButton = (Button) ViewFinder.find(itemView, R.id.btn_accept);
            rejectButton = (Button) ViewFinder.find(itemView, R.id.btn_reject);
            senderNameText = (TextView) ViewFinder.find(itemView, R.id.content_sender_name);
        }

        /**
         * Returns the cached or freshly built styled text, storing a new build on the
         * notification. Failing that, it returns the plain text with the first userName.length()
         * characters in bold; for example, a 4-character name bolds characters 0 to 4. Any
         * exception is logged and null is returned, so onBindViewHolder falls back to plain text.
         */
        public Spanned getNotificationText(Resources resources, String userName) {
            Spanned spanned = (notification != null ? notification.styledMessage : null);
            try {
                if (spanned == null && notification != null) {
                    spanned = notification.buildStyledText(resources);
                    if (spanned != null && notification != null) {
                        notification.styledMessage = spanned;
                    }
                }

                if (spanned != null) {
                    return spanned;

                } else {
                    String rawString = notification.getText(resources);
                    if (!TextUtils.isEmpty(rawString)) {
                        spanned = new SpannableStringBuilder(rawString);

                        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                        ((SpannableStringBuilder) spanned).setSpan(
                                styleSpan,
                                0,
                                userName.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );

                        return spanned;
                    }
                }

            } catch (Exception e) {
                Logger.error(TAG, "getNotificationText - Exception=" + e.getMessage(), e);
            }

            return null;
        }
    }

    /**
     * Reloads the list from the store in the background; an empty result leaves the list empty and
     * the empty view shown.
     */
    private class NotificationLoadTask extends
            BackgroundTask<Void, Void, ArrayList<Notification>> {

        public NotificationLoadTask(BackgroundTask.FeedListener feedListernen) {
            super(feedListernen);
        }

        @Override
        protected ArrayList<Notification> doInBackground(Void... params) {
            // Reading the store here keeps the query off the main thread; onPostExecute then
            // updates the list on the main thread.
            return notificationStore.getNotifications(unreadCallback);
        }

        @Override
        protected void onPostExecute(ArrayList<Notification> result) {
            notifications.clear();
            if (!result.isEmpty()) {
                notifications.addAll(result);
            }

            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads stored rows when the view is created, then starts the server push check (id 0).
     */
    private class NotificationRefreshTask extends AsyncTask<Void, Void, ArrayList<Notification>> {

        @Override
        protected ArrayList<Notification> doInBackground(Void... params) {
            return notificationStore.getNotifications(unreadCallback);
        }

        public void startLoad() {
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Notification> result) {
            // Unlike NotificationLoadTask, an empty result keeps whatever the list already holds.
            if (!result.isEmpty()) {
                notifications.clear();
                notifications.addAll(result);
            }

            adapter.notifyDataSetChanged();

            // Refresh notification data
            updateEmptyView();
            // The push check runs only after the stored rows are shown, so its onSuccess reload
            // builds on a populated store.
            UrlBuilder.requestNotificationCheck(activity, 0, httpCallback);
        }
    }

    /**
     * Asks the server to remove a notification by its numeric id. For example, an empty id or "0"
     * sends nothing, while "12" is sent; a non-numeric id makes Integer.parseInt throw, which the
     * long-press handler's catch logs.
     */
    private void deleteNotification(String harfId) {
        if (TextUtils.isEmpty(harfId) || Integer.parseInt(harfId) < 1) {
            Logger.debug(TAG, "requestRemoveNotiCenter - Empty & (PushId < 1)");

        } else {
            UrlBuilder.requestRemoveNotiCenter(
                    activity,
                    0,
                    harfId,
                    new RequestCallback() {
                        @Override
                        public BaseResponse parseResponse(int i, String s, String s1) {
                            return BaseResponse.parseAs(ResponseStatus.class, s1);
                        }

                        @Override
                        public void onSuccess(int i, String s, BaseResponse baseResponse) {
                            // Update indicator
                            updateEmptyView();
                        }

                        @Override
                        public void onFailure(int i, int i1, ErrorResponse errorResponse) {

                        }

                        @Override
                        public void onCancel(int i, String s) {

                        }
                    }
                    );
        }
    }

    @Override
    public void onErrorCode(int errorCode) {
        // Reloads the list from the store in the background.
        new NotificationLoadTask(feedListener).execute();
    }

    @Override
    public void onNameChanged(BackgroundTask.FeedListener feedListener, String key) {
        // Returns early when the fragment is not attached, because the adapter and resources may
        // not be usable.
        if (!isAdded()) {
            return;
        }

        Iterator<Notification> itr = notifications.iterator();
        while (itr.hasNext()) {
            Notification notification = itr.next();
            // Only the first unread notice whose idKey equals the key is marked read; the host is
            // told one row changed and the scan stops.
            if (notification.read ||
                    notification.type != Notification.TYPE_NOTICE_POST ||
                    !key.equals(notification.idKey)) {
                continue;
            }

            notification.read = true;
            adapter.notifyDataSetChanged();

            // Update indicator
            if (listener != null) {
                listener.onUnreadCountChanged(this, 1);
            }

            return;
        }

    }

    @Override
    public void onItemsLoaded(BackgroundTask.FeedListener feedListener, ContactInfo[] members) {
        // Returns early when the fragment is not attached.
        if (!isAdded()) {
            return;
        }
        Notification notification = null;
        Iterator<Notification> itr = notifications.iterator();
        while (itr.hasNext()) {
            notification = itr.next();
            for (ContactInfo member : members) {
                // Notice and group-close rows are not tied to a sender, so their inner loop stops
                // at once.
                if (notification.type == Notification.TYPE_NOTICE_POST ||
                        notification.type == Notification.TYPE_GROUP_CLOSE) {
                    break;
                }
                if (member.userId == null ||
                        !member.userId.equals(notification.senderId)) {
                    continue;
                }

                // Copies the member's thumbnail URL and real name into the row; if several members
                // match, the last one wins.
                notification.subject = member.thumbUrl;
                notification.nickName = member.realName;
            }
        }

        // Clear caches (Photo image)
        for (ContactInfo member : members) {
            // Cached bitmaps for these members are dropped so the next profile open reads the new
            // photo.
            thumbnailCache.remove(member.userId);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemoved(BackgroundTask.FeedListener feedListener, String channelId) {
        // Returns early when the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // Update unread items
        boolean isChanged = false;
        int numUnreads = 0;
        // position is 1-based and compared with the session's visible count. For example, with a
        // visible count of 5, a matching unread feed row at position 3 is marked read and counted,
        // while one at position 7 is marked read but not counted.
        int lastVisible = userSession.getVisibleCount();
        int position = 0;
        for (Notification notification : notifications) {
            position++;
            if (notification.read || !channelId.equals(notification.idKey)) {
                continue;
            }

            // Only feed, channel-feed and feed-comment rows for this channel are marked read;
            // other types stay unread.
            switch (notification.type) {
                case Notification.TYPE_FEED_POST:
                case Notification.TYPE_CHANNEL_FEED_POST:
                case Notification.TYPE_FEED_COMMENT_POST:
                    notification.read = true;
                    isChanged = true;

                    if (lastVisible >= position) {
                        numUnreads++;
                    }
                    break;
            }
        }

        if (isChanged) {
            adapter.notifyDataSetChanged();
        }

        // The host is always told, even when the count is 0.
        if (listener != null) {
            listener.onUnreadCountChanged(this, numUnreads);
        }

    }

    public void loadNotifications() {
        Logger.debug(TAG, "loadNotificaion!!!");
        // Returns early while an earlier list request from this method is still running.
        if (HttpTaskUtil.isRunning(loadTask)) {
            Logger.debug(TAG, "loadNotificaion - load Notification Task is running !!!");
            return;
        }

        // activity is set only in onCreate, so a call that arrives before it returns here.
        if (activity == null) {
            Logger.debug(TAG, "loadNotificaion - mContext is null !!!");
            return;
        }

        SettingsStore2 settingsStore = SettingsStore2.getInstance(activity);
        long startTime = settingsStore.getNotiLastTime();

        if (startTime == 0) {
            startTime = getLastSeenTime();
        }

        // The request starts at the saved server time, or at the login time when none is saved
        // yet.
        loadTask = UrlBuilder.requestNotifications(activity, 3, startTime, httpCallback);
    }

    @Override
    public boolean isRefreshEnabled() {
        // When a profile is open, the refresh gesture closes it instead of refreshing.
        ProfileViewer profileViewer = ProfileViewer.getInstance();
        if (profileViewer.isOpen()) {
            profileViewer.hide();
            return false;
        }
        return true;
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hands this fragment to the host activity once the activity has been created.
        activity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must not be null here, so the fragment should be created through
        // newInstance or with arguments set.
        hasTitle = args.getBoolean("tttalk_fragment_title_has", false);
        title = args.getString("tttalk_fragment_title_text", null);
        startTime = System.currentTimeMillis();

        // The host must be a TTTalkActivity, because the cast fails otherwise; it has to be set
        // before the listeners below can run.
        activity = (TTTalkActivity) getActivity();
        pushManager = PushManager.getInstance(activity);
        pushManager.addListener(messageListener);
        pushManager.addRefreshListener(reloadListener);

        pushRegistry = ChannelManager.getInstance(activity);
        pushRegistry.addListener(this);

        // Glide requests are tied to this fragment's lifecycle.
        glideManager = ImageLoader.withFragment(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_fragment, container, false);
        this.inflater = inflater;
        layoutManager = new LinearLayoutManager(activity);

        // Title layout
        if (hasTitle) {
            // With a title, the back button goes through actionClickListener, which forwards it to
            // the host listener, and the right button is hidden.
            titleLayout = ViewFinder.find(view, R.id.layout_title);
            titleLayout.setVisibility(View.VISIBLE);

            ViewFinder.find(titleLayout, R.id.title_background);
            titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
            leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
            rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);

            rightButton.setVisibility(View.INVISIBLE);
            leftButton.setOnClickListener(actionClickListener);
            leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }

        } else {
            titleLayout = ViewFinder.find(view, R.id.layout_title);
            titleLayout.setVisibility(View.GONE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) ViewFinder.find(view, R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // The spinner travels from one title-bar height above the top to one title-bar height
        // below it; for a 48 px bar, that is −48 to 48.
        int listItemHeight = (int) getResources().getDimension(R.dimen.title_bar_height);  // title height
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
        swipeRefreshLayout.setProgressViewOffset(false, -listItemHeight, listItemHeight);

        recyclerView = (RecyclerView) ViewFinder.find(view, R.id.list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getItemAnimator().setAddDuration(300L);

        emptyView = (TextView) ViewFinder.find(view, R.id.empty_view);

        if (Logger.enabled) {
            Logger.debug(TAG, "onCreateView - create view of NotificationFragment");
        }

        // The adapter uses this same list object, so changes to notifications show up after a
        // notify call; load-more is switched off.
        adapter = new ParallaxRecyclerAdapter<>(recyclerView, notifications);
        adapter.setLoadMoreEnabled(false);
        adapter.setAdapterDelegate(listAdapterCallback);
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        adapter.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);

        // Load Notification list
        new NotificationRefreshTask().startLoad();

        return view;
    }

    /**
     * Releases the profile viewer and the bitmap cache, and undoes every registration made in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ProfileViewer profileViewer = ProfileViewer.getInstance();
        profileViewer.release();

        thumbnailCache.clear();

        pushRegistry.removeListener(this);
        pushManager.removeListener(messageListener);
        pushManager.removeRefreshListener(reloadListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns at once, before the super call, when a list request is already running.
        if (HttpTaskUtil.isRunning(loadTask)) {
            Logger.debug(TAG, "onViewCreated - load Notification Task is running !!!");
            return;
        }

        // Get notification data from server
        loadNotifications();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClosed(BackgroundTask.FeedListener feedListener) {
        // Reloads from the store, using the field feedListener rather than the parameter.
        new NotificationLoadTask(this.feedListener).execute();
    }

    @Override
    public void onMemberLeft(BackgroundTask.FeedListener feedListener, String channelId) {
        // Returns early when the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // Mark poll as read
        pendingReadKey = channelId;
        // pendingReadKey is set even when no row below matches, so a poll with this idKey that
        // comes later from the server is still marked read.
        Iterator<Notification> itr = notifications.iterator();
        while (itr.hasNext()) {
            Notification notification = itr.next();
            // Only the first unread poll row with this idKey is marked read; the host is told one
            // row changed and the scan stops.
            if (notification.read ||
                    notification.type != Notification.TYPE_POLL_POST ||
                    !channelId.equals(notification.idKey)) {
                continue;
            }

            notification.read = true;
            adapter.notifyDataSetChanged();

            // Update indicator
            if (listener != null) {
                listener.onUnreadCountChanged(this, 1);
            }

            return;
        }
    }

    @Override
    public int getInvalidId() {
        return 5;
    }
}
