/*
 * Shows one feed and its comments in a RecyclerView whose header row is a HeaderFeedDetail.
 * loadFeed fills the header and the comment list from the content store. It asks the server for a
 * sync at most once, when the feed is missing or a comment is targeted, and runs again on each
 * ChannelManager callback. New comments are stored and handed to FeedCommentSender, whose
 * callbacks add them to the list and update the counts. Likes and bookmarks are written to the
 * stored feed, which then notifies the feed lists. Listeners added in onCreate are removed in
 * onDestroy.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;
import com.lorsatix.mthink.ui.view.HeaderFeedDetail;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import java.util.ArrayList;

import api.RequestCallback;
import api.UrlBuilder;
import app.chat.ChannelManager;
import app.chat.FeedCommentSender;
import app.chat.FeedFileDownloader;
import app.chat.ProfileViewer;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import config.AppConfig;
import dialog.DialogHelper;
import util.StringFormatter;
import util.TaskRunner;
import util.ViewUtils;

/**
 * One feed: the header (body, attachments, likers and readers, bookmark, like, share) over its
 * comments, and an input that posts a comment with at most one image. A long press on a comment
 * offers copy, and edit and delete on the user's own comments.
 */
public class FeedDetailFragment extends PageFragment
{
    /**
     * Callbacks to the host, set through setFeedListener; the calls made in this class check for a
     * null listener first.
     */
    public interface FeedListener
    {
        void onHashTagClick(FeedDetailFragment fragment, String tag);

        void onCommentEdit(FeedDetailFragment fragment, String commentId);

        void onClose(FeedDetailFragment fragment);
    }

    /** Told when the feed's like (1) or comment (2) count changes. */
    public interface CountListener
    {
        void onCountChanged(int type, String feedId, long rowId, int count);
    }

    /**
     * Views of one comment row. comment is set on each bind, so the holder knows which comment it
     * shows.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder
    {
        TTTalkContent.FeedComment comment;
        ImageView photo;
        TextView userName;
        TextView dateTime;
        TextView commentText;
        ImageView commentImage;

        CommentViewHolder(View itemView)
        {
            super(itemView);
            photo = (ImageView) ViewFinder.find(itemView, R.id.user_photo_image);
            userName = (TextView) ViewFinder.find(itemView, R.id.user_name_text);
            dateTime = (TextView) ViewFinder.find(itemView, R.id.datetime_text);
            commentText = (TextView) ViewFinder.find(itemView, R.id.comment_text);
            commentImage = (ImageView) ViewFinder.find(itemView, R.id.comment_image);
        }
    }

    Activity activity;
    String userId;
    String feedId;
    TTTalkContent.Feed feed;
    FeedListener editListener;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled rather than
     * replaced.
     */
    final ArrayList<TTTalkContent.FeedComment> comments = new ArrayList<TTTalkContent.FeedComment>();
    ParallaxRecyclerAdapter<TTTalkContent.FeedComment> commentAdapter;
    /**
     * Default count listener: type 2 stores the comment count, and type 1 stores the like count
     * together with the feed's current like flag. Every call notifies the feed lists, even when no
     * feed is loaded.
     */
    CountListener countListener = new CountListener() {
        @Override
        public void onCountChanged(int type, String feedId, long rowId, int count)
        {
            // The stored feed keeps the count, and every list of feeds reloads it.
            if (feed != null && type == 2)
                feed.setComments(activity, count);
            else if (feed != null && type == 1)
                feed.setLike(activity, feed.like, count);
            ChannelManager.getInstance(activity).notifyFeedsChanged();
        }
    };

    private String groupId;
    /**
     * Together with feedId, selects the feed in the store.
     */
    private int feedType;
    private String searchText;
    private String hashTag;
    private String commentId;
    /**
     * Set on the first sync request. loadFeed runs on every store change, so this keeps it asking
     * the server at most once.
     */
    private boolean synced;
    private boolean titleShown = true;

