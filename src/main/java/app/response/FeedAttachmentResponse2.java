/*
 * Reads an attachment upload reply and keeps only its file sequence number and web URL; fileKey
 * and thumbUrl are read but not stored.
 */
package app.response;

import logging.Logger;

import org.json.JSONObject;

public class FeedAttachmentResponse2 extends BaseResponse {
    public int fileSeq;
    public String url;

    @Override
    public FeedAttachmentResponse2 parse(final String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            String fileKey = json.optString("fileKey");
            // -1 marks an absent or non-numeric fileSeq. fileSeq and the webUrl are kept on the response.
            int fileSeq = json.optInt("fileSeq", -1);
            this.fileSeq = fileSeq;
            String thumbUrl = json.optString("thumbUrl");
            String webUrl = json.optString("webUrl");
            // An absent webUrl leaves url as an empty string, not null; a malformed body leaves
            // both fields at their defaults and marks the response failed.
            this.url = webUrl;

        } catch (Exception e) {
            Logger.error("ResponseFeedAttachment", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
