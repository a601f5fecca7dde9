/*
 * Applies the server's reply for a posted comment onto the caller's FeedComment. The
 * server-assigned comment id and timestamps are written in place. When the reply carries a "file"
 * object, its details are copied into the comment's existing image attachment. The getters read
 * these fields back, so they hold reply values only after parse.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import logging.Logger;

public class ResponseFeedPostComment extends BaseResponse {

    private static String TAG = "ResponseFeedPostComment";

    private final TTTalkContent.FeedComment comment;

    public ResponseFeedPostComment(TTTalkContent.FeedComment comment_) {
        super();
        this.comment = comment_;
    }

    private TTTalkContent.FeedAttachImage getCommentImage() {
        return this.comment.getAttachment();
    }

    public String getCommentId() {
        return this.comment.commentId;
    }

    public long getRegDatetime() {
        return this.comment.createDate;
    }

    public long getUpdDatetime() {
        return this.comment.updateDate;
    }

    @Override
    public ResponseFeedPostComment parse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            this.comment.commentId = jsonObj.optString("feedCmntId");
            this.comment.createDate = jsonObj.optLong("regDatetime");
            this.comment.updateDate = jsonObj.optLong("updDatetime");
            // If the reply has a file but the comment has no attachment, the file data is dropped;
            // no new image is created here.
            JSONObject jsonAtth = jsonObj.optJSONObject("file");
            if(jsonAtth != null) {
                final TTTalkContent.FeedAttachImage image_ = getCommentImage();
                if(image_ != null) {
                    // The image's feedId receives the comment id assigned just above, not a feed
                    // id.
                    image_.feedId = this.comment.commentId;
                    image_.fileId = jsonAtth.optString("fileId");
                    image_.fileName = jsonAtth.optString("fileName", "Unknown.dat");
                    image_.fileSize = jsonAtth.optLong("fileSize", 0L);
                    image_.remotePathUrl = jsonAtth.optString("webUrl");
                    image_.thumbUrl = jsonAtth.optString("thumbUrl");
                }
            }
        }
        catch (Exception ex) {
            Logger.error(TAG,"parse - Exception="+ex.getMessage(),ex);
            super.markFailed(ex);
        }
        return this;
    }

}
