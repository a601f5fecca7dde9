package response;

import com.lorsatix.mthink.store.TTTalkContent.CalendarEvent;
import com.lorsatix.mthink.store.TTTalkContent.Feed;

import org.json.JSONObject;

/**
 * Reads the feed or schedule event that a push notification carries in its "contents": the feed
 * fields as Feed.fromJson reads them, the sender's name and thumb, and the event's start and end.
 */
public class CalendarEventParser {

    public CalendarEvent parse(JSONObject json) {
        CalendarEvent event = new CalendarEvent();
        Feed feed = Feed.fromJson(json);
        if (feed != null) {
            event.copyFrom(feed);
        }
        event.eventId = event.feedId;
        event.userName = json.optString("senderName");
        event.thumbUrl = json.optString("thumbUrl");
        JSONObject schedule = json.optJSONObject("event");
        if (schedule != null) {
            event.eventStart = schedule.optLong("eventStart", 0L);
            event.eventEnd = schedule.optLong("eventEnd", 0L);
            event.eventAllday = schedule.optBoolean("eventAllday", false);
        }
        event.startTime = event.eventStart;
        event.endTime = event.eventEnd;
        return event;
    }
}
