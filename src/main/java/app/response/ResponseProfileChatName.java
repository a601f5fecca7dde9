/*
 * Reads the one-to-one chat name from a profile reply. getChatName returns null until parse finds
 * the key.
 */
package app.response;

import org.json.JSONObject;

import logging.Logger;

public class ResponseProfileChatName extends BaseResponse {

    private static String TAG = "ResponseProfileChatName";

    private String chatName = null;

    public ResponseProfileChatName() {
        super();
    }

    public String getChatName() {
        return this.chatName;
    }

    @Override
    public ResponseProfileChatName parse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Passing null as the default makes an absent key yield null rather than an empty
            // string.
            this.chatName = jsonObj.optString("oneToOneChatName", null);
        } catch (Exception ex) {
            Logger.error(TAG, "parse - Exception=" + ex.getMessage(), ex);
        }
        return this;
    }

}
