/*
 * Merges a feed-sync reply into the caller's FeedPost record and can then write that record back
 * through its update method. parse copies the timestamps and, for each "files" entry, fills the
 * matching attachment the record already holds: found by sequence number, or for places, the
 * record's single place. The feed id is never read from the reply. Attachments receive the id the
 * record already had. save persists whatever state parse left, including a partial update if
 * parsing stopped midway.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;
import api.UrlBuilder;

public class ResponseFeedSync extends BaseResponse {

    private static String TAG = "ResponseFeed";

    /**
     * Owned by the caller: parse mutates this object and save persists it, so this one object
     * carries the results between the two calls.
     */
    private final UrlBuilder.FeedPost feedRecord;

    public ResponseFeedSync(UrlBuilder.FeedPost feed_) {
        this.feedRecord = feed_;
    }

    /**
     * Returns the first file in the record whose fileSeq equals seq_, or null. With duplicate
     * sequence numbers, only the earliest match is ever updated.
     */
    private TTTalkContent.FeedAttachFile findAttachFile(int seq_) {
        for( TTTalkContent.FeedAttachFile file_ : this.feedRecord.getFiles()) {
            if(file_.fileSeq == seq_)
                return file_;
        }
        return null;
    }

    /**
     * Same search over the record's images. Case 30 in parse also finds videos here, so videos
     * must be held among the images to be updated.
     */
    private TTTalkContent.FeedAttachImage findAttachImage(int seq_) {
        for( TTTalkContent.FeedAttachImage image_ : this.feedRecord.getImages()) {
            if(image_.fileSeq == seq_)
                return image_;
        }
        return null;
    }

    @Override
    public ResponseFeedSync parse(String response_) {

        try {
            JSONObject jsonObj = new JSONObject(response_);

            // Only the dates come from the reply; the record's existing feedId is kept and is the
            // value copied into each attachment below.
            this.feedRecord.createDate = jsonObj.optLong("regDatetime");
            this.feedRecord.updateDate = jsonObj.optLong("updDatetime");

            JSONObject gpsInfo = jsonObj.optJSONObject("gpsInfo");
            if(gpsInfo != null) {
                double latitude  = gpsInfo.optDouble("latitude", 0.0);
                double longitude = gpsInfo.optDouble("longitude", 0.0);
                String addr      = gpsInfo.optString("addr");
            }

            JSONArray array = jsonObj.optJSONArray("files");
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject atth = array.getJSONObject(i);
                    // A missing "seq" gives -1, which matches only an attachment whose sequence is
                    // -1.
                    int seq         = atth.optInt("seq", -1);
                    int contentType = atth.optInt("contentType");

                    // 10 fills a file, 20 an image, 30 a video, and 50 the place. Any other
                    // contentType, including a missing one (optInt yields 0), leaves everything
                    // untouched.
                    switch(contentType) {
                        case 10: {
                            TTTalkContent.FeedAttachFile file_ = findAttachFile(seq);
                            if(file_ != null) {
                                file_.feedId   = this.feedRecord.feedId;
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
                                image_.feedId   = this.feedRecord.feedId;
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
                                video.feedId   = this.feedRecord.feedId;
                                video.fileId   = atth.optString("fileId");
                                video.fileName = atth.optString("fileName", "Unknown.dat");
                                video.fileSize = atth.optLong("fileSize", 0L);
                                video.remotePathUrl   = atth.optString("webUrl");
                                video.thumbUrl = atth.optString("thumbUrl");
                            }
                            break;
                        }
                        case 50: {
                            // Place entries ignore seq and always target the record's single
                            // place, if it has one.
                            final TTTalkContent.FeedAttachPlace place_ = this.feedRecord.getPlace();
                            if(place_ != null) {
                                place_.feedId   = this.feedRecord.feedId;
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

        return this;
    }

    /**
     * Converts the record to ContentValues and passes them to the record's own update method with
     * the given Context. It runs whether or not parse marked a failure.
     */
    public void save(Context context_) {
        this.feedRecord.update(context_, this.feedRecord.toContentValues());
    }
}