    private final TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
    private RequestManager glide;
    private HeaderFeedDetail header;
    private RecyclerView listView;
    private EditTextTagCompose commentInput;
    private View attachedLayout;
    private ImageView attachedImage;
    /**
     * The one image for the next comment, or null when none is attached.
     */
    private TTTalkContent.FeedAttachImage pickedImage;
    /**
     * Source of the photo bitmaps for profile cards; it is cleared in onDestroy.
     */
    private final ImageLoader.BitmapPool bitmapPool = new ImageLoader.BitmapPool();

    /**
     * Every factory goes through here. Extra arguments are put into the returned fragment's bundle
     * before it is shown.
     */
    private static FeedDetailFragment create(String groupId, int feedType, String feedId, boolean titleShown)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putInt("tttalk_fragment_feed_type", feedType);
        args.putString("tttalk_fragment_feed_id", feedId);
        args.putBoolean("tttalk_fragment_title_has", titleShown);
        FeedDetailFragment fragment = new FeedDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FeedDetailFragment newInstance(int feedType, String feedId)
    {
        return create(null, feedType, feedId, true);
    }

    public static FeedDetailFragment newInstanceInGroup(String groupId, int feedType, String feedId)
    {
        return create(groupId, feedType, feedId, true);
    }

    public static FeedDetailFragment newInstanceWithoutTitle(String groupId, int feedType, String feedId)
    {
        return create(groupId, feedType, feedId, false);
    }

    public static FeedDetailFragment newSearchInstance(int feedType, String feedId, String text)
    {
        FeedDetailFragment fragment = create(null, feedType, feedId, true);
        // The search text is later highlighted in the loaded content through onContentLoaded.
        fragment.getArguments().putString("tttalk_fragment_search", text);
        return fragment;
    }

    public static FeedDetailFragment newHashTagInstance(int feedType, String feedId, String hashTag)
    {
        FeedDetailFragment fragment = create(null, feedType, feedId, true);
        // The tag is shown in the title as "#" followed by the tag.
        fragment.getArguments().putString("tttalk_fragment_hashtag", hashTag);
        return fragment;
    }

    /** Opens the feed scrolled to its comments, at the given comment when there is one. */
    public static FeedDetailFragment newLastPositionInstance(int feedType, String feedId, String commentId)
    {
        FeedDetailFragment fragment = create(null, feedType, feedId, true);
        fragment.getArguments().putBoolean("tttalk_fragment_position_last", true);
        // A null comment id scrolls to the last comment.
        fragment.getArguments().putString("tttalk_fragment_feed_comment_id", commentId);
        return fragment;
    }

    public void setFeedListener(FeedListener listener)
    {
        this.editListener = listener;
    }

