/*
 * Receives the per-attachment upload results for one feed started by
 * FeedPostSender.sendFeedPostInternal. When the last pending attachment succeeds, it posts the
 * feed message itself via AttachmentSendCallback. Upload progress is forwarded to the main thread
 * as ProgressUpdater tasks that write into the shared progress array. The feed's entry in
 * sender.sendingFeeds stays in place across all uploads: it is removed here only on cancel or
 * failure, and otherwise by AttachmentSendCallback.
 */
package app.chat;

import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.FeedAttachmentResponse2;
import logging.Logger;
import api.HttpCallback;
import api.UrlBuilder;

/**
 * 첨부파일 전송 처리 핸들러
 */
class AttachmentSendHandler implements HttpCallback {
    final FeedPostSender sender;
    final UrlBuilder.FeedPost feed;
    /**
     * One slot per attachment, filled by ProgressUpdater; total is the attachment count times 100.
     */
    final float[] progress;
    final int total;
    final Context context;
    final int feedId;
    final String token;
    /**
     * Holds the autoResend flag from sendFeedPostInternal and is passed on unchanged to
     * UrlBuilder.sendFeedPost.
     */
    final boolean notify;
    final ChannelManager channelManager;
    final String channelId;

    AttachmentSendHandler(FeedPostSender sender, UrlBuilder.FeedPost feed, float[] progress, int total, Context context, int feedId, String token, boolean notify, ChannelManager channelManager, String channelId) {
        this.sender = sender;
        this.feed = feed;
        this.progress = progress;
        this.total = total;
        this.context = context;
        this.feedId = feedId;
        this.token = token;
        this.notify = notify;
        this.channelManager = channelManager;
        this.channelId = channelId;
    }

    @Override
    public BaseResponse parseResponse(int requestId, String reqUrl, String responseBody) {
        return BaseResponse.parseAs(FeedAttachmentResponse2.class, responseBody);
    }

    @Override
    public void onCancel(int reqId, String reqUrl) {
        sender.sendingFeeds.remove(feedId);
    }

    @Override
    public void onFailure(int reqId, int errCode, ErrorResponse error) {
        sender.sendingFeeds.remove(feedId);

        // Several uploads can fail for one feed; once the first failure has set state code 2,
        // later failures skip both the update and the listener calls.
        if (feed.state != 2) {
            feed.updateState(context, 2);

            synchronized (sender.listeners) {
                for (FeedPostSender.FeedPostListener listener : sender.listeners) {
                    listener.onFailed(feed, error);
                }
            }
        }
    }

    @Override
    public void onProgress(int reqId, String reqUrl, float percent) {
        // Progress is only reported while the feed holds state code 1.
        if (feed.state != 1) {
            return;
        }

        TTTalkApplication.MainHandler.post(new ProgressUpdater(this, reqId, percent));
    }

    @Override
    public void onSuccess(int reqId, String reqUrl, BaseResponse response) {
        // Request ids identify attachments, so the server's fileSeq is copied onto the matching
        // attachment before it is removed from the pending set.
        TTTalkContent.FeedAttachment feedAttach = feed.findAttachment(reqId);

        if (feedAttach != null) {
            feedAttach.fileSeq = ((FeedAttachmentResponse2) response).fileSeq;
        }

        feed.removeAttachment(reqId);

        // 첨부파일 전송 후 피드 메시지 전송
        if (!feed.hasPendingAttachments()) {
            if (Logger.enabled) {
                Logger.debug("FeedPostSender", "sendFeedPost.onHttpSendSuccess - send FeedMessage!!!, reqCode=" + reqId);
            }

            // Reuses this handler's context, token and flag, so the final post carries the same
            // session token as the uploads.
            UrlBuilder.sendFeedPost(context, feedId, token, feed, notify, new AttachmentSendCallback(this));
        }
    }
}
