/*
 * Parses a feed detail reply into three accumulating lists: comments, users who read the feed, and
 * users who sympathized with it. Each comment goes through parseComment, which also resolves
 * display names and thumbnails from the shared ContentStore and attaches an image only when its
 * metadata is complete. Parsed comment ids are also collected in a set so callers can test
 * membership. Calling parse again appends to the same lists rather than replacing them.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.HashSet;

import logging.Logger;
import text.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedResponse extends BaseResponse {
    private static String TAG = "ResponseFeed";

    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();

    /**
     * Keeps arrival order and may hold repeated ids, while commentIds holds each id once.
     */
    private ArrayList<TTTalkContent.FeedComment> comments = new ArrayList<TTTalkContent.FeedComment>();
    private HashSet<String> commentIds = new HashSet<String>();

    private ArrayList<String> readUserIds = new ArrayList<String>();
    private ArrayList<String> symptomUserIds = new ArrayList<String>();

    public boolean loaded = false;

    public FeedResponse() {
        super();
        new Helper();
    }

    public HashSet<String> getCommentIds() {
        return this.commentIds;
    }

    public ArrayList<TTTalkContent.FeedComment> getComments() {
        return this.comments;
    }

    public ArrayList<String> getSymptomUserIds() {
        return this.symptomUserIds;
    }

    public ArrayList<String> getReadUserIds() {
        return this.readUserIds;
    }

    /**
     * Public so single comments can be parsed on their own; on any exception it marks the whole
     * response failed and returns null.
     */
    public TTTalkContent.FeedComment parseComment(JSONObject json) {
        try {
            TTTalkContent.FeedComment comment = new TTTalkContent.FeedComment();

            comment.commentId = json.optString("feedCmntId");
            comment.feedId = json.optString("feedId");
            comment.comment = json.optString("commentContent");
            comment.senderId = json.optString("regUserId");
            comment.createDate = json.optLong("regDatetime");
            comment.updateDate = json.optLong("updDatetime");
            comment.senderName = json.optString("regUserName");

            comment.setRenderedComment(comment.comment);
            // Prefers the stored contact's name and thumbnail; an unknown sender falls back to
            // regUserName and gets no thumbnail.
            TTTalkContent.ContactInfo contact = this.store.getUser(comment.senderId);
            if (contact != null) {
                comment.senderDisplayName = contact.userName;
                comment.thumbUrl = contact.thumbUrl;

            } else {
                comment.senderDisplayName = comment.senderName;
            }

            JSONObject file = json.optJSONObject("file");
            if (file != null) {
                TTTalkContent.FeedAttachImage image = new TTTalkContent.FeedAttachImage();
                image.feedId = comment.feedId;
                image.fileId = file.optString("fileId");
                image.fileName = file.optString("fileName", "Unknown.dat");
                image.fileSize = file.optLong("fileSize", 0L);
                image.width = file.optInt("width", 0);
                image.height = file.optInt("height", 0);
                image.remotePathUrl = file.optString("webUrl");
                image.thumbUrl = file.optString("thumbUrl");

                // The image is attached only when it has an id, both URLs and nonzero width and
                // height; otherwise the comment keeps no attachment even though its file data was
                // read.
                if (!TextUtils.isEmpty(image.fileId)
                        && !TextUtils.isEmpty(image.remotePathUrl)
                        && !TextUtils.isEmpty(image.thumbUrl)
                        && image.width != 0
                        && image.height != 0) {

                    comment.setAttachment(image);
                }
            }

            return comment;
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return null;
    }

    @Override
    public FeedResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            JSONArray commentsJson = json.optJSONArray("feedComments");
            if (commentsJson != null) {
                for (int i = 0; i < commentsJson.length(); i++) {
                    JSONObject commentJson = commentsJson.getJSONObject(i);
                    TTTalkContent.FeedComment comment = parseComment(commentJson);
                    // A null from parseComment skips that entry and the loop continues, but the
                    // response is already marked failed.
                    if (comment != null) {
                        this.comments.add(comment);
                        this.commentIds.add(comment.commentId);
                    }

                    if (Logger.enabled && comment != null) {
                        Logger.debug(TAG, "parse - mCommentId=" + comment.commentId + ", mComment=" + comment.comment);
                    }
                }
            }

            JSONArray readsJson = json.optJSONArray("feedReads");
            if (readsJson != null) {
                for (int i = 0; i < readsJson.length(); i++) {
                    JSONObject readJson = readsJson.getJSONObject(i);
                    String user = readJson.optString("userId");
                    // Entries with a missing or empty userId are dropped; the same id can appear
                    // more than once because a list is used.
                    if (TextUtils.isEmpty(user) == false)
                        this.readUserIds.add(user);
                }
            }

            JSONArray symsJson = json.optJSONArray("feedSymps");
            if (symsJson != null) {
                for (int i = 0; i < symsJson.length(); i++) {
                    JSONObject symJson = symsJson.getJSONObject(i);
                    String user = symJson.optString("userId");
                    if (TextUtils.isEmpty(user) == false)
                        this.symptomUserIds.add(user);
                }
            }

            if (Logger.enabled) {
                Logger.debug(TAG, "parse - mComments Count=" + this.comments.size());
            }

        } catch (Exception e) {
            // A failure midway keeps whatever was parsed before it in the lists.
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

}
