/*
 * Drives the feed tab in Robolectric as several users against AppDriver's test server: writing
 * posts with recipients, images and files, liking and unliking, retrying a post that failed to
 * send, tapping a hashtag in a row, unread tracking and the tab's notification badge. Posts are
 * made either through the compose screen or straight through the server API. Results are read from
 * another user's timeline or from the server's feed list JSON. The static helpers find rows and
 * text views by exact text, open the compose screen, pick recipients and write a PNG, and
 * FeedDetailTest calls them as well.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.view.slidingtab.SlidingTabLayout;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.settings.Prefs;
import testutil.AppDriver;

/** The feed tab: writing a post, the timeline, likes, a failed post's retry. */
@RunWith(RobolectricTestRunner.class)
public class FeedTimelineTest {

    @Test
    public void postWithTextAndImageReachesAnotherUsersTimeline() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        FeedComposeActivity compose = openCompose(main);
        pickRecipient(compose, "Events team");
        ((EditText) compose.findViewById(R.id.edit_feed_input)).setText("Lunch at noon #team");
        compose.findViewById(R.id.btn_attach_image).performClick();
        // Attaching starts a picker for a result; answering that same intent with a PNG's file URI
        // plays the gallery's part.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(compose))));
        AppDriver.idle();
        // One child in the attachments layout means the picked image was added exactly once.
        assertEquals(1, ((ViewGroup) compose.findViewById(R.id.layout_attachments)).getChildCount());
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        // The compose screen must finish once the post is sent.
        assertTrue(compose.isFinishing());

