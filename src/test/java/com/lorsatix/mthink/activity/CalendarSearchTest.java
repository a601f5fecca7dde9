/*
 * Drives the whole app through AppDriver as stub users: one user posts calendar events or feeds,
 * through the compose screen or straight to the server with AppDriver.actAs, and another session
 * opens the calendar tab or the search screen and checks what is listed, highlighted and opened.
 * Chat content arrives by publishing a room message with a Paho MQTT client to the stub server's
 * broker. Helpers select the calendar tab at Prefs position 3, type into the search field and
 * return the list of the visible search page, and poll with waitFor, which idles the app until a
 * condition holds or fifteen seconds pass.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.settings.Prefs;
import testutil.AppDriver;

/** The calendar tab, and the search of chat rooms, calendar events and feeds. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSearchTest {

    @Test
    public void eventPostedWithADateShowsInTheCalendarTabOfAnotherMemberAndOpens() {
        TTTalkMainActivity main = AppDriver.start("alice");
        PostListFragment calendar = calendarTab(main);
        // The compose button of the calendar tab opens the feed composer.
        calendar.getView().findViewById(R.id.btn_compose).performClick();
        FeedComposeActivity compose = AppDriver.next(FeedComposeActivity.class);
        // A recipient group has to be picked before the post can be sent.
        FeedTimelineTest.pickRecipient(compose, "Events team");
        ((EditText) compose.findViewById(R.id.edit_feed_input)).setText("Team picnic");
        // The title bar's right button sends the post.
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();

        // A second session as another user, whose calendar must list the event.
        TTTalkMainActivity other = AppDriver.start("bruno");
        PostListFragment brunos = calendarTab(other);
        ListView events = brunos.getView().findViewById(R.id.list_view);
        // Polled because the event reaches the other session asynchronously.
        waitFor(() -> FeedTimelineTest.textView(events, "Team picnic") != null);
        // The row is the text view's parent; its child index serves as the adapter position while
        // the list is scrolled to its top.
        int row = events.indexOfChild((View) FeedTimelineTest.textView(events, "Team picnic").getParent());
        events.performItemClick(events.getChildAt(row), row, 0);
        AppDriver.next(FeedDetailActivity.class);
    }

    @Test
    public void eventWrittenWithATitleShowsTheTitleInTheEventSearch() {
        TTTalkMainActivity main = AppDriver.start("alice");
        calendarTab(main).getView().findViewById(R.id.btn_compose).performClick();
        FeedComposeActivity compose = AppDriver.next(FeedComposeActivity.class);
        FeedTimelineTest.pickRecipient(compose, "Events team");
        ((EditText) compose.findViewById(R.id.edit_feed_title)).setText("Harbour walk");
        ((EditText) compose.findViewById(R.id.edit_feed_input)).setText("Meet at the pier");
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        // On the main screen the title bar's right button opens search.
        main.findViewById(R.id.title_right_button).performClick();
        SearchActivity search = AppDriver.next(SearchActivity.class);
        // A word of the body finds the event, listed under its title; the screen text is the
        // failure message.
        assertNotNull(AppDriver.screenText(search), FeedTimelineTest.textView(type(search, "pier"), "Harbour walk"));
    }

    @Test
    public void feedFoundByAWordOfItsTextIsHighlightedAndOpened() throws Exception {
        // Posted by another user directly to the server, to the same recipient group that
        // postEvent uses.
        AppDriver.actAs("bruno", "/api/feed/post", new JSONObject().put("message", "Rowing regatta on Sunday")
                .put("sumupText", "Rowing regatta on Sunday").put("recipients", new JSONArray().put(new JSONObject()
                        .put("recipientId", "G2").put("recipientType", 20))));
        TTTalkMainActivity main = AppDriver.start("alice");
        // Tab position 0 is selected so the app loads feeds.
        main.selectTab(Prefs.getInstance().getPosition(0));
        // Waits until the local store holds the feed, so search can find it.
        waitFor(() -> ContentStore.getInstance().getFeedsLimited("alice", 50).stream().anyMatch(f -> f.sumupText.contains("regatta")));
        main.findViewById(R.id.title_right_button).performClick();
        SearchActivity search = AppDriver.next(SearchActivity.class);
        ListView list = type(search, "regatta");
        TextView content = FeedTimelineTest.textView(list, "Rowing regatta on Sunday");
        assertNotNull(AppDriver.screenText(search), content);
        // The matched word must carry exactly one style span.
        assertHighlighted(content, "regatta");
        // A feed posted moments ago shows the "just now" time text.
        assertNotNull(AppDriver.screenText(search), FeedTimelineTest.textView(list, search.getString(R.string.time_just_now)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.next(FeedDetailActivity.class);
    }

    @Test
    public void chatRoomFoundByItsLastMessageOpens() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        // A random topic gives a new room on each run, and keys its unread count.
        String topic = "chat/" + UUID.randomUUID();
        MqttClient bruno = new MqttClient(AppDriver.server().getMqttUrl(), "bruno-" + UUID.randomUUID(), new MemoryPersistence());
        bruno.connect(new MqttConnectOptions());
        // Published with QoS 1 and not retained; members names the receiving user.
        bruno.publish(topic, new JSONObject().put("topic", topic).put("msgId", UUID.randomUUID().toString()).put("senderId", "bruno")
                .put("msgType", 1).put("contentType", 1).put("content", "Kayak rental is booked").put("msgTime", System.currentTimeMillis())
                .put("roomType", 20).put("members", "alice").toString().getBytes("UTF-8"), 1, false);
        bruno.disconnect();
        // An unread count under the topic shows that the app received and stored the message.
        waitFor(() -> ContentStore.getInstance().getUnreadCounts().containsKey(topic));

        main.selectTab(Prefs.getInstance().getPosition(1));
        AppDriver.idle();
        main.findViewById(R.id.title_right_button).performClick();
        SearchActivity search = AppDriver.next(SearchActivity.class);
        ListView list = type(search, "kayak");
        TextView message = FeedTimelineTest.textView(list, "Kayak rental is booked");
        assertNotNull(AppDriver.screenText(search), message);
        // Searched in lower case but highlighted as written, so matching ignores case.
        assertHighlighted(message, "Kayak");
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChattActivity room = AppDriver.next(ChattActivity.class);
        assertTrue(AppDriver.screenText(room), AppDriver.screenText(room).contains("Kayak rental is booked"));
    }

    @Test
    public void eventFoundFromTwoCharactersOpensAndNoMatchEndsTheLoadingFooter() throws Exception {
        // The event starts one day (86400000 ms) ahead.
        postEvent("Pottery class", System.currentTimeMillis() + 86400000L);
        TTTalkMainActivity main = AppDriver.start("alice");
        waitFor(() -> ContentStore.getInstance().getEventFeeds(null).stream().anyMatch(f -> "Pottery class".equals(f.sumupText)));
        calendarTab(main);
        main.findViewById(R.id.title_right_button).performClick();
        SearchActivity search = AppDriver.next(SearchActivity.class);
        // A single character lists nothing.
        assertEquals(0, type(search, "P").getCount());
        // A substring from inside a word matches, not only a prefix.
        ListView list = type(search, "ttery");
        TextView name = FeedTimelineTest.textView(list, "Pottery class");
        assertNotNull(AppDriver.screenText(search), name);
        assertHighlighted(name, "ttery");
        // The row also shows the poster's display name.
        assertNotNull(AppDriver.screenText(search), FeedTimelineTest.textView(list, "Bruno"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.next(FeedDetailActivity.class);

        // With no match, the list's footer ends on the empty-state text.
        type(search, "zzqx");
        assertTrue(AppDriver.screenText(search), AppDriver.screenText(search).contains(search.getString(R.string.load_state_empty)));
    }

    @Test
    public void refreshBringsEventsPostedSinceInStartOrder() throws Exception {
        // The tab is opened before posting, so neither event is in its first load.
        PostListFragment calendar = calendarTab(AppDriver.start("alice"));
        // Posted in reverse of start order: three days ahead, then two.
        postEvent("Choir rehearsal", System.currentTimeMillis() + 3 * 86400000L);
        postEvent("Board games night", System.currentTimeMillis() + 2 * 86400000L);
        AppDriver.idle();
        ListView list = calendar.getView().findViewById(R.id.list_view);
        java.util.List<String> events = new java.util.ArrayList<>();
        // Rereads the adapter on each call, so it sees the list after refresh.
        BooleanSupplier listed = () -> {
            events.clear();
            for (int i = 0; i < list.getCount(); i++) {
                events.add(((PostListFragment.EventItem) list.getItemAtPosition(i)).feed.sumupText);
            }
            return events.contains("Choir rehearsal");
        };
        // Before refresh the later post is not listed yet.
        assertFalse(listed.getAsBoolean());
        calendar.getView().findViewById(R.id.btn_refresh).performClick();
        waitFor(listed);
        // Both events must be present, with the earlier start listed first.
        assertTrue(events.toString(), -1 < events.indexOf("Board games night") && events.indexOf("Board games night") < events.indexOf("Choir rehearsal"));
    }

    /** bruno posts an event of an hour to the events team. */
    private static void postEvent(String name, long start) throws Exception {
        // Each event lasts 3600000 ms, one hour from its start.
        AppDriver.actAs("bruno", "/api/feed/post", new JSONObject().put("message", name).put("sumupText", name).put("title", name)
                .put("event", new JSONObject().put("eventStart", start).put("eventEnd", start + 3600000L))
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20))));
    }

    private static PostListFragment calendarTab(TTTalkMainActivity main) {
        // Returns the first PostListFragment among the activity's fragments after the tab is
        // shown.
        main.selectTab(Prefs.getInstance().getPosition(3));
        AppDriver.idle();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PostListFragment) {
                return (PostListFragment) f;
            }
        }
        throw new AssertionError("no calendar tab");
    }

    /** Types the text into the search field and returns the shown page's list. */
    private static ListView type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edit_text_search)).setText(text);
        // Idling lets the search run on the new text.
        AppDriver.idle();
        for (androidx.fragment.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            // The first fragment that is not hidden is taken as the shown page.
            if (!f.isHidden()) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no search page shown");
    }

    private static void assertHighlighted(TextView view, String match) {
        Spanned text = (Spanned) view.getText();
        // First case-insensitive occurrence of the match in the shown text.
        int start = text.toString().toLowerCase().indexOf(match.toLowerCase());
        // Exactly one CharacterStyle span must cover the match's range.
        assertEquals(1, text.getSpans(start, start + match.length(), CharacterStyle.class).length);
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        // Checked once more after the loop so a timeout fails here.
        assertTrue("timed out", done.getAsBoolean());
    }
}
