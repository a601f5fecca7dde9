/*
 * Parses one notice's full detail into a NoticeDetail held by this response, including its list of
 * attached files. Absent text fields stay null, flags and counts default to false or 0, and
 * readCount is adjusted for the current read.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeDetailResponse extends BaseResponse {
    private static String TAG = "ResponseNoticeDetail";

    private TTTalkContent.NoticeDetail detail = new TTTalkContent.NoticeDetail();

    public NoticeDetailResponse() {
        super();
    }

    public TTTalkContent.NoticeDetail getDetail() {
        return this.detail;
    }

    @Override
    public NoticeDetailResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            this.detail.noticeId = json.optString("notiMsgId", null);
            this.detail.senderId = json.optString("sendUserId", null);
            this.detail.sender = json.optString("sendUserName", null);
            this.detail.title = json.optString("notiTitle", null);
            this.detail.message = json.optString("notiMessage", null);
            // readYn and htmlYn count as true only when exactly 1.
            this.detail.read = json.optInt("readYn", 0) == 1;
            // Raw server count, adjusted below: readYn 0 with readCnt 4 ends as 5, while readYn 1
            // keeps 4.
            this.detail.readCount = json.optInt("readCnt", 0);
            this.detail.html = json.optInt("htmlYn", 0) == 1;
            this.detail.timestamp = json.optLong("issueDatetime", 0L);

            // an unread notice counts this read as well
            if (!this.detail.read)
                this.detail.readCount++;

            JSONArray attachFiles = json.optJSONArray("files");
            if (attachFiles != null) {
                for (int i = 0; i < attachFiles.length(); i++) {
                    JSONObject file = attachFiles.getJSONObject(i);
                    // Each file becomes a NoticeFile; a missing name becomes "Unknown.dat", a
                    // missing size 0, and a missing id or URL an empty string.
                    TTTalkContent.NoticeDetail.NoticeFile attach = new TTTalkContent.NoticeDetail.NoticeFile();
                    String fileId = file.optString("fileId");
                    attach.id = fileId;
                    String fileName = file.optString("fileName", "Unknown.dat");
                    attach.label = fileName;
                    long fileSize = file.optLong("fileSize", 0L);
                    attach.fileSize = fileSize;
                    String webUrl = file.optString("webUrl");
                    attach.url = webUrl;

                    this.detail.addItem(attach);
                }
            }
        } catch (Exception e) {
            // A failure partway leaves the fields and files parsed so far in detail.
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