        TTTalkMainActivity other = AppDriver.start("bruno");
        View row = rowWithText(other, "Lunch at noon #team");
        assertNotNull(AppDriver.screenText(other), row);
        // The row on bruno's timeline must show its attachment container, so the image reached the
        // server with the post.
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachment_container).getVisibility());
    }

    /**
     * With both an image and a file attached, the row must still show its attachment container for
     * the image.
     */
    @Test
    public void postWithAnImageAndAFileShowsTheImageOnTheTimeline() throws Exception {
        FeedComposeActivity compose = compose("alice", "Floor plan and notes");
        compose.findViewById(R.id.btn_attach_image).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(compose))));
        AppDriver.idle();
        // A small text file in the cache is the document the file picker returns.
        File notes = new File(compose.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "Room 4".getBytes());
        compose.findViewById(R.id.btn_attach_file).performClick();
        pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        AppDriver.idle();
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();

        View row = rowWithText(AppDriver.start("bruno"), "Floor plan and notes");
        assertNotNull(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachment_container).getVisibility());
    }

    /**
     * The count is read as alice, the author, from the feedSymps array on the server after each
     * tap.
     */
    @Test
    public void likeThenUnlikeChangesTheCountOnTheServer() throws Exception {
        String feedId = post("alice", "Coffee machine fixed", "G2");
        TTTalkMainActivity main = AppDriver.start("bruno");
        View row = rowWithText(main, "Coffee machine fixed");
        row.findViewById(R.id.btn_like).performClick();
        AppDriver.idle();
        assertEquals(1, likes("alice", feedId));
        // The row is looked up again after the tap instead of reusing the old view, since the list
        // can rebind its rows when the data changes.
        row = rowWithText(main, "Coffee machine fixed");
        assertTrue(row.findViewById(R.id.btn_like).isSelected());
        row.findViewById(R.id.btn_like).performClick();
        AppDriver.idle();
        assertEquals(0, likes("alice", feedId));
        assertFalse(rowWithText(main, "Coffee machine fixed").findViewById(R.id.btn_like).isSelected());
    }

    @Test
    public void failedPostShowsTheFailedStateAndRetrySendsIt() {
        TTTalkMainActivity main = AppDriver.start("chen");
        FeedComposeActivity compose = openCompose(main);
        pickRecipient(compose, "Engineering");
        ((EditText) compose.findViewById(R.id.edit_feed_input)).setText("Server room closed today");
        // While setTitle holds a loopback address on port 1, the send fails; the test server's
        // base URL is put back before the retry, so the retry reaches the server.
        TTTalkApplication.AppComponent.getActions().setTitle("http://127.0.0.1:1");
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        TTTalkApplication.AppComponent.getActions().setTitle(AppDriver.server().getBaseUrl());
        View row = rowWithText(main, "Server room closed today");
        // A failed post stays on the timeline with its retry button visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_retry).getVisibility());
        // Counts matches by splitting on the text: the piece count minus one is the number of
        // occurrences, so "a X b X c" splits into three pieces for two matches, and 0 means the
        // server never got the post.
        assertEquals(0, AppDriver.actAs("alice", "/api/feed/list", new JSONObject()).optJSONArray("feeds").toString().split("Server room closed").length - 1);
        row.findViewById(R.id.btn_retry).performClick();
        AppDriver.idle();
        // After the retry the button is gone and alice's list contains the post.
        assertEquals(View.GONE, rowWithText(main, "Server room closed today").findViewById(R.id.btn_retry).getVisibility());
        assertTrue(AppDriver.actAs("alice", "/api/feed/list", new JSONObject()).toString().contains("Server room closed today"));
    }

    @Test
    public void hashtagInARowListsTheWritersTaggedPosts() throws Exception {
        compose("alice", "Picnic Saturday #outing bring #snacks").findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        post("alice", "Picnic tables moved", "G2");
        TextView text = rowWithText(AppDriver.start("alice"), "Picnic Saturday #outing bring #snacks").findViewById(R.id.content_text);
        // x is the horizontal position of the character two past the start of #outing, the u,
        // shifted by the left padding; y is one pixel below the top padding, so the tap lands on
        // the first line.
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(text.getText().toString().indexOf("#outing") + 2);
        // A down and an up at the same point make a tap on that character for the text view's
        // touch handling, which must open the writer's tagged posts.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, text.getTotalPaddingTop() + 1, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, text.getTotalPaddingTop() + 1, 0));
        AppDriver.idle();
        String shown = AppDriver.screenText(AppDriver.next(FeedHashTagActivity.class));
        assertTrue(shown, shown.contains("Picnic Saturday #outing bring #snacks"));
        assertFalse(shown, shown.contains("Picnic tables"));
    }

    /** Posts a text feed to a group as the user, straight to the server; returns its id. */
    static String post(String userId, String text, String groupId) throws Exception {
        // Sends the same text as message and sumupText, so rowWithText, which matches on
        // sumupText, finds the post; returns the feedId from the server's reply.
        return AppDriver.actAs(userId, "/api/feed/post", new JSONObject().put("feedType", 0).put("message", text).put("sumupText", text)
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", groupId).put("recipientType", 20)))).getString("feedId");
    }

    static int likes(String userId, String feedId) throws Exception {
        // Counts the entries of the feed's feedSymps array in the user's list, or returns -1 when
        // the feed is not listed.
        JSONArray feeds = AppDriver.actAs(userId, "/api/feed/list", new JSONObject()).getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("feedId").equals(feedId)) {
                return feeds.getJSONObject(i).getJSONArray("feedSymps").length();
            }
        }
        return -1;
    }

    /** The user's compose screen for Events team, the text typed key by key as the tags need. */
    static FeedComposeActivity compose(String userId, String text) {
        FeedComposeActivity compose = openCompose(AppDriver.start(userId));
        pickRecipient(compose, "Events team");
        // Each append fires the input's change listeners for one character, whereas setText would
        // deliver the whole text in a single change.
        for (char typed : text.toCharArray()) {
            ((EditText) compose.findViewById(R.id.edit_feed_input)).getText().append(typed);
        }
        return compose;
    }

    static FeedComposeActivity openCompose(TTTalkMainActivity main) {
        main.findViewById(R.id.btn_compose).performClick();
        AppDriver.idle();
        // The compose screen is the next activity the main screen started.
        return AppDriver.next(FeedComposeActivity.class);
    }

    /** Opens the picker from the recipient field and adds the member shown under the name. */
    static void pickRecipient(androidx.fragment.app.FragmentActivity compose, String name) {
        // The recipient field contains a TextView labelled with the recipient_add string; tapping
        // it adds the picker, taken to be the activity's first fragment.
        textView(compose.findViewById(R.id.edit_to_recipient), compose.getString(R.string.recipient_add)).performClick();
        AppDriver.idle();
        View picker = compose.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = picker.findViewById(R.id.list_member);
        // Clicks each member row currently laid out whose subtree holds a TextView with exactly
        // the name; rows not yet created are not searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textView(list.getChildAt(i), name) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // The done button's enabled state is asserted before it is tapped, with the screen text as
        // message, so a name that was not found fails here.
        assertTrue(AppDriver.screenText(compose), picker.findViewById(R.id.title_right_button).isEnabled());
        picker.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
    }

    static File image(Activity activity) throws Exception {
        // Because the name is fixed, each call overwrites the previous image in the cache.
        File file = new File(activity.getCacheDir(), "picked.png");
        // A real PNG (the test host's Bitmap.compress writes none), whose size the server reads.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The timeline row that shows the text, after a pull to refresh. */
    /** The texts of the posts that the side menu's "Unread posts" lists. */
    private static String unreadPosts(TTTalkMainActivity main) {
        // The title bar's left button opens the side menu, and the entry whose key equals the
        // unread string resource switches the timeline to unread posts.
        main.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        MainScreenTest.clickMenu(main, r -> main.getString(R.string.side_menu_unread_feed).equals(r.key));
        StringBuilder texts = new StringBuilder();
        // Reads the fragment's feedItems rather than its views, so off-screen posts count too;
        // each text is followed by a newline.
        for (com.lorsatix.mthink.store.TTTalkContent.Feed feed : timeline(main).feedItems) {
            texts.append(feed.sumupText).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void anotherUsersPostIsUnreadUntilOpened() throws Exception {
        String feedId = AppDriver.actAs("chen", "/api/feed/post", new JSONObject().put("message", "Choir practice moved")
                .put("sumupText", "Choir practice moved").put("recipients", new JSONArray().put(new JSONObject()
                        .put("recipientId", "G2").put("recipientType", 20)))).getString("feedId");
        TTTalkMainActivity main = AppDriver.start("alice");
        assertTrue(unreadPosts(main).contains("Choir practice moved"));
        rowWithText(main, "Choir practice moved").performClick();
        AppDriver.idle();
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        // The detail receives the feed's id in the tttalk_fragment_feed_id extra.
        assertEquals(feedId, detail.getIntent().getStringExtra("tttalk_fragment_feed_id"));
        detail.finish();
        // back on the main screen: it pauses and resumes, as when the detail closes over it
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        AppDriver.idle();
        assertFalse(unreadPosts(main).contains("Choir practice moved"));
        // The server must record alice, and only alice, as a reader.
        assertTrue(AppDriver.server().data.toString().contains("\"reads\":[\"alice\"]"));
    }

    @Test
    public void anotherUsersNewPostRaisesTheNotificationBadgeWhileTheAppRuns() throws Exception {
        TTTalkMainActivity main = AppDriver.startWithPushes("alice");
        // The badge sits on the tab at the position Prefs gives for 2; count reads its number, or
        // 0 while the badge is hidden.
        TextView badge = ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabView(Prefs.getInstance().getPosition(2)).findViewById(R.id.tab_badge_text);
        java.util.function.IntSupplier count = () -> badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
        int before = count.getAsInt();
        AppDriver.actAs("chen", "/api/feed/post", new JSONObject().put("message", "Bus leaves at eight").put("sumupText", "Bus leaves at eight")
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20))));
        // The new post reaches the app as a push, so the looper is idled for up to 15 seconds
        // until the count changes.
        long end = System.currentTimeMillis() + 15000;
        while (count.getAsInt() == before && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        // The badge must rise by exactly one for the one new post.
        assertEquals(before + 1, count.getAsInt());
    }

    static View rowWithText(TTTalkMainActivity main, String text) {
        FeedListFragment timeline = timeline(main);
        androidx.recyclerview.widget.RecyclerView list = timeline.getView().findViewById(R.id.recycler_view);
        // Scrolls to each item whose sumupText matches, so its row gets laid out; with several
        // matches, the last one ends up scrolled to.
        for (int i = 0; i < timeline.feedItems.size(); i++) {
            if (text.equals(timeline.feedItems.get(i).sumupText)) {
                list.scrollToPosition(i);
                AppDriver.idle();
            }
        }
        // Only rows attached to the list are searched; returns null when none shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textView(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static FeedListFragment timeline(TTTalkMainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Asks the pager's adapter for the page at the position Prefs gives for 0 and casts it to
        // the feed list fragment.
        return (FeedListFragment) pager.getAdapter().instantiateItem(pager, Prefs.getInstance().getPosition(0));
    }

    static TextView textView(View view, String text) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // the given string; contentEquals compares characters, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
