/*
 * Reads an upload reply, keeping the web URL and, for content types 20 and 30, the thumbnail URL
 * from the addThumbFile object.
 */
package app.response;

import logging.Logger;

import org.json.JSONObject;

public class UploadResponse extends BaseResponse {

    public String thumbUrl;
    public String webUrl;


    @Override
    public UploadResponse parse(final String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            int contentType = json.optInt("contentType");
            // Any other type, including 10 and a missing value read as 0, leaves thumbUrl null.
            switch (contentType) {
                default:
                case 10:
                    break;
                case 20:
                case 30:
                    // For types 20 and 30 a missing addThumbFile object throws here, which the
                    // catch turns into a failed response with webUrl unset.
                    JSONObject addThumbFile = json.optJSONObject("addThumbFile");
                    this.thumbUrl = addThumbFile.optString("thumbUrl");
                    break;
            }

            String fileName = json.optString("fileName");
            String fileExt = json.optString("fileExt");
            this.webUrl = json.optString("webUrl");

        } catch (Exception e) {
            Logger.error("ResponseChattUpload", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
