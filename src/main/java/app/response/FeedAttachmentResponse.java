/*
 * Reads the web and thumbnail URLs of an uploaded feed attachment from a JSON reply and marks the
 * response failed when parsing throws.
 */
package app.response;

import org.json.JSONObject;

import logging.Logger;

public class FeedAttachmentResponse extends BaseResponse {

    public String webUrl;

    public String thumbUrl;


    @Override
    public FeedAttachmentResponse parse(String jsonData) {

        try {

            JSONObject jo = new JSONObject(jsonData);

            String fileKey = jo.optString("fileKey");
            int fileSeq = jo.optInt("fileSeq", -1);

            // optString without a fallback gives "" for missing keys, so both URLs are non-null
            // after a successful parse.
            thumbUrl = jo.optString("thumbUrl");
            webUrl = jo.optString("webUrl");

        } catch (Exception e) {
            Logger.error("ResponseFeedAttachment", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
