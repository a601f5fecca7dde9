/*
 * Parses the notification list into Notification objects and keeps the server's current time. Each
 * entry's message is handed to Notification.parse together with the ContentStore, and the
 * resulting type decides whether it is kept. Group invite, join-accept and join-request entries
 * are always kept and marked read; other non-notice entries are dropped when sent by the signed-in
 * user or when they are install, uninstall or user-change events.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import config.AppConfig;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResponse extends BaseResponse {

    private static String TAG = "ResponseNotification";
    private ArrayList<TTTalkContent.Notification> notifications = new ArrayList<TTTalkContent.Notification>();
    private long nowDatetime = 0L;

    public long getNowDatetime() {
        return this.nowDatetime;
    }

    public ArrayList<TTTalkContent.Notification> getNotifications() {
        return this.notifications;
    }

    @Override
    public NotificationResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // Set before the list is checked, so it survives a missing list.
            this.nowDatetime = json.optLong("nowDatetime");

            JSONArray array = json.optJSONArray("list");
            if (array == null) {
                // 파싱할 객체가 없음
                return this;
            }

            TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
            for (int i = 0; i < array.length(); i++) {
                JSONObject arrayJson = array.getJSONObject(i);

                String pushId = arrayJson.optString("pushId");

                String regUserId = arrayJson.optString("regUserId");

                int eventType = arrayJson.optInt("eventType");

                // A missing alarmTimestamp falls back to the device clock at parse time.
                long pushDatetime = arrayJson.optLong("alarmTimestamp", System.currentTimeMillis());

                // readYn and delYn are compared as strings, so only "1" counts as true.
                boolean pushReadYn = ("1".equals(arrayJson.optString("readYn", "0")));

                boolean pushDelYn = ("1".equals(arrayJson.optString("delYn", "0")));

                String message = arrayJson.optString("message", null);

                // Entries with a missing or empty message are skipped before any Notification is
                // built.
                if (TextUtils.isEmpty(message)) {
                    Logger.debug(TAG, "ResponseNotification parse - message is empty");
                    continue;
                }

                TTTalkContent.Notification noti = new TTTalkContent.Notification().parse(store, regUserId, message, pushDatetime);
                if (noti.type == TTTalkContent.Notification.TYPE_GROUP_INVITE || noti.type == TTTalkContent.Notification.TYPE_GROUP_JOIN_ACCEPT || noti.type == TTTalkContent.Notification.TYPE_GROUP_JOIN_REQ) {
                    noti.contentId = pushId;

                    // Group entries are forced to read whatever readYn says.
                    noti.read = true;
                    noti.deleted = pushDelYn;

                    noti.timestamp = pushDatetime;

                    this.notifications.add(noti);
                    continue;
                }

                // Notice posts bypass both filters, so they are kept even when posted by the
                // current user.
                if (noti.type != TTTalkContent.Notification.TYPE_NOTICE_POST) {
                    if (noti.isSameUser(AppConfig.UserSession.getUserId())) {
                        continue;
                    }
                    if (noti.type == TTTalkContent.Notification.TYPE_INSTALL || noti.type == TTTalkContent.Notification.TYPE_UNINSTALL || noti.type == TTTalkContent.Notification.TYPE_USER_CHANGE) {
                        continue;
                    }
                }

                noti.contentId = pushId;

                noti.read = pushReadYn;
                noti.deleted = pushDelYn;

                noti.timestamp = pushDatetime;

                this.notifications.add(noti);
            }

        } catch (JSONException je) {
            Logger.error(TAG, "parse - JSONException=" + je.getMessage(), je);
            markFailed(je);
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
