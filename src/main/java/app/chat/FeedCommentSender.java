/*
 * Sends saved feed comments to the server, first uploading an attached image when the comment has
 * one, and tells listeners about each stage. sendComment records the comment in pendingComments
 * under its int rowId, calls onCommentQueued, then either posts the comment directly or uploads
 * the attachment and posts the comment from that upload's success callback. Each final callback
 * removes the pending entry, writes a new state to the comment's row and notifies listeners; on
 * success the server's comment id and timestamps are stored too. getComment reads a comment while
 * its send is in flight.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import config.AppConfig;
import api.HttpCallback;
import api.RequestCallback;
import api.UrlBuilder;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import logging.Logger;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.FeedAttachmentResponse2;
import app.response.ResponseFeedPostComment;

public class FeedCommentSender {

    /**
     * Created lazily by getInstance with no synchronization.
     */
    private static FeedCommentSender instance;

    /**
     * Keyed by the comment rowId cast to int; an entry exists from sendComment until a final
     * success or failure callback and blocks a second send of the same row.
     */
    ConcurrentHashMap<Integer, FeedComment> pendingComments = new ConcurrentHashMap<Integer, FeedComment>();
    /**
     * Guarded by synchronizing on the list itself, both for add and remove and while callbacks
     * iterate it.
     */
    ArrayList<CommentListener> listeners = new ArrayList<CommentListener>();

    public static FeedCommentSender getInstance() {
        if (instance == null) {
            instance = new FeedCommentSender();
        }

        return instance;
    }

    public void addListener(CommentListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Narrows the id with the same cast as sendComment so keys match; returns null once the send
     * has finished or if it never started.
     */
    public FeedComment getComment(long id){
        return this.pendingComments.get((int)id);
    }

    public void removeListener(CommentListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Precondition: the comment must be persisted, because its rowId becomes both the pending key
     * and the request id; otherwise UnsupportedOperationException is thrown before anything is
     * queued.
     */
    public void sendComment(final Context context, final FeedComment comment) {

        if (!comment.isPersisted()) {
            throw new UnsupportedOperationException("This Comment isn't saved !!!");
        }

        final int id = (int) comment.rowId;
        // A duplicate call only logs and returns; listeners are not called again.
        if (this.pendingComments.containsKey(id)) {

            Logger.warn("FeedCommentSender", "sendFeedPost - Already trying to send this comment !!!, commentId=" + id);
            return;
        }

        this.pendingComments.put(id, comment);

        // onCommentQueued runs synchronously on the caller's thread, before any request starts.
        synchronized (this.listeners) {
            Iterator<CommentListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                CommentListener listener = iterator.next();
                listener.onCommentQueued(comment);
            }
        }

        final String userId = AppConfig.UserSession.getUserId();

        // With no attachment one request is made. With one, the image upload must succeed first so
        // its URL and fileSeq are set on the attachment before the comment is posted.
        if (!comment.hasAttachment()) {
            //Attachment 가 없는 경우, 바로 Feed Post API를 호출한다.

            UrlBuilder.postComment(context, id, userId, comment, new RequestCallback() {

                @Override
                public void onStart(int requestCode, String url) {

                }

                @Override
                public BaseResponse parseResponse(int requestCode, String url, String byteArray) {

                    return new ResponseFeedPostComment(comment).parse(byteArray);
                }

                @Override
                public void onSuccess(int requestCode, String url, BaseResponse baseResponse) {

                    // The entry is removed before the result is checked, so a comment the server
                    // rejected can be sent again at once.
                    pendingComments.remove(id);
                    ResponseFeedPostComment responseFeedPostComment = (ResponseFeedPostComment) baseResponse;

                    // A rejection reported in the response sets state 3 and reports
                    // ErrorResponse(11); a request failure in onFailure sets state 2 and passes
                    // the received error through.
                    if (!responseFeedPostComment.isFailed()) {

                        // State 0, the server comment id and both timestamps go to the row
                        // together in one updateFromValues call.
                        ContentValues values = new ContentValues();
                        values.put("state", 0);
                        values.put("comment_id", responseFeedPostComment.getCommentId());
                        values.put("create_date", responseFeedPostComment.getRegDatetime());
                        values.put("update_date", responseFeedPostComment.getUpdDatetime());

                        //Comment의 updateRecord, 호출 !!!
                        comment.updateFromValues(context, values);

                        // Not posted to a handler, so these listeners run on whatever thread the
                        // request layer uses for onSuccess.
                        synchronized (listeners) {
                            Iterator<CommentListener> iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                CommentListener listener = iterator.next();
                                listener.onCommentSent(comment);
                            }
                        }
                    } else {

                        comment.updateState(context, 3);

                        synchronized (listeners) {

                            Iterator<CommentListener> iterator = listeners.iterator();
                            while (iterator.hasNext()) {

                                CommentListener listener = iterator.next();
                                listener.onCommentFailed(comment, new ErrorResponse(11));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {

                    //END - POSTING COMMENT
                    pendingComments.remove(id);
                    comment.updateState(context, 2);

                    synchronized (listeners) {
                        Iterator<CommentListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {

                            CommentListener listener = iterator.next();
                            listener.onCommentFailed(comment, errorResponse);
                        }
                    }
                }
            });


        } else {

            // The upload's own request code is not used afterwards; the follow-up post reuses id.
            comment.uploadAttachment(context, userId, new HttpCallback() {

                @Override
                public void onStart(int requestCode, String url) {


                }

                @Override
                public void onProgress(int requestCode, String url, final float progress) {

                    // Progress is forwarded only while comment.state equals 1; updates in any
                    // other state are dropped.
                    if (comment.state != 1) {
                        return;
                    }

                    // The only callback here posted to the application's MainHandler; the cast to
                    // int drops the fraction, so 37.9 is reported as 37.
                    TTTalkApplication.MainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            synchronized (listeners) {
                                Iterator<CommentListener> iterator = listeners.iterator();
                                while (iterator.hasNext()) {
                                    CommentListener listener = iterator.next();
                                    listener.onCommentProgress(comment, (int) progress);
                                }
                            }
                        }
                    });
                }

                @Override
                public BaseResponse parseResponse(int requestCode, String url, String responseText) {

                    return BaseResponse.parseAs(FeedAttachmentResponse2.class, responseText);
                }

                @Override
                public void onSuccess(int requestCode, String url, BaseResponse baseResponse) {

                    // A null attachment skips storing the upload result, but the comment is still
                    // posted.
                    FeedAttachImage attachment = comment.getAttachment();
                    if (attachment != null) {
                        // The cast holds because parseResponse above always builds a
                        // FeedAttachmentResponse2.
                        attachment.remotePathUrl = ((FeedAttachmentResponse2) baseResponse).url;
                        attachment.fileSeq = ((FeedAttachmentResponse2) baseResponse).fileSeq;
                    }

                    if (Logger.enabled) {
                        Logger.info("FeedCommentSender", "sendCommentPost.onHttpSendSuccess - send FeedComment!!!, reqCode=" + requestCode);
                    }

                    //send feed comment =======
                    UrlBuilder.postComment(context, id, userId, comment, new RequestCallback() {

                        @Override
                        public void onStart(int requestCode, String url) {

                        }

                        @Override
                        public BaseResponse parseResponse(int requestCode, String url, String byteArray) {

                            return new ResponseFeedPostComment(comment).parse(byteArray);
                        }

                        @Override
                        public void onSuccess(int requestCode, String url, BaseResponse baseResponse) {

                            pendingComments.remove(id);
                            ResponseFeedPostComment responseFeedPostComment = (ResponseFeedPostComment) baseResponse;

                            if (!responseFeedPostComment.isFailed()) {

                                ContentValues values = new ContentValues();
                                values.put("state", 0);
                                values.put("comment_id", responseFeedPostComment.getCommentId());
                                values.put("create_date", responseFeedPostComment.getRegDatetime());
                                values.put("update_date", responseFeedPostComment.getUpdDatetime());

                                //Comment의 updateRecord, 호출 !!!
                                comment.updateFromValues(context, values);

                                synchronized (listeners) {
                                    Iterator<CommentListener> iterator = listeners.iterator();
                                    while (iterator.hasNext()) {
                                        CommentListener listener = iterator.next();
                                        listener.onCommentSent(comment);
                                    }
                                }
                            } else {

                                // As in the direct path, a rejected post gets state 3 while a
                                // failed request gets state 2.
                                comment.updateState(context, 3);

                                synchronized (listeners) {

                                    Iterator<CommentListener> iterator = listeners.iterator();
                                    while (iterator.hasNext()) {

                                        CommentListener listener = iterator.next();
                                        listener.onCommentFailed(comment, new ErrorResponse(11));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {

                            //END - POSTING COMMENT
                            pendingComments.remove(id);

                            comment.updateState(context, 2);

                            synchronized (listeners) {
                                Iterator<CommentListener> iterator = listeners.iterator();
                                while (iterator.hasNext()) {

                                    CommentListener listener = iterator.next();
                                    listener.onCommentFailed(comment, errorResponse);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {

                    // An upload failure ends the send here: the comment post is never attempted,
                    // and the result matches a failed post, with the entry removed and state 2
                    // written.
                    pendingComments.remove(id);

                    comment.updateState(context, 2);

                    synchronized (listeners) {
                        Iterator<CommentListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {

                            CommentListener listener = iterator.next();
                            listener.onCommentFailed(comment, errorResponse);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only onCommentProgress is delivered through a handler; the other three are called directly
     * on the thread that ran the triggering code.
     */
    public interface CommentListener {

        public void onCommentQueued(FeedComment comment);
        public void onCommentProgress(FeedComment comment, int progress);

        public void onCommentSent(FeedComment comment);

        public void onCommentFailed(FeedComment comment, ErrorResponse errorResponse);
    }
}
