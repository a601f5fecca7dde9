/*
 * Sends locally saved feed posts and share posts to the server and broadcasts sending, progress,
 * sent and failed events to registered FeedPostListeners. Both send methods first mark the feed as
 * in flight in sendingFeeds, refresh it in ChannelManager and fire onSending, then issue the
 * request. A post without attachments is sent directly. With attachments, each file is uploaded
 * first through AttachmentSendHandler, which later posts the feed through AttachmentSendCallback.
 * Every completion path removes the feed from sendingFeeds, which lets the same row be sent again.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseFeedDetail;
import app.response.ResponseFeedSharePost;
import config.AppConfig;
import logging.Logger;
import api.RequestCallback;
import api.UrlBuilder;

/**
 * 피드를 전송하는 클래스
 */
public class FeedPostSender {

    /**
     * Listener methods are called while the listeners lock is held, so a slow listener holds up
     * addListener, removeListener and every other notification.
     */
    public interface FeedPostListener {
        void onSending(UrlBuilder.FeedPost feed);
        void onSent(UrlBuilder.FeedPost feed);
        void onProgress(UrlBuilder.FeedPost feed, int percent);
        void onFailed(UrlBuilder.FeedPost feed, ErrorResponse error);
    }

    private static FeedPostSender instance;
    /**
     * Package-visible so AttachmentSendHandler, AttachmentSendCallback and ProgressUpdater can
     * notify the same listeners and lock on this list.
     */
    ArrayList<FeedPostListener> listeners = new ArrayList<>();
    /**
     * Keyed by the feed's local row id narrowed to int; an entry means a send is in flight and
     * blocks a second send of the same row.
     */
    ConcurrentHashMap<Integer, UrlBuilder.FeedPost> sendingFeeds = new ConcurrentHashMap<>();

    public static FeedPostSender getInstance() {
        if (instance == null) {
            instance = new FeedPostSender();
        }

        return instance;
    }

    public void addListener(FeedPostListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public UrlBuilder.FeedPost getSendingFeed(long feedId) {
        // The long id is narrowed to int to match the map keys.
        return sendingFeeds.get((int)feedId);
    }

    public void removeListener(FeedPostListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 피드 전송 메소드
     */
    public void sendFeedPost(final Context context, final String channelId, final UrlBuilder.FeedPost feed) {
        // Always passes false for autoResend.
        sendFeedPostInternal(context, channelId, feed, false);
    }

    /**
     * 피드 전송 메소드
     */
    public void sendFeedPostInternal(final Context context, final String channelId, final UrlBuilder.FeedPost feed, final boolean autoResend) {
        // Only feeds with a stored row are accepted, because the row id is the in-flight key and
        // the callbacks write their results back to that row.
        if (!feed.isPersisted()) {
            throw new UnsupportedOperationException("This Feed isn't saved !!!");
        }

        final int feedId = (int) feed.rowId;

        // A second call while a send is in flight only logs and returns, without notifying
        // listeners.
        if (sendingFeeds.containsKey(feedId)) {
            Logger.warn("FeedPostSender", "sendFeedPost - Already trying to send this post !!!, postId=" + feedId);
            return;
        }

        // 전송중인 메시지로 추가
        sendingFeeds.put(feedId, feed);

        ChannelManager channelManager = ChannelManager.getInstance(context);

        // The channel's copy of the feed is refreshed before any request is made, and again when
        // the send succeeds.
        channelManager.updateFeed(channelId, feed);

        synchronized (listeners) {
            for (FeedPostListener listener : listeners) {
                listener.onSending(feed);
            }
        }

        // The session token is read once. It is used for the post request or, when there are
        // attachments, for every upload and the later post.
        final String token = AppConfig.UserSession.getSessionToken();

        if (!feed.hasAttachments()) {
            if (Logger.enabled) {
                Logger.debug("FeedPostSender", "sendFeedPost - hasAttachments=FALSE");
            }

            // 첨부파일이 없는 경우 바로 메시지 전송 요청
            UrlBuilder.sendFeedPost(context, feedId, token, feed, autoResend, new RequestCallback() {
                @Override
                public BaseResponse parseResponse(int requestId, String reqUrl, String responseBody) {
                    // Parsing runs against this feed object, and onSuccess casts the result back
                    // to ResponseFeedDetail.
                    return new ResponseFeedDetail(feed).parse(responseBody);
                }

                @Override
                public void onCancel(int reqId, String reqUrl) {
                    sendingFeeds.remove(feedId);
                }

                @Override
                public void onFailure(int reqId, int errCode, ErrorResponse error) {
                    sendingFeeds.remove(feedId);

                    // Transport failures store state code 2, while a parsed response reporting
                    // failure stores state code 3 in onSuccess.
                    feed.updateState(context, 2);

                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onFailed(feed, error);
                        }
                    }
                }

                @Override
                public void onSuccess(int reqId, String reqUrl, BaseResponse response) {
                    sendingFeeds.remove(feedId);

                    ResponseFeedDetail detailResponse = (ResponseFeedDetail) response;

                    // On success the server's feed id and timestamps are written to the local row
                    // together with state code 0.
                    if (!detailResponse.isFailed()) {
                        ContentValues values = new ContentValues();
                        values.put("state", 0);
                        values.put("feed_id", detailResponse.getFeedId());
                        values.put("create_date", detailResponse.getRegDatetime());
                        values.put("update_date", detailResponse.getUpdDatetime());

                        feed.update(context, values);

                        synchronized (listeners) {
                            for (FeedPostListener listener : listeners) {
                                listener.onSent(feed);
                            }
                        }
                    } else {
                        // 메시지 상태 값 업데이트
                        feed.updateState(context, 3);

                        synchronized (listeners) {
                            for (FeedPostListener listener : listeners) {
                                listener.onFailed(feed, new ErrorResponse(11));
                            }
                        }
                    }

                    // Only this success path refreshes the channel copy; onFailure and onCancel
                    // leave it as it was.
                    channelManager.updateFeed(channelId, feed);
                }
            });
        } else {
            if (Logger.enabled) {
                Logger.debug("FeedPostSender", "sendFeedPost - hasAttachments=TRUE, files=" + feed.getAttachFileList());
            }

            // Progress is tracked as one slot per attachment with 100 units each, so three
            // attachments give a total of 300.
            int attachCount = feed.getAttachCount();
            float[] progress = new float[attachCount];
            int progressTotal = attachCount * 100;

            // The feed stays in sendingFeeds until an upload fails or is cancelled, or the final
            // post completes through AttachmentSendCallback.
            feed.uploadAttachments(context, token, new AttachmentSendHandler(this, feed, progress, progressTotal, context, feedId, token, autoResend, channelManager, channelId));
        }
    }

