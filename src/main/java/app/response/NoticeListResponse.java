/*
 * Parses a page of notice summaries into a list plus the server's unread count. Each entry becomes
 * a Notice carrying id, sender name, title, time, read count and read flag.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListResponse extends BaseResponse {

    private static String TAG = "ResponseNotice";
    private ArrayList<TTTalkContent.Notice> notices = new ArrayList<TTTalkContent.Notice>();
    private int unreadCount = 0;

    public NoticeListResponse() {
        super();
    }

    public int getNoticeCount() {
        return this.notices.size();
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public ArrayList<TTTalkContent.Notice> getNotices() {
        return this.notices;
    }

    @Override
    public NoticeListResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            // Read before the list, so it is kept even when the list is absent or a later entry
            // fails.
            this.unreadCount = json.optInt("unreadCount", 0);

            JSONArray array = json.optJSONArray("list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject arrayJson = array.getJSONObject(i);
                    TTTalkContent.Notice notice = new TTTalkContent.Notice();
                    notice.noticeId = arrayJson.optString("notiMsgId");
                    arrayJson.optString("sendUserId");
                    notice.sender = arrayJson.optString("sendUserName");
                    notice.title = arrayJson.optString("notiTitle");
                    notice.timestamp = arrayJson.optLong("issueDatetime", 0L);
                    notice.readCount = arrayJson.optInt("readCnt", 0);
                    // True only when readYn is exactly 1.
                    notice.read = (arrayJson.optInt("readYn", 0) == 1);
                    // type receives the fileCnt value, defaulting to 0 when absent.
                    notice.type = arrayJson.optInt("fileCnt", 0);

                    this.notices.add(notice);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
