/*
 * Builds a ContactInfo from a user JSON object through ChannelManager.JsonParser and keeps it in
 * the public user field.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import app.chat.ChannelManager;
import logging.Logger;

public class ResponseUser extends BaseResponse {

    public TTTalkContent.ContactInfo user = null;

    public ResponseUser() { }

    /**
     * Can be called directly with an already-parsed JSONObject. On an exception it logs, marks
     * failure and returns null without assigning user.
     */
    public TTTalkContent.ContactInfo parseUser(JSONObject jsonObj) {
        try {
            return this.user = ChannelManager.JsonParser.parseUser(jsonObj);

        } catch(Exception ex) { Logger.error("ResponseUser","parse - Exception="+ex.getMessage(), ex); super.markFailed(ex); }
        return null;
    }

    @Override
    public ResponseUser parse(String response) {

        try {
            JSONObject jsonObj = new JSONObject(response);
            // Reassigns user from parseUser's result, so a failed inner parse leaves user null
            // even though parseUser itself skipped the assignment.
            this.user = parseUser(jsonObj);

        } catch(Exception ex) { Logger.error("ResponseUser","parse - Exception="+ex.getMessage(), ex); super.markFailed(ex); }

        return this;
    }

}