    public String getFeedId()
    {
        return feedId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    @Override
    public int getInvalidId()
    {
        return 1;
    }

    /** Shows a comment that was edited on the page above. */
    public void updateComment(TTTalkContent.FeedComment comment)
    {
        // Matches by rowId and replaces each match after setting its rendered text from the raw
        // comment. With no match the list is unchanged but is still redrawn.
        for (int i = 0; i < comments.size(); i++)
        {
            if (comments.get(i).rowId == comment.rowId)
            {
                comment.setRenderedComment(comment.comment);
                comments.set(i, comment);
            }
        }
        commentAdapter.notifyDataSetChanged();
    }

    public void updateCommentCount(int count)
    {
        // Shows the label, a space and the count, so 3 comments read as the label followed by "
        // 3".
        header.commentButton.setText(getString(R.string.feed_action_comment) + " " + count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        glide = ImageLoader.withFragment(this);
        userId = AppConfig.UserSession.getUserId();
        Bundle args = getArguments();
        groupId = args.getString("tttalk_fragment_group_id");
        feedType = args.getInt("tttalk_fragment_feed_type", 0);
        feedId = args.getString("tttalk_fragment_feed_id");
        titleShown = args.getBoolean("tttalk_fragment_title_has", true);
        searchText = args.getString("tttalk_fragment_search");
        hashTag = args.getString("tttalk_fragment_hashtag");
        commentId = args.getString("tttalk_fragment_feed_comment_id");
        // The three listeners added here are removed again in onDestroy.
        ChannelManager.getInstance(activity).addListener(this);
        FeedCommentSender.getInstance().addListener(commentListener);
        // The downloader's receiver is registered with the application context, not with the
        // activity.
        FeedFileDownloader.getInstance().registerReceiver(activity.getApplicationContext());
        FeedFileDownloader.getInstance().addListener(downloadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.feed_detail_fragment, container, false);
        View titleLayout = ViewFinder.find(view, R.id.layout_title);
        // The title bar is hidden for newInstanceWithoutTitle pages. Its text is empty unless a
        // hashtag was given.
        titleLayout.setVisibility(titleShown ? View.VISIBLE : View.GONE);
        ((TextView) ViewFinder.find(titleLayout, R.id.title_title_text)).setText(TextUtils.isEmpty(hashTag) ? "" : "#" + hashTag);
        ViewFinder.find(titleLayout, R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (editListener != null)
                    editListener.onClose(FeedDetailFragment.this);
            }
        });

        // Inflated without a parent because the adapter hosts it as the list's header row.
        header = (HeaderFeedDetail) inflater.inflate(R.layout.header_feed_detail, null);
        header.setOnDetailListener(detailListener);

        listView = (RecyclerView) ViewFinder.find(view, R.id.feed_detail_list);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter reads the comments list directly. List positions count the header first, so
        // comment i sits at position i + 1.
        commentAdapter = new ParallaxRecyclerAdapter<TTTalkContent.FeedComment>(listView, comments);
        commentAdapter.setAdapterDelegate(commentDelegate);
        commentAdapter.setHeaderView(header);
        commentAdapter.setOnItemLongClickListener(new CommentLongClickListener(this));
        listView.setAdapter(commentAdapter);

        commentInput = (EditTextTagCompose) ViewFinder.find(view, R.id.edit_comment_input);
        attachedLayout = ViewFinder.find(view, R.id.layout_image_attached);
        attachedImage = (ImageView) ViewFinder.find(view, R.id.attached_image);
        attachedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Tapping the preview drops the picked image.
                pickedImage = null;
                attachedLayout.setVisibility(View.GONE);
            }
        });
        ViewFinder.find(view, R.id.btn_attch_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Request code 1 is the only one onActivityResult accepts.
                pickPhotoFromGallery(1);
            }
        });
        ViewFinder.find(view, R.id.btn_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sendComment();
            }
        });
        // loadFeed runs last because it fills the header and list created above.
        loadFeed();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the listener registrations made in onCreate.
        ChannelManager.getInstance(activity).removeListener(this);
        FeedCommentSender.getInstance().removeListener(commentListener);
        FeedFileDownloader.getInstance().removeListener(downloadListener);
        // header is null if no view was ever created.
        if (header != null)
            header.destroyWebView();
        ProfileViewer.getInstance().release();
        bitmapPool.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, a cancel, or a missing uri is ignored.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        final Uri imageUri = data.getData();
        TaskRunner.execute(new AsyncTask<Void, Void, FileLoader.FileImage>() {
            @Override
            protected FileLoader.FileImage doInBackground(Void... voids)
            {
                // The image is read in doInBackground. A null result means it could not be loaded,
                // and nothing changes.
                return FileLoader.loadFileImage(imageUri);
            }

            @Override
            protected void onPostExecute(FileLoader.FileImage fileImage)
            {
                // The fragment may have been detached while the image loaded, and then nothing is
                // touched.
                if (fileImage == null || !isAdded())
                    return;
                // A new pick replaces any earlier one, keeping at most one image per comment.
                pickedImage = new TTTalkContent.FeedAttachImage();
                pickedImage.localPath = fileImage.filePath;
                pickedImage.fileName = fileImage.fileName;
                pickedImage.fileSize = fileImage.fileSize;
                pickedImage.width = fileImage.width;
                pickedImage.height = fileImage.height;
                ImageLoader.loadImage(glide, pickedImage.getDisplayPath(), attachedImage);
                attachedLayout.setVisibility(View.VISIBLE);
            }
        }, new Void[]{});
    }

    /**
     * Reads the feed and its comments from the store; a feed not yet stored, or opened for a new comment, asks the
     * server once by the feed sync, which shows it again when the feeds are stored (onConnected).
     */
    private void loadFeed()
    {
        feed = store.getFeed(feedType, feedId);
        // Asks at most once, and only when the feed is missing or a specific comment is targeted;
        // syncFeeds gets an empty callback.
        if (!synced && (feed == null || commentId != null))
        {
            synced = true;
            FeedListFragment.syncFeeds(activity, new RequestCallback() {});
        }
        // Without a stored feed the page stays empty until a store change reloads it.
        if (feed == null)
            return;
        store.loadFeedUsers(feed);
        // loadFeed runs on every store change, so attachments are cleared before the set calls
        // below.
        header.clearAttachments();
        header.userName.setText(feed.getDisplayName());
        TTTalkContent.ContactInfo sender = store.getUser(feed.senderId);
        if (sender != null)
            ImageLoader.loadUserThumb(glide, UrlBuilder.getThumbUrl(sender.thumbUrl), header.userPhoto);
        header.feedDateText.setText(StringFormatter.formatRelativeTime(activity, feed.createDate, System.currentTimeMillis()));
        TTTalkContent.FeedRecipient recipient = feed.getPrimaryRecipient();
        if (recipient != null)
        {
            // With three recipients the text is the primary name with 2 others; with one recipient
            // it is the name alone.
            int others = feed.recipients.size() - 1;
            header.recipientText.setText(others > 0 ? getString(R.string.recipient_display_name, recipient.recipientName, others) : recipient.recipientName);
        }
        header.titleText.setVisibility(TextUtils.isEmpty(feed.title) ? View.GONE : View.VISIBLE);
        header.titleText.setText(feed.title);
        // The body is message when non-empty, otherwise sumupText, otherwise an empty string. It
        // is converted to spanned text and then to HTML.
        header.loadHtmlContent(StringFormatter.toHtml(new text.Helper().toSpanned(TextUtils.isEmpty(feed.message) ? (feed.sumupText == null ? "" : feed.sumupText) : feed.message).toString()));
        header.setOriginalSenderVisible(feed.hasShare());
        if (feed.hasShare())
            header.originalSenderName.setText(feed.getShare().senderName);
        if (feed.hasImages())
            header.setContentImages(feed.getImages(), glide);
        if (feed.hasFiles())
            header.setFileAttach(feed.getFiles());
        if (feed.hasPlace())
            header.setAttachPlace(feed.getPlace(), glide);
        if (feed.hasEventStart())
            header.setCalendar(feed.eventStart, feed.eventEnd, feed.eventAllday);
        header.bookmarkButton.setSelected(feed.bookmark);
        header.setFeedLike(feed.like);
        header.setFeedLikerState(feed.likes);
        header.setFeedReaderState(feed.reads);
        // A read request is sent only for an unread feed.
        if (!feed.read)
            markRead(feed);

        // Comments are reloaded from the store on each call, replacing whatever the list held.
        comments.clear();
        comments.addAll(store.getFeedComments(feedId));
        commentAdapter.notifyDataSetChanged();
        updateCommentCount(comments.size());
        if (getArguments().getBoolean("tttalk_fragment_position_last", false))
        {
            // The default is comments.size(), which is the last comment's position because the
            // header is position 0. With five comments and the target at index 2, the position is
            // 3. If several comments match, the last one wins.
            int position = comments.size();
            for (int i = 0; i < comments.size(); i++)
            {
                if (comments.get(i).commentId != null && comments.get(i).commentId.equals(commentId))
                    position = i + 1;
            }
            listView.scrollToPosition(position);
        }
    }

    /** An unread feed is read once opened: the server counts the reader and the store keeps it read. */
    private void markRead(final TTTalkContent.Feed opened)
    {
        UrlBuilder.requestFeedRead(activity, 0, opened.feedId, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body)
            {
                return BaseResponse.parseAs(ResponseStatus.class, body);
            }

            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response)
            {
                // A failed response leaves the feed unread, so the next load requests again.
                if (response.isFailed())
                    return;
                opened.read = true;
                ContentValues values = new ContentValues();
                // Sets the stored read column to 1 to match the in-memory flag.
                values.put("read", 1);
                opened.update(activity, values);
            }
        });
    }

    /** The member's profile card over this page, as the member list opens it. */
    private void showProfile(ImageView photo, String memberId)
    {
        TTTalkContent.ContactInfo member = store.getUser(memberId);
        Bitmap bitmap = bitmapPool.getDrawableBitmap(memberId, photo);
        // Nothing is shown when the member is not stored or the photo has no bitmap yet.
        if (member == null || bitmap == null)
            return;
        ProfileViewer viewer = ProfileViewer.getInstance();
        viewer.attach(activity);
        viewer.showProfile(glide, photo, bitmap, member);
    }

    private void sendComment()
    {
        // The tag text goes into the comment. A comment needs either text or an image.
        String message = commentInput.getTagText();
        if (TextUtils.isEmpty(message) && pickedImage == null)
        {
            DialogHelper.create(activity, 0xFF000000L, R.string.feed_compose_message_empty, null).show();
            return;
        }
        TTTalkContent.FeedComment comment = new TTTalkContent.FeedComment();
        comment.feedId = feedId;
        comment.senderId = userId;
        comment.senderName = AppConfig.UserSession.getUserName();
        comment.comment = message;
        // New comments are stored with state 1 and the current time; rows show a time only once
        // the state is 0.
        comment.state = 1;
        comment.createDate = System.currentTimeMillis();
        comment.setAttachment(pickedImage);
        // The comment is inserted before sending. It reaches the list through onCommentQueued, not
        // here.
        comment.insert(activity);
        // The input, the picked image and the keyboard are reset right away, before the send
        // finishes.
        commentInput.setText("");
        pickedImage = null;
        attachedLayout.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(activity, commentInput);
        FeedCommentSender.getInstance().sendComment(activity, comment);
    }

    private final FeedCommentSender.CommentListener commentListener = new FeedCommentSender.CommentListener() {
        @Override
        public void onCommentQueued(TTTalkContent.FeedComment comment)
        {
            // Comments on other feeds, or comments arriving while the fragment is detached, are
            // ignored.
            if (!feedId.equals(comment.feedId) || !isAdded())
                return;
            comments.add(comment);
            commentAdapter.notifyDataSetChanged();
            // comments.size() is the last comment's position because the header takes position 0.
            listView.scrollToPosition(comments.size());
        }

        @Override
        public void onCommentProgress(TTTalkContent.FeedComment comment, int progress)
        {
        }

        @Override
        public void onCommentSent(final TTTalkContent.FeedComment comment)
        {
            // The update is posted to the UI thread, since the sender may call from another
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (!feedId.equals(comment.feedId) || !isAdded())
                        return;
                    commentAdapter.notifyDataSetChanged();
                    // The count is the number of comments in the list, and type 2 marks it as the
                    // comment count. rowId is -1 when no feed is loaded.
                    updateCommentCount(comments.size());
                    countListener.onCountChanged(2, feedId, feed == null ? -1 : feed.rowId, comments.size());
                }
            });
        }

        @Override
        public void onCommentFailed(final TTTalkContent.FeedComment comment, final ErrorResponse errorResponse)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (!feedId.equals(comment.feedId) || !isAdded())
                        return;
                    // The comment stays in the list: the rows are redrawn and the server's message
                    // is shown.
                    commentAdapter.notifyDataSetChanged();
                    DialogHelper.create(activity, 0xFF000000L, errorResponse.message, null).show();
                }
            });
        }
    };

    private final ParallaxRecyclerAdapter.AdapterDelegate commentDelegate = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new CommentViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_list_feed_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            final CommentViewHolder holder = (CommentViewHolder) viewHolder;
            // position is an index into comments; the adapter keeps the header out of these
            // positions.
            final TTTalkContent.FeedComment comment = comments.get(position);
            holder.comment = comment;
            View.OnClickListener senderClick = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showProfile(holder.photo, comment.senderId);
                }
            };
            holder.photo.setOnClickListener(senderClick);
            holder.userName.setOnClickListener(senderClick);
            // A comment with no sender name shows the unknown-user text.
            holder.userName.setText(TextUtils.isEmpty(comment.senderName) ? getString(R.string.user_unknown) : comment.senderName);
            // A time is shown only for state 0; other states leave the field blank.
            holder.dateTime.setText(comment.state == 0 ? StringFormatter.formatRelativeTime(activity, comment.createDate, System.currentTimeMillis()) : "");
            holder.commentText.setText(comment.getRenderedComment());
            TTTalkContent.ContactInfo sender = store.getUser(comment.senderId);
            if (sender != null)
                ImageLoader.loadUserThumb(glide, UrlBuilder.getThumbUrl(sender.thumbUrl), holder.photo);
            // Visibility is set on every bind because rows are reused for other comments.
            holder.commentImage.setVisibility(comment.hasAttachment() ? View.VISIBLE : View.GONE);
            if (comment.hasAttachment())
                ImageLoader.loadImage(glide, comment.getAttachment().getDisplayUrl(), holder.commentImage);
        }

        @Override
        public int getItemCount()
        {
            return comments.size();
        }
    };

    /** A finished download shows on its attachment row. */
    private final FeedFileDownloader.DownloadListener downloadListener = new FeedFileDownloader.DownloadListener() {
        @Override
        public void onDownloadComplete(TTTalkContent.FeedAttachFile file)
        {
            // header is null until the view has been created.
            if (header != null)
                header.setFileAttach(file);
        }

        @Override
        public void onDownloadProgress(TTTalkContent.FeedAttachFile file, int progress)
        {
        }
    };

    private final HeaderFeedDetail.DetailListener detailListener = new HeaderFeedDetail.DetailListener() {
        @Override
        public void onRecipientClick(View v)
        {
            // The member popups need a loaded feed, so taps before loading do nothing.
            if (feed != null)
                MemberPopActivity.startWithRecipientList(activity, feed.recipients);
        }

        @Override
        public void onUserNameClick(View v)
        {
            // A tap on the name opens the same profile card as a tap on the photo, anchored on the
            // header photo.
            onUserPhotoClick(header.userPhoto);
        }

        @Override
        public void onUserPhotoClick(ImageView v)
        {
            if (feed != null)
                showProfile(v, feed.senderId);
        }

        @Override
        public void onBookmarkChanged(View v, boolean isBookmark)
        {
            if (feed != null)
                feed.setBookmark(activity, isBookmark);
            // Feed lists are notified even when no feed is loaded.
            ChannelManager.getInstance(activity).notifyFeedsChanged();
        }

        @Override
        public void onLikerClick(View v)
        {
            if (feed != null)
                MemberPopActivity.startWithUserIds(activity, feed.likers);
        }

        @Override
        public void onReaderClick(View v)
        {
            if (feed != null)
                MemberPopActivity.startWithTitle(activity, feed.readers, null);
        }

        @Override
        public void onAttachImageClick(ImageView v, TTTalkContent.FeedAttachImage image)
        {
        }

        @Override
        public void onFileAttachClick(View v, TTTalkContent.FeedAttachFile file)
        {
            try {
                // Download errors are shown in a dialog with the exception's message.
                FeedFileDownloader.getInstance().download(file);
            } catch (FeedFileDownloader.DownloadException e) {
                DialogHelper.create(activity, 0xFF000000L, e.getMessage(), null).show();
            }
        }

        @Override
        public void onPlaceAttachClick(View v, TTTalkContent.FeedAttachPlace place)
        {
            // Opens the map at the place's coordinates and address.
            MapActivity.startWithLocation(getActivity(), place.latitude, place.longitude, place.address);
        }

        @Override
        public void onLikeClick(View v)
        {
            if (feed == null)
                return;
            // The wanted state is taken at tap time and decides which request is sent below.
            final boolean like = !feed.like;
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onStart(int requestCode, String url)
                {
                }

                @Override
                public BaseResponse parseResponse(int requestCode, String url, String body)
                {
                    return BaseResponse.parseAs(ResponseStatus.class, body);
                }

                @Override
                public void onSuccess(int requestCode, String url, BaseResponse response)
                {
                    // Nothing changes when the server reports failure or the fragment is detached.
                    if (response.isFailed() || !isAdded())
                        return;
                    // The count moves by one and never goes below zero: an unlike at 0 likes stays
                    // at 0.
                    int likes = Math.max(0, feed.likes + (like ? 1 : -1));
                    // Removing first keeps the user in likers at most once; the user is added back
                    // only for a like.
                    feed.likers.remove(userId);
                    if (like)
                        feed.likers.add(userId);
                    ContentValues values = new ContentValues();
                    // Likers are stored as one comma-joined string.
                    values.put("likers", TextUtils.join(",", feed.likers));
                    feed.update(activity, values);
                    feed.setLike(activity, like, likes);
                    header.setFeedLike(like);
                    header.setFeedLikerState(likes);
                    // Type 1 marks this as the like count for countListener.
                    countListener.onCountChanged(1, feedId, feed.rowId, likes);
                }

                @Override
                public void onFailure(int requestCode, int status, ErrorResponse error)
                {
                    // The error is shown only while the fragment is attached.
                    if (isAdded())
                        DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
                }
            };
            // Like and unlike share one callback; only the request differs.
            if (like)
                UrlBuilder.requestFeedLike(activity, 0, userId, feedId, callback);
            else
                UrlBuilder.requestFeedUnlike(activity, 0, userId, feedId, callback);
        }

        @Override
        public void onShareClick(View v)
        {
            // Sharing needs a loaded feed.
            if (feed == null)
                return;
            // with sharing outside on (the list's "외부공유" opens this page), the share goes to other apps
            if (AppConfig.AppFeatures.isExternalShareEnabled())
                buildShareTask((TTTalkContent.CalendarEvent) feed);
            else if (feed.hasShare())
                FeedShareActivity.startWithShareObject(activity, groupId, feedId, feed.getShare());
            else
                FeedShareActivity.start(activity, groupId, feedType, feedId);
        }

        @Override
        public void onCommentClick(View v)
        {
            // Focus plus the keyboard opens the comment input for typing.
            commentInput.requestFocus();
            ViewUtils.showKeyboard(activity, commentInput, null);
        }

        @Override
        public void onContentLoaded(WebView v)
        {
            if (!TextUtils.isEmpty(searchText))
                v.loadUrl("javascript:highlight('" + searchText.replace("'", "\\'") + "')");
        }

        @Override
        public void onHashLinkClick(WebView v, String hashTag)
        {
            if (editListener != null)
                editListener.onHashTagClick(FeedDetailFragment.this, hashTag);
        }
    };

    @Override
    public void onMessageEdited(app.chat.BackgroundTask.FeedListener context, TTTalkContent.CalendarEvent message)
    {
        // Reloads after any edited message, not only this feed, while the fragment is attached and
        // the header exists.
        if (isAdded() && header != null)
            loadFeed();
    }

    /** The stored feeds changed. */
    @Override
    public void onConnected(app.chat.BackgroundTask.FeedListener context)
    {
        // Reloads only while attached and after onCreateView has built the header.
        if (isAdded() && header != null)
            loadFeed();
    }

    /** A server sync ended. */
    @Override
    public void onErrorCode(int resultCode)
    {
        // The feed is reloaded whatever the result code, as long as the fragment is attached.
        if (isAdded() && header != null)
            loadFeed();
    }
}