    /**
     * 피드 전송 메소드 - share
     */
    public void sendFeedShare(final Context context, final String channelId, final UrlBuilder.FeedShare feed) {
        // Uses the same guard, in-flight marking and onSending steps as sendFeedPostInternal, but
        // never uploads attachments and passes no session token.
        if (!feed.isPersisted()) {
            throw new UnsupportedOperationException("This Feed isn't saved !!!");
        }

        final int feedId = (int) feed.rowId;

        if (sendingFeeds.containsKey(feedId)) {
            Logger.warn("FeedPostSender", "sendFeedShate - Already trying to send this post !!!, postId=" + feedId);
            return;
        }

        // 전송중인 메시지로 추가
        sendingFeeds.put(feedId, feed);

        ChannelManager channelManager = ChannelManager.getInstance(context);

        channelManager.updateFeed(channelId, feed);

        synchronized (listeners) {
            for (FeedPostListener listener : listeners) {
                listener.onSending(feed);
            }
        }

        UrlBuilder.sendFeedShare(context, feedId, feed, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestId, String reqUrl, String responseBody) {
                // Parsed as ResponseFeedSharePost, which onSuccess casts back; the stored fields
                // and state codes mirror those of a regular post.
                return new ResponseFeedSharePost(feed).parse(responseBody);
            }

            @Override
            public void onCancel(int reqId, String reqUrl) {
                sendingFeeds.remove(feedId);
            }

            @Override
            public void onFailure(int reqId, int errCode, ErrorResponse error) {
                sendingFeeds.remove(feedId);

                feed.updateState(context, 2);

                synchronized (listeners) {
                    for (FeedPostListener listener : listeners) {
                        listener.onFailed(feed, error);
                    }
                }
            }

            @Override
            public void onSuccess(int reqId, String reqUrl, BaseResponse response) {
                sendingFeeds.remove(feedId);

                ResponseFeedSharePost detailResponse = (ResponseFeedSharePost) response;

                if (!detailResponse.isFailed()) {
                    ContentValues values = new ContentValues();

                    values.put("state", 0);
                    values.put("feed_id", detailResponse.getFeedId());
                    values.put("create_date", detailResponse.getRegDatetime());
                    values.put("update_date", detailResponse.getUpdDatetime());

                    feed.update(context, values);

                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onSent(feed);
                        }
                    }
                } else {
                    // 메시지 상태 값 업데이트
                    feed.updateState(context, 3);

                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onFailed(feed, new ErrorResponse(11));
                        }
                    }
                }

                channelManager.updateFeed(channelId, feed);
            }
        });
    }
}
