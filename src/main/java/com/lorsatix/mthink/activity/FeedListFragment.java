/*
 * Shows stored feeds chosen by a numeric filter, a channel or a hashtag, and brings the store up
 * to date from the server. onCreateView builds the list over feedItems, then calls loadFeeds to
 * read rows from TTTalkContent.ContentStore and syncFeeds to fetch changes. The static
 * syncFeeds/saveFeeds pair parses the server JSON into feeds and comments, saves them, deletes
 * removed ones, then calls ChannelManager.notifyFeedsChanged. Store and send events (onConnected,
 * onSending, onSent, onFailed) reload the rows through showChanges. Row and title events go to
 * groupDetailListener; when a FeedListListener is set, tabEvents forwards them to it.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import api.HttpTasks;
import api.RequestCallback;
import api.UrlBuilder;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import app.chat.FeedPostSender;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.FeedResponse;
import app.response.ResponseDefault;
import config.AppConfig;
import logging.Logger;
import settings.UserSettings;
import util.StringFormatter;

/**
 * The feed timeline (page type 0): the stored feeds of one filter (0 all, 1 sent, 2 unread,
 * 3 bookmarked, 5 a channel's) or of one hashtag, brought up to date from the server on pull to
 * refresh, with more rows loaded at the end of the list.
 */
public class FeedListFragment extends PageFragment implements FeedPostSender.FeedPostListener {

    /**
     * Tag passed to Logger.error by syncFeeds and saveFeeds.
     */
    private static final String TAG = "FeedListFragment";
    /**
     * The first row limit, and the step added on each load more: 20, then 40, then 60.
     */
    private static final int PAGE_SIZE = 20;

    /** Events of the main screen's feed tab. */
    public interface FeedListListener {
        void onFeedClicked(FeedListFragment fragment, String channelId, TTTalkContent.Feed feed);

        void onFeedsRefreshed(FeedListFragment fragment);

        void onComposeClicked(FeedListFragment fragment, String channelId);

        void onCommentClicked(FeedListFragment fragment, String channelId, TTTalkContent.Feed feed);

        void onHashTagClicked(FeedListFragment fragment, String hashTag);

        void onUserClicked(FeedListFragment fragment, String value);

        void onChannelClicked(FeedListFragment fragment, String value);

        /**
         * tabEvents sends this when a row or the title bar raises onClose.
         */
        void onScrolledToTop(FeedListFragment fragment);

        void onImageClicked(FeedListFragment fragment, String value);

        void onLinkClicked(FeedListFragment fragment, String value);

        void onFileClicked(FeedListFragment fragment, String value);

        void onLikeClicked(FeedListFragment fragment, String value);
    }

    /** Events of a feed list shown in a page stack (hashtag and group screens). */
    public interface GroupDetailListener {
        void onUserClick(FeedListFragment fragment, String uid);

        /**
         * gid is this fragment's groupId, passed unchanged by openFeed.
         */
        void onFeedClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent feed);

        void onGroupClick(FeedListFragment fragment, String gid);

        void onClose(FeedListFragment fragment);

        void onMenuClick(FeedListFragment fragment);

        void onLinkClick(FeedListFragment fragment, String link);

        void onMentionClick(FeedListFragment fragment, String userId);

        void onPhoneClick(FeedListFragment fragment, String phone);

        void onEmailClick(FeedListFragment fragment, String email);

