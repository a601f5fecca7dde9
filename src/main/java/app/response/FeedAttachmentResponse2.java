package app.response;

import app.log.Logger;

import org.json.JSONObject;

public class FeedAttachmentResponse2 extends BaseResponse {
    public int fileSeq;

    @Override
    public FeedAttachmentResponse2 parse(final String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            String fileKey = json.optString("fileKey");
            // -1 marks an absent or non-numeric fileSeq. Only fileSeq is kept on the response.
            int fileSeq = json.optInt("fileSeq", -1);
            this.fileSeq = fileSeq;
            String thumbUrl = json.optString("thumbUrl");
            String webUrl = json.optString("webUrl");

        } catch (Exception e) {
            Logger.error("ResponseFeedAttachment", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
