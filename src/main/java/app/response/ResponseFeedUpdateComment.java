/*
 * Checks an update-comment reply against the caller's FeedComment and applies it in place; save
 * then stores the comment under its feedId. parse first requires the reply's feedCmntId to equal
 * the comment's commentId. On a mismatch it marks failure and changes nothing. Otherwise it copies
 * the timestamps. When the reply has a "file", it either refreshes the existing image attachment
 * or builds a new one, which is attached only if it looks complete.
 */
package app.response;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import logging.Logger;

public class ResponseFeedUpdateComment extends BaseResponse {

    private static String TAG = "ResponseFeedUpdateComment";

    public final TTTalkContent.FeedComment comment;
    public ResponseFeedUpdateComment(TTTalkContent.FeedComment comment_) {
        super();
        this.comment = comment_;
    }

    private TTTalkContent.FeedAttachImage getCommentImage() {
        return this.comment.getAttachment();
    }

    @Override
    public ResponseFeedUpdateComment parse(String response_) {
        try {
            JSONObject jsonObj = new JSONObject(response_);
            final String feedCommentId = jsonObj.optString("feedCmntId");
            // A reply for a different comment is rejected before any field is written, so the
            // caller's comment stays exactly as it was.
            if( feedCommentId == null || !feedCommentId.equals(this.comment.commentId)) {
                super.markFailed(new Exception("feedCommentId is not match !!!"));
                return this;
            }
            this.comment.createDate = jsonObj.optLong("regDatetime");
            this.comment.updateDate = jsonObj.optLong("updDatetime");

            // Without a "file" object, the attachment is left as it was; it is never removed here.
            JSONObject jsonAtth = jsonObj.optJSONObject("file");
            if(jsonAtth != null) {
                final TTTalkContent.FeedAttachImage image_ = getCommentImage();
                if(image_ != null) {
                    image_.feedId = this.comment.commentId;
                    image_.fileId = jsonAtth.optString("fileId");
                    image_.fileName = jsonAtth.optString("fileName", "Unknown.dat");
                    image_.fileSize = jsonAtth.optLong("fileSize", 0L);
                    image_.thumbUrl = jsonAtth.optString("thumbUrl");
                    image_.remotePathUrl = jsonAtth.optString("webUrl");
                } else {
                    // Only this new-image path reads width and height. The existing-image branch
                    // above leaves the dimensions untouched.
                    final TTTalkContent.FeedAttachImage image2_ = new TTTalkContent.FeedAttachImage();
                    image2_.feedId = this.comment.commentId;
                    image2_.fileId = jsonAtth.optString("fileId");
                    image2_.fileName = jsonAtth.optString("fileName", "Unknown.dat");
                    image2_.fileSize = jsonAtth.optLong("fileSize", 0L);
                    image2_.width = jsonAtth.optInt("width", 0);
                    image2_.height = jsonAtth.optInt("height", 0);
                    image2_.remotePathUrl = jsonAtth.optString("webUrl");
                    image2_.thumbUrl = jsonAtth.optString("thumbUrl");

                    // Attached only when fileId, webUrl and thumbUrl are non-empty and both
                    // dimensions are non-zero. For example, a reply without "width" leaves width
                    // at 0, and the built image is discarded.
                    if (!TextUtils.isEmpty(image2_.fileId) && !TextUtils.isEmpty(image2_.remotePathUrl) && !TextUtils.isEmpty(image2_.thumbUrl)
                            && image2_.width != 0 && image2_.height != 0) {
                        this.comment.setAttachment(image2_);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG,"parse - Exception="+ex.getMessage(),ex);
            super.markFailed(ex);
        }
        return this;
    }

    /**
     * Delegates to the comment's own save, keyed by its feedId, so any attachment set during parse
     * is written too.
     */
    public void save(Context context_) {
        this.comment.save(context_, this.comment.feedId);
    }

}
