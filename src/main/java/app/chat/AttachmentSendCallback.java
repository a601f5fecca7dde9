/*
 * Completes the second stage of an attachment feed send. Once AttachmentSendHandler has uploaded
 * every attachment, it posts the feed itself with this callback. Each outcome clears the feed's
 * entry in the sender's sendingFeeds map, so the same row can be sent again. It then updates the
 * stored feed and notifies the sender's listeners while holding the listeners lock.
 */
package app.chat;

import android.content.ContentValues;

import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseFeedDetail;
import api.RequestCallback;

/**
* 첨부파일 전송
*/

class AttachmentSendCallback implements RequestCallback {
    /**
     * Supplies the feed, context, sender, channel manager and channel id; all state used here is
     * read through it.
     */
    final AttachmentSendHandler handler;

    AttachmentSendCallback(AttachmentSendHandler handler) {
        this.handler = handler;
    }

    @Override
    public BaseResponse parseResponse(int requestId, String reqUrl, String responseBody) {
        // The parser is built on the handler's feed object, and onSuccess casts the result back to
        // ResponseFeedDetail.
        return new ResponseFeedDetail(handler.feed).parse(responseBody);
    }

    @Override
    public void onCancel(int reqId, String reqUrl) {
        handler.sender.sendingFeeds.remove(handler.feedId);
    }

    @Override
    public void onFailure(int reqId, int errCode, ErrorResponse error) {
        handler.sender.sendingFeeds.remove(handler.feedId);

        handler.feed.updateState(handler.context, 2);

        synchronized (handler.sender.listeners) {
            for (FeedPostSender.FeedPostListener listener : handler.sender.listeners) {
                listener.onFailed(handler.feed, error);
            }
        }
    }

    @Override
    public void onSuccess(int reqId, String reqUrl, BaseResponse response) {
        handler.sender.sendingFeeds.remove(handler.feedId);

        ResponseFeedDetail detailResponse = (ResponseFeedDetail) response;

        // A response that parses but reports failure is stored with state code 3 and reported as
        // ErrorResponse(11), unlike transport failures in onFailure, which store state code 2.
        if (!detailResponse.isFailed()) {
            ContentValues values = new ContentValues();
            // On success the server's feed id and timestamps are written to the local row together
            // with state code 0.
            values.put("state", 0);
            values.put("feed_id", detailResponse.getFeedId());
            values.put("create_date", detailResponse.getRegDatetime());
            values.put("update_date", detailResponse.getUpdDatetime());

            handler.feed.update(handler.context, values);

            synchronized (handler.sender.listeners) {
                for (FeedPostSender.FeedPostListener listener : handler.sender.listeners) {
                    listener.onSent(handler.feed);
                }
            }
        } else {
            // 메시지 상태 값 업데이트
            handler.feed.updateState(handler.context, 3);

            synchronized (handler.sender.listeners) {
                for (FeedPostSender.FeedPostListener listener : handler.sender.listeners) {
                    listener.onFailed(handler.feed, new ErrorResponse(11));
                }
            }
        }

        // Runs after both branches, so the channel's copy of the feed reflects whichever state was
        // just stored; cancel and failure do not refresh it.
        handler.channelManager.updateFeed(handler.channelId, handler.feed);
    }
}
