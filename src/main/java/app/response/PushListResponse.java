/*
 * Lets the ResponseStatus base read its part of the reply, then turns each element of an optional
 * "list" array into a Notification built through the shared content store. A reply without a list
 * leaves notifications empty without a failure. A parse error marks the response failed and is
 * logged.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import logging.Logger;

/** The pushes kept for this user on the server, each read as a notification. */
public class PushListResponse extends ResponseStatus {

    private final ArrayList<TTTalkContent.Notification> notifications = new ArrayList<TTTalkContent.Notification>();

    public ArrayList<TTTalkContent.Notification> getNotifications() {
        return notifications;
    }

    @Override
    public PushListResponse parse(String content) {
        // Runs before the list parsing, so the base part is read even when the list later fails.
        super.parse(content);
        try {
            // optJSONArray gives null when "list" is absent. The loop condition checks for null,
            // so that case simply yields no entries.
            JSONArray list = new JSONObject(content).optJSONArray("list");
            TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject push = list.getJSONObject(i);
                // message is required and throws when missing. regUserId is optional. A push
                // without alarmTimestamp is stamped with the current time.
                TTTalkContent.Notification notification = new TTTalkContent.Notification().parse(store, push.optString("regUserId"),
                        push.getString("message"), push.optLong("alarmTimestamp", System.currentTimeMillis()));
                // kept under the server's push id, which the centre's delete and answers send back
                notification.contentId = push.optString("pushId");
                notifications.add(notification);
            }
        } catch (Exception e) {
            markFailed(e);
            Logger.error("PushListResponse", "parse - Exception=" + e.getMessage(), e);
        }
        return this;
    }
}
