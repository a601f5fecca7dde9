/*
 * Copies the feed id and the registration and update timestamps from a share-post reply into the
 * caller's CalendarEvent, which the getters then read. Missing keys give an empty id and zero
 * times. Malformed JSON is logged and recorded through markFailed, and parse returns this either
 * way.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import logging.Logger;

public class ResponseFeedSharePost extends BaseResponse {

    private static String TAG = "ResponseFeedSharePost";

    private final TTTalkContent.CalendarEvent feed;

    public ResponseFeedSharePost(TTTalkContent.CalendarEvent feed_) {
        super();
        this.feed = feed_;
    }

    public long getRegDatetime() {
        return this.feed.createDate;
    }

    public long getUpdDatetime() {
        return this.feed.updateDate;
    }
    public String getFeedId() {
        return this.feed.feedId;
    }

    /**
     * Writes straight into the caller's event, so a later failure still leaves any fields already
     * assigned.
     */
    public ResponseFeedSharePost parse(String response) {

        try {
            JSONObject jsonObj = new JSONObject(response);
            this.feed.feedId =jsonObj.optString("feedId");
            this.feed.createDate =jsonObj.optLong("regDatetime");
            this.feed.updateDate =jsonObj.optLong("updDatetime");
        }
        catch (Exception ex) { Logger.error(TAG,"parse - Exception="+ex.getMessage(),ex); super.markFailed(ex); }

        return this;
    }

}