        void onCommentClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent feed);

        void onImageClick(FeedListFragment fragment, String url);

        void onHashTagClick(FeedListFragment fragment, String hashtag);
    }

    /**
     * Receives row, hashtag and title-bar events; setListener(FeedListListener) points it at
     * tabEvents, and openFeed skips the call while it is null.
     */
    GroupDetailListener groupDetailListener = null;
    /**
     * Decides in onCreateView whether the compose button shows, so it has to be set before the
     * view is built to take effect.
     */
    private FeedListListener listener = null;
    String groupId = null;
    Activity activity;
    String userId;
    HttpTasks.HttpTask pendingRequest = null;
    ChannelManager localStore;
    final FeedRemover feedRemover = new FeedRemover();
    /**
     * Shared sender whose post events reach this fragment; registration in onCreate is undone in
     * onDestroy.
     */
    final FeedPostSender requestQueue = FeedPostSender.getInstance();
    TTTalkContent.ContentStore contentStore;
    View anchorView;
    LayoutInflater inflater;
    /**
     * The very list the adapter shows; loadFeeds clears and refills it in place, so the adapter
     * keeps the same list object.
     */
    final ArrayList<TTTalkContent.Feed> feedItems = new ArrayList<>();
    /**
     * Row click listener built in onCreateView; it finds the row's FeedViewHolder through the view
     * tag that the holder sets on itself.
     */
    View.OnClickListener bindingHelper;
    RequestManager requestManager;
    boolean showRelativeDate = true;
    UserSettings lineConfig;
    /**
     * Points at the same store as contentStore; bindLikes uses a store like this to look up the
     * first liker's name.
     */
    TTTalkContent.ContentStore likeNameLookup;

    /**
     * Read by loadFeeds only while hashTag is null; the value 5 also needs a channel, else the
     * list falls back to all feeds.
     */
    private int feedType = 0;
    private TTTalkContent.Channel channel = null;
    private String hashTag = null;
    /**
     * Set true by setFeedType and setChannel, and back to false when onCreateView builds a fresh
     * view.
     */
    private boolean replaced = false;
    /**
     * Row limit passed to the store; load more raises it by PAGE_SIZE, and a filter change resets
     * it to one page.
     */
    private int count = PAGE_SIZE;
    private SwipeRefreshLayout refreshLayout;
    private ParallaxRecyclerAdapter<TTTalkContent.Feed> adapter;

    /**
     * hashTag stays null, so the rows follow feedType.
     */
    public static FeedListFragment newInstance() {
        return new FeedListFragment();
    }

    /** A list of the feeds that carry the hashtag. */
    public static FeedListFragment newInstance(String hashTag) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back into hashTag.
        args.putString("tttalk_fragment_hashtag", hashTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also routes every row event through tabEvents to this listener; a later
     * setListener(GroupDetailListener) replaces that routing.
     */
    public void setListener(FeedListListener listener) {
        this.listener = listener;
        this.groupDetailListener = tabEvents;
    }

    /**
     * Leaves the FeedListListener as it was, so on its own the compose button stays hidden.
     */
    public void setListener(GroupDetailListener listener) {
        this.groupDetailListener = listener;
    }

    public String getHashTag() {
        return hashTag;
    }

    public int getFeedType() {
        return feedType;
    }

    /** Shows another filter; the pager rebuilds the page once it sees isReplaced. */
    public void setFeedType(int feedType) {
        this.feedType = feedType;
        this.channel = null;
        this.replaced = true;
        this.count = PAGE_SIZE;
    }

    /**
     * With a null channel, loadFeeds treats type 5 like the all-feeds case.
     */
    public void setChannel(TTTalkContent.Channel channel) {
        this.channel = channel;
        this.feedType = 5;
        this.replaced = true;
        this.count = PAGE_SIZE;
    }

    public String getChannelId() {
        return channel != null ? channel.channelId : null;
    }

    public String getChannelTitle() {
        return channel != null ? channel.channelName : null;
    }

    public boolean isReplaced() {
        return replaced;
    }

    /**
     * Empties only the shown rows; the store is untouched, and the next loadFeeds refills them.
     */
    public void clearFeeds() {
        feedItems.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while no GroupDetailListener is set.
     */
    public void openFeed(TTTalkContent.CalendarEvent feed) {
        if (groupDetailListener != null) {
            groupDetailListener.onFeedClick(this, groupId, feed);
        }
    }

    /** Each "#tag" of a row's text is a link to the feeds with that tag; a tap beside them still opens the row. */
    void linkHashTags(TextView contentText) {
        // The copy takes the spans that are set below; the text view gets it back at the end.
        SpannableString text = new SpannableString(contentText.getText());
        Matcher tag = StringFormatter.HASH_TAG.matcher(text);
        while (tag.find()) {
            // Group 2 is the tag as links carry it; the span starts one character earlier so that
            // the mark before the name is part of the link.
            final String hashTag = tag.group(2);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The tag goes out as captured; loadFeeds puts a '#' back in front when it is
                    // missing.
                    groupDetailListener.onHashTagClick(FeedListFragment.this, hashTag);
                }
            }, tag.start(2) - 1, tag.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentText.setText(text);
        // Taps on spans are handled by hand in hashTagTouch and not by a movement method.
        contentText.setOnTouchListener(hashTagTouch);
    }

    /**
     * Maps the touch y, less the top padding, to a text line, and the x, less the left padding, to
     * a character offset on it; for example y 50 with top padding 10 looks up the line at 40. It
     * then looks for ClickableSpans covering that offset. It returns true only over a span, so
     * taps elsewhere fall through to the row click. Down events over a span are also consumed so
     * the gesture stays with the text, but the span fires only on ACTION_UP.
     */
    private final View.OnTouchListener hashTagTouch = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            TextView text = (TextView) view;
            Layout layout = text.getLayout();
            int line = layout.getLineForVertical((int) event.getY() - text.getTotalPaddingTop());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - text.getTotalPaddingLeft());
            ClickableSpan[] links = ((Spanned) text.getText()).getSpans(offset, offset, ClickableSpan.class);
            if (links.length > 0 && event.getAction() == MotionEvent.ACTION_UP)
                links[0].onClick(view);
            return links.length > 0;
        }
    };

    @Override
    public int getInvalidId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hashTag = getArguments().getString("tttalk_fragment_hashtag");
        }
        activity = getActivity();
        userId = AppConfig.UserSession.getUserId();
        contentStore = TTTalkContent.ContentStore.getInstance();
        likeNameLookup = contentStore;
        lineConfig = UserSettings.getInstance(activity);
        localStore = ChannelManager.getInstance(activity);
        // Registers for the store's feed events, which arrive in onConnected.
        localStore.addListener(this);
        requestQueue.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // A newly built view shows the current filter, so the pager no longer needs to rebuild it.
        this.replaced = false;
        View view = inflater.inflate(R.layout.feed_list_fragment, container, false);
        anchorView = view;
        // Image requests are tied to this fragment through ImageLoader.
        requestManager = ImageLoader.withFragment(this);
        bindingHelper = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeed(((FeedViewHolder) v.getTag()).feed);
            }
        };
        View titleLayout = ViewFinder.find(view, R.id.layout_title);
        // Only hashtag lists show the title bar; its left button sends onClose, which tabEvents
        // turns into onScrolledToTop.
        if (hashTag != null) {
            ((TextView) ViewFinder.find(titleLayout, R.id.title_title_text)).setText(hashTag);
            ViewFinder.find(titleLayout, R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupDetailListener.onClose(FeedListFragment.this);
                }
            });
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        View composeButton = ViewFinder.find(view, R.id.btn_compose);
        composeButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChannelId is null unless the list shows a channel.
                listener.onComposeClicked(FeedListFragment.this, getChannelId());
            }
        });
        refreshLayout = (SwipeRefreshLayout) ViewFinder.find(view, R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh runs a server sync; the spinner stops in the callbacks of
                // syncFeeds().
                syncFeeds();
            }
        });
        RecyclerView recyclerView = (RecyclerView) ViewFinder.find(view, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter wraps feedItems itself, which is why loadFeeds refills that list and does
        // not replace it.
        adapter = new ParallaxRecyclerAdapter<>(recyclerView, feedItems);
        adapter.setHeaderEnabled(false);
        adapter.setAdapterDelegate(new FeedListAdapter(this));
        // Each load more raises the limit by one page and reads the whole list again from the
        // store, not only the new rows; for example count goes from 20 to 40, and up to 40 rows
        // are shown.
        adapter.setLoadMoreView(inflater.inflate(R.layout.load_state, recyclerView, false), new ParallaxRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(RecyclerView recyclerView) {
                count += PAGE_SIZE;
                loadFeeds();
                adapter.finishLoadMore();
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        // The adapter is already set, so loadFeeds can set the load-more state; stored rows show
        // at once, then the server sync runs.
        loadFeeds();
        syncFeeds();
        return view;
    }

    /** Back from a feed: what it changed (read, liked, commented) shows. */
    @Override
    public void onResume() {
        // Reloads from the store each time the page returns to the front.
        super.onResume();
        showChanges();
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate.
        super.onDestroy();
        localStore.removeListener(this);
        requestQueue.removeListener(this);
    }

    /** Shows the stored feeds of the current filter. */
    void loadFeeds() {
        ArrayList<TTTalkContent.Feed> feeds;
        if (hashTag != null) {
            // Links carry the tag without its '#'; the feeds keep it with.
            feeds = contentStore.searchFeedsByHashTag(hashTag.startsWith("#") ? hashTag : "#" + hashTag, count);
        } else if (feedType == 1) {
            feeds = contentStore.getFeedsBySender(userId, count);
        } else if (feedType == 2) {
            feeds = contentStore.getUnreadFeeds(userId);
        } else if (feedType == 3) {
            feeds = contentStore.getBookmarkedFeeds(count);
        } else if (feedType == 5 && channel != null) {
            feeds = contentStore.getChannelFeeds(channel.channelId, count);
        } else {
            feeds = contentStore.getFeedsLimited(userId, count);
        }
        // Refills in place, so the adapter's list stays the same object.
        feedItems.clear();
        feedItems.addAll(feeds);
        if (adapter != null) {
            adapter.setLoadMoreEnabled(feeds.size() >= count);
        }
    }

    /** Syncs the feeds; the list is shown again when the sync tells the feed lists (onConnected). */
    void syncFeeds() {
        syncFeeds(activity, new RequestCallback() {
            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response) {
                refreshLayout.setRefreshing(false);
                if (listener != null) {
                    listener.onFeedsRefreshed(FeedListFragment.this);
                }
            }

            @Override
            public void onFailure(int requestCode, int status, ErrorResponse error) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Asks the server for the feeds changed since the newest stored one and stores them with
     * their comments; deleted feeds are removed. done hears how the request ended.
     */
    static void syncFeeds(final Context activity, final RequestCallback done) {
        // Being static, it reads the user and store itself, so it can run without a fragment
        // instance.
        final String userId = AppConfig.UserSession.getUserId();
        // Stays 0 when no feed is stored.
        long since = 0L;
        // Takes updateDate from the single row that getFeedsLimited returns with a limit of 1.
        for (TTTalkContent.Feed feed : TTTalkContent.ContentStore.getInstance().getFeedsLimited(userId, 1)) {
            since = feed.updateDate;
        }
        UrlBuilder.requestFeedList(activity, 0, userId, since, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                try {
                    saveFeeds(activity, userId, new JSONObject(body));
                } catch (Exception e) {
                    Logger.error(TAG, "syncFeeds - Exception=" + e.getMessage(), e);
                }
                return new ResponseDefault().parse(body);
            }

            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response) {
                // Tells ChannelManager's listeners first, so they can reload before the caller's
                // callback runs.
                ChannelManager.getInstance(activity).notifyFeedsChanged();
                done.onSuccess(requestCode, url, response);
            }

            @Override
            public void onFailure(int requestCode, int status, ErrorResponse error) {
                done.onFailure(requestCode, status, error);
            }
        });
    }

    /** {feeds[]: the feed with its comments, readers and likers; deletedFeedIds[]}. */
    private static void saveFeeds(Context activity, String userId, JSONObject root) throws Exception {
        TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
        ArrayList<TTTalkContent.Feed> feeds = new ArrayList<>();
        ArrayList<TTTalkContent.FeedComment> comments = new ArrayList<>();
        JSONArray list = root.optJSONArray("feeds");
        for (int i = 0; list != null && i < list.length(); i++) {
            try {
                JSONObject json = list.getJSONObject(i);
                TTTalkContent.Feed feed = new TTTalkContent.Feed();
                feed.feedId = json.optString("feedId");
                feed.feedType = json.optInt("feedType");
                feed.senderId = json.optString("regUserId");
                feed.title = json.optString("title");
                feed.message = json.optString("message");
                feed.sumupText = json.optString("sumupText");
                feed.createDate = json.optLong("regDatetime");
                feed.updateDate = json.optLong("updDatetime");
                // Space-separated tags: "#a #b" gives ["#a", "#b"], and an empty string gives an
                // empty array.
                feed.setHashTags(TextUtils.split(json.optString("hashTags"), " "));
                // An empty tag string is stored as null, not as "".
                feed.hashTagText = TextUtils.isEmpty(json.optString("hashTags")) ? null : json.optString("hashTags");
                // share is parsed only when its key is present, else it stays null.
                feed.share = json.has("share") ? TTTalkContent.FeedShare.fromJson(json.getJSONObject("share").toString()) : null;
                JSONArray recipients = json.optJSONArray("recipients");
                // Each recipient keeps its id, type and name.
                for (int r = 0; recipients != null && r < recipients.length(); r++) {
                    TTTalkContent.FeedRecipient recipient = new TTTalkContent.FeedRecipient();
                    recipient.recipientId = recipients.getJSONObject(r).optString("recipientId");
                    recipient.recipientType = recipients.getJSONObject(r).optInt("recipientType");
                    recipient.recipientName = recipients.getJSONObject(r).optString("recipientName");
                    feed.recipients.add(recipient);
                }
                // Event times are set only when an event object is sent.
                JSONObject schedule = json.optJSONObject("event");
                if (schedule != null) {
                    feed.eventStart = schedule.optLong("eventStart");
                    feed.eventEnd = schedule.optLong("eventEnd");
                    feed.eventAllday = schedule.optBoolean("eventAllday");
                }
                // The place is read before the files, so that a type-50 file can find it.
                if (json.has("place")) {
                    feed.setPlace((TTTalkContent.FeedAttachPlace) TTTalkContent.FeedAttachment.fromJson(json.getJSONObject("place")));
                }
                JSONArray files = json.optJSONArray("files");
                for (int f = 0; files != null && f < files.length(); f++) {
                    JSONObject file = files.getJSONObject(f);
                    // Type 50 gives the place its URL, and only when a place exists; type 10 is a
                    // plain file. Any other type, including 50 without a place or a missing type
                    // (0), becomes an image, and type 30 becomes a video.
                    if (file.optInt("contentType") == 50 && feed.getPlace() != null) {
                        feed.getPlace().remoteUrl = file.optString("webUrl");
                    } else if (file.optInt("contentType") == 10) {
                        TTTalkContent.FeedAttachFile attachFile = new TTTalkContent.FeedAttachFile();
                        attachFile.feedId = feed.feedId;
                        attachFile.fileId = file.optString("fileId");
                        attachFile.fileName = file.optString("fileName");
                        attachFile.fileSize = file.optLong("fileSize");
                        attachFile.remoteFileUrl = file.optString("webUrl");
                        feed.addFile(attachFile);
                    } else {
                        TTTalkContent.FeedAttachImage image = file.optInt("contentType") == 30
                                ? new TTTalkContent.FeedAttachVideo() : new TTTalkContent.FeedAttachImage();
                        image.feedId = feed.feedId;
                        image.fileId = file.optString("fileId");
                        image.fileName = file.optString("fileName");
                        image.fileSize = file.optLong("fileSize");
                        image.remotePathUrl = file.optString("webUrl");
                        image.thumbUrl = file.optString("thumbUrl");
                        feed.addImage(image);
                    }
                }
                // Parses the same JSON again for the comments and for the reader and liker ids.
                FeedResponse detail = new FeedResponse().parse(json.toString());
                comments.addAll(detail.getComments());
                feed.comments = detail.getComments().size();
                feed.reads = detail.getReadUserIds().size();
                // Own feeds count as read even if the sender's id is not among the readers; for
                // example, 3 reader ids including the user give reads 3 and read true.
                feed.read = detail.getReadUserIds().contains(userId) || userId.equals(feed.senderId);
                feed.likes = detail.getSymptomUserIds().size();
                // like is true only if the user's id is among the liker ids.
                feed.like = detail.getSymptomUserIds().contains(userId);
                feed.likers = detail.getSymptomUserIds();
                feed.readers = detail.getReadUserIds();
                feeds.add(feed);
            } catch (Exception e) {
                Logger.error(TAG, "saveFeeds - Exception=" + e.getMessage(), e);
            }
        }
        contentStore.saveFeeds(feeds);
        contentStore.saveFeedComments(comments);
        JSONArray deleted = root.optJSONArray("deletedFeedIds");
        // Ids are looked up with type 0, and ids missing from the store are skipped. A non-string
        // id throws out of saveFeeds after the feeds are already saved.
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            TTTalkContent.Feed feed = contentStore.getFeed(0, deleted.getString(i));
            if (feed != null) {
                feed.delete(activity);
            }
        }
    }

    /**
     * Reloads from the store and redraws; the adapter is null until onCreateView runs.
     */
    private void showChanges() {
        loadFeeds();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The feeds changed in the store. */
    @Override
    public void onConnected(BackgroundTask.FeedListener context) {
        showChanges();
    }

    @Override
    public void onSending(UrlBuilder.FeedPost feed) {
        showChanges();
    }

    @Override
    public void onSent(UrlBuilder.FeedPost feed) {
        showChanges();
    }

    /**
     * Matches the post by rowId and changes only progressValue in the shown rows, without reading
     * the store; with no match it still redraws.
     */
    @Override
    public void onProgress(UrlBuilder.FeedPost post, int percent) {
        for (TTTalkContent.Feed feed : feedItems) {
            if (feed.rowId == post.rowId) {
                feed.progressValue = percent;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed(UrlBuilder.FeedPost feed, ErrorResponse error) {
        showChanges();
    }

    /** Takes a discarded feed out of the shown list. */
    class FeedRemover {
        void removeFeed(TTTalkContent.Feed feed) {
            adapter.removeItem(feed);
        }
    }

    /** The main screen's listener, reached through the events that the rows send. */
    private final GroupDetailListener tabEvents = new GroupDetailListener() {
        public void onUserClick(FeedListFragment fragment, String uid) {
            listener.onUserClicked(fragment, uid);
        }

        public void onFeedClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent feed) {
            listener.onFeedClicked(fragment, gid, feed);
        }

        public void onGroupClick(FeedListFragment fragment, String gid) {
            listener.onChannelClicked(fragment, gid);
        }

        // The hashtag title's back button arrives here.
        public void onClose(FeedListFragment fragment) {
            listener.onScrolledToTop(fragment);
        }

        // Menu taps are dropped on the main screen.
        public void onMenuClick(FeedListFragment fragment) {
        }

        public void onLinkClick(FeedListFragment fragment, String link) {
            listener.onLinkClicked(fragment, link);
        }

        public void onMentionClick(FeedListFragment fragment, String userId) {
            listener.onUserClicked(fragment, userId);
        }

        public void onPhoneClick(FeedListFragment fragment, String phone) {
            listener.onLinkClicked(fragment, phone);
        }

        public void onEmailClick(FeedListFragment fragment, String email) {
            listener.onLinkClicked(fragment, email);
        }

        public void onCommentClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent feed) {
            listener.onCommentClicked(fragment, gid, feed);
        }

        public void onImageClick(FeedListFragment fragment, String url) {
            listener.onImageClicked(fragment, url);
        }

        public void onHashTagClick(FeedListFragment fragment, String hashtag) {
            listener.onHashTagClicked(fragment, hashtag);
        }
    };

    /** One row of item_list_feed. */
    static class FeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The feed that bindingHelper opens when this row is tapped.
         */
        TTTalkContent.CalendarEvent feed;
        final View shareInfo;
        final ImageView shareThumb;
        final TextView shareSenderName;
        final TextView shareDate;
        final ImageView feedThumbView;
        final TextView senderName;
        final TextView recipientText;
        final TextView dateText;
        final View noticeIcon;
        final View pinnedIcon;
        final View bookmarkIcon;
        final View unreadBadge;
        final TextView unreadCountText;
        final Button menuButton;
        final TextView subjectText;
        final TextView contentText;
        final View attachmentContainer;
        final ImageView mainImageView;
        final View videoBadge;
        final View secondContainer;
        final ImageView secondImageView;
        final TextView moreCountText;
        final View likeBar;
        final TextView likeSummaryText;
        final View likeRow;
        final Button likeButton;
        final Button shareButton;
        final View shareArea;
        final Button commentButton;
        final ProgressBar sendProgress;
        final Button retryButton;
        final Button dismissButton;

        FeedViewHolder(View view) {
            super(view);
            // Stores the holder on its view so that click listeners can get it back from the view.
            view.setTag(this);
            shareInfo = ViewFinder.find(view, R.id.original_sender_layout);
            shareThumb = (ImageView) ViewFinder.find(view, R.id.original_sender_photo_image);
            shareSenderName = (TextView) ViewFinder.find(view, R.id.original_sender_name_text);
            shareDate = (TextView) ViewFinder.find(view, R.id.original_datetime_text);
            feedThumbView = (ImageView) ViewFinder.find(view, R.id.user_photo_image);
            senderName = (TextView) ViewFinder.find(view, R.id.user_name_text);
            recipientText = (TextView) ViewFinder.find(view, R.id.recipient_text);
            dateText = (TextView) ViewFinder.find(view, R.id.datetime_text);
            noticeIcon = ViewFinder.find(view, R.id.notice_icon);
            pinnedIcon = ViewFinder.find(view, R.id.pinned_icon);
            bookmarkIcon = ViewFinder.find(view, R.id.bookmark_icon);
            unreadBadge = ViewFinder.find(view, R.id.unread_badge);
            unreadCountText = (TextView) ViewFinder.find(view, R.id.unread_count_text);
            menuButton = (Button) ViewFinder.find(view, R.id.btn_menu);
            subjectText = (TextView) ViewFinder.find(view, R.id.title_text);
            contentText = (TextView) ViewFinder.find(view, R.id.content_text);
            attachmentContainer = ViewFinder.find(view, R.id.attachment_container);
            mainImageView = (ImageView) ViewFinder.find(view, R.id.main_image);
            videoBadge = ViewFinder.find(view, R.id.video_badge);
            secondContainer = ViewFinder.find(view, R.id.second_container);
            secondImageView = (ImageView) ViewFinder.find(view, R.id.second_image);
            moreCountText = (TextView) ViewFinder.find(view, R.id.more_count_text);
            likeBar = ViewFinder.find(view, R.id.layout_like_bar);
            likeSummaryText = (TextView) ViewFinder.find(view, R.id.like_summary_text);
            likeRow = ViewFinder.find(view, R.id.layout_like_row);
            likeButton = (Button) ViewFinder.find(view, R.id.btn_like);
            shareButton = (Button) ViewFinder.find(view, R.id.btn_share);
            // The same view as shareButton.
            shareArea = shareButton;
            commentButton = (Button) ViewFinder.find(view, R.id.btn_comment);
            sendProgress = (ProgressBar) ViewFinder.find(view, R.id.send_progress);
            retryButton = (Button) ViewFinder.find(view, R.id.btn_retry);
            dismissButton = (Button) ViewFinder.find(view, R.id.btn_dismiss);
        }

        /** A tap on the row opens the feed. */
        void setBindingHelper(View.OnClickListener helper) {
            itemView.setOnClickListener(helper);
        }

        void setSenderInfoVisible(boolean visible) {
            shareInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /** "N likes", with the first liker's name when it is known. */
        void bindLikes(int likes, List<String> likers, TTTalkContent.ContentStore lookup) {
            TTTalkContent.ContactInfo first = likers.isEmpty() ? null : lookup.getUser(likers.get(0));
            Resources resources = itemView.getResources();
            likeSummaryText.setText(first == null ? resources.getString(R.string.feed_like_summary, likes)
                    : resources.getString(R.string.feed_like_summary_name, first.userName, likes - 1));
        }

        /**
         * Sets both the selected look and the count text, unlike showLikeState and
         * showUnlikeState, which leave the text as it is.
         */
        void setLikeState(Resources resources, boolean like, int likes) {
            likeButton.setSelected(like);
            likeButton.setText(resources.getString(R.string.feed_like_count, likes));
        }

        void setCommentCount(Resources resources, int comments) {
            commentButton.setText(resources.getString(R.string.feed_comment_count, comments));
        }

        /**
         * Changes only the selected look; resources is not used.
         */
        void showLikeState(Resources resources) {
            likeButton.setSelected(true);
        }

        void showUnlikeState(Resources resources) {
            likeButton.setSelected(false);
        }

        /** A failed post offers retry and discard; any other state hides them. */
        void setFailedState(boolean failed) {
            // The progress bar is hidden in both states, and both buttons are enabled again each
            // time.
            sendProgress.setVisibility(View.GONE);
            retryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
            dismissButton.setVisibility(failed ? View.VISIBLE : View.GONE);
            retryButton.setEnabled(true);
            dismissButton.setEnabled(true);
        }

        /**
         * Clears the failed controls first; the progress value is set even when the bar is hidden.
         */
        void setSendState(boolean sending, int progress) {
            setFailedState(false);
            sendProgress.setVisibility(sending ? View.VISIBLE : View.GONE);
            sendProgress.setProgress(progress);
        }
    }
}
