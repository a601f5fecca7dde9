/*
 * Fills an existing CalendarEvent from a feed-detail JSON reply. The event's id and timestamps are
 * copied in first. Then each entry in the "files" array is matched to an attachment the event
 * already holds, and that attachment's server-side fields are filled. The caller supplies the
 * event and parse writes into it in place, so getFeedId and the date getters reflect the reply
 * only after parse has run. Any exception is logged and recorded through markFailed, and parse
 * still returns this.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ResponseFeedDetail extends BaseResponse {

    private static String TAG = "ResponseFeed";

    /**
     * The caller's own event object: parse mutates it directly, so every change is visible to
     * whoever passed it in.
     */
    private final TTTalkContent.CalendarEvent feed;

    public ResponseFeedDetail(TTTalkContent.CalendarEvent feed_) {
        this.feed = feed_;
    }

    /**
     * Linear search over the event's file attachments that returns the first one whose fileSeq
     * equals seq_, or null when none does. With duplicate sequence numbers, only the earliest
     * match is ever updated.
     */
    private TTTalkContent.FeedAttachFile findAttachFile(int seq_) {
        for( TTTalkContent.FeedAttachFile file_ : feed.getFiles()) {
            if(file_.fileSeq == seq_)
                return file_;
        }
        return null;
    }

    /**
     * Same search over the event's images. parse also uses it to find videos, so videos are looked
     * up among the image attachments rather than in a list of their own.
     */
    private TTTalkContent.FeedAttachImage findAttachImage(int seq_) {
        for( TTTalkContent.FeedAttachImage image_ : feed.getImages()) {
            if(image_.fileSeq == seq_)
                return image_;
        }
        return null;
    }

    public long getRegDatetime() {
        return this.feed.createDate;
    }

    public long getUpdDatetime() {
        return this.feed.updateDate;
    }

    public String getFeedId() { return this.feed.feedId; }

    /**
     * Fields are assigned as they are read, so an exception partway through leaves the event
     * partly updated: the id and dates may already be written while later attachments are not.
     */
    @Override
    public ResponseFeedDetail parse(String response_) {

        try {
            JSONObject jsonObj = new JSONObject(response_);
            // feedId is set before the attachment loop because every branch below copies it into
            // the attachment it fills. A missing key gives an empty string, and missing dates give
            // 0.
            this.feed.feedId =jsonObj.optString("feedId");
            this.feed.createDate =jsonObj.optLong("regDatetime");
            this.feed.updateDate =jsonObj.optLong("updDatetime");

            JSONObject gpsInfo = jsonObj.optJSONObject("gpsInfo");
            if(gpsInfo != null) {
                double latitude  = gpsInfo.optDouble("latitude", 0.0);
                double longitude = gpsInfo.optDouble("longitude", 0.0);
                String addr      = gpsInfo.optString("addr");
            }
            // Without a "files" array, no attachment is touched. An entry that is not a JSON
            // object makes getJSONObject throw, which ends the loop and marks the response failed.
            JSONArray array = jsonObj.optJSONArray("files");
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject atth = array.getJSONObject(i);
                    // Defaults to -1 when "seq" is absent, so such an entry matches only an
                    // attachment whose sequence is -1.
                    int seq         = atth.optInt("seq", -1);
                    int contentType = atth.optInt("contentType");

                    // contentType picks which local attachment to fill: 10 a file, 20 an image, 30
                    // a video found through the image search, and 50 the event's place. Any other
                    // value is ignored, including a missing key, which optInt turns into 0.
                    switch(contentType) {
                        case 10: {
                            TTTalkContent.FeedAttachFile file_ = findAttachFile(seq);
                            if(file_ != null) {
                                file_.feedId   = this.feed.feedId;
                                file_.fileId   = atth.optString("fileId");
                                // A missing fileName becomes "Unknown.dat", and a missing fileSize
                                // becomes 0.
                                file_.fileName = atth.optString("fileName", "Unknown.dat");
                                file_.fileSize = atth.optLong("fileSize", 0L);
                                file_.remoteFileUrl   = atth.optString("webUrl");
                            }
                            break;
                        }
                        case 20: {
                            final TTTalkContent.FeedAttachImage image_ = findAttachImage(seq);
                            if(image_ != null) {
                                image_.feedId   = this.feed.feedId;
                                image_.fileId   = atth.optString("fileId");
                                image_.fileName = atth.optString("fileName", "Unknown.dat");
                                image_.fileSize = atth.optLong("fileSize", 0L);
                                image_.remotePathUrl   = atth.optString("webUrl");
                                image_.thumbUrl = atth.optString("thumbUrl");
                            }
                            break;
                        }
                        case 30: {
                            TTTalkContent.FeedAttachVideo video = (TTTalkContent.FeedAttachVideo) findAttachImage(seq);
                            if(video != null) {
                                video.feedId   = this.feed.feedId;
                                video.fileId   = atth.optString("fileId");
                                video.fileName = atth.optString("fileName", "Unknown.dat");
                                video.fileSize = atth.optLong("fileSize", 0L);
                                video.remotePathUrl   = atth.optString("webUrl");
                                video.thumbUrl = atth.optString("thumbUrl");
                            }
                            break;
                        }
                        case 50: {
                            // The place is not matched by seq: the event's single place is filled
                            // whatever the entry's seq is, and nothing happens if the event has no
                            // place.
                            final TTTalkContent.FeedAttachPlace place_ = this.feed.getPlace();
                            if(place_ != null) {
                                place_.feedId   = this.feed.feedId;
                                place_.fileId   = atth.optString("fileId");
                                place_.fileName = atth.optString("fileName", "Unknown.dat");
                                place_.fileSize = atth.optLong("fileSize", 0L);
                                place_.remoteUrl   = atth.optString("webUrl");
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) { Logger.error(TAG,"parse - Exception="+ex.getMessage(),ex); super.markFailed(ex); }

        // Returns this even after a failure, so callers learn about errors from the state recorded
        // by markFailed, not from the return value.
        return this;
    }

}
