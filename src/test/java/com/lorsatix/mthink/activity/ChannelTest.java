/*
 * Opens the channel list from the main screen with ChannelActivity.launchByType and drives it as a
 * stub user through AppDriver: subscribing from a channel's detail, with a join-code dialog where
 * one is asked, leaving a subscribed channel, reordering rows by dragging a handle, and opening
 * channels from the main screen's menu. Checks read the row and detail texts and ContentStore.
 * Tests that change a subscription on the stub server undo it at the end with a direct actAs
 * request, and the menu test removes the channel and feed it appended to the server data in a
 * finally block, so later tests start from the same data.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import testutil.AppDriver;

/** The channel list from the main screen: subscribing with and without a join code, leaving, reordering. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private static ChannelActivity openList(TTTalkMainActivity main) {
        ChannelActivity.launchByType(main, 1);
        return AppDriver.next(ChannelActivity.class);
    }

    private static ListView list(ChannelActivity channels) {
        // The channel list is the first child of the list container.
        return (ListView) ((android.view.ViewGroup) channels.findViewById(R.id.list_container)).getChildAt(0);
    }

    /**
     * Finds the adapter position by channel id; fails the test when none matches.
     */
    private static int row(ListView list, String channelId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (channelId.equals(((Channel) list.getItemAtPosition(i)).channelId)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + channelId);
    }

    /** Opens the detail of a channel not subscribed yet and taps subscribe, with the code when one is asked. */
    private static void subscribe(ChannelActivity channels, String channelId, String code) {
        ListView list = list(channels);
        int row = row(list, channelId);
        // The child index is used as the position, which holds while the list is at its top.
        list.performItemClick(list.getChildAt(row), row, row);
        AppDriver.idle();
        channels.findViewById(R.id.btn_subscribe).performClick();
        AppDriver.idle();
        if (code != null) {
            // The code dialog is the latest dialog that Robolectric recorded after the subscribe
            // tap.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.subscribe_code_edit)).setText(code);
            ((EditText) dialog.findViewById(R.id.subscribe_message_edit)).setText("Hello");
            // A message is filled in too before submitting.
            dialog.findViewById(R.id.subscribe_submit_button).performClick();
        }
        AppDriver.idle();
    }

    /** Drags a row by its handle onto another row. */
    private static void drag(ListView list, int from, int to) {
        int[] at = new int[2];
        // Touch points sit 2 pixels inside the handle's top-left corner.
        list.getChildAt(from).findViewById(R.id.channel_drag_handle).getLocationOnScreen(at);
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        int[] target = new int[2];
        list.getChildAt(to).getLocationOnScreen(target);
        long now = android.os.SystemClock.uptimeMillis();
        // Down on the handle and up at the target row's vertical centre, with no move events
        // between.
        touch(list, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, origin);
        touch(list, now, android.view.MotionEvent.ACTION_UP, at[0] + 2, target[1] + list.getChildAt(to).getHeight() / 2, origin);
        AppDriver.idle();
    }

    private static void touch(ListView list, long time, int action, int x, int y, int[] origin) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, x, y, 0);
        // dispatchTouchEvent takes coordinates local to the list, so the screen offset of the list
        // is subtracted.
        event.offsetLocation(-origin[0], -origin[1]);
        list.dispatchTouchEvent(event);
    }

    /** The state that the list's row of the channel shows. */
    private static String rowState(ChannelActivity channels, String channelId) {
        AppDriver.idle();
        ListView list = list(channels);
        // Idling first lets the rows show the latest state.
        return ((TextView) list.getChildAt(row(list, channelId)).findViewById(R.id.channel_state_text)).getText().toString();
    }

    /** The detail's subscription text and its button's word, or "hidden". */
    private static String detailState(ChannelActivity channels) {
        Button button = channels.findViewById(R.id.btn_subscribe);
        // Gives, for example, "Subscribed/Unsubscribe".
        return ((TextView) channels.findViewById(R.id.subscribe_text)).getText() + "/"
                + (button.getVisibility() == View.VISIBLE ? button.getText() : "hidden");
    }

    @Test
    public void aCodeChannelTakesOnlyTheRightCode() {
        TTTalkMainActivity main = AppDriver.start("bruno");
        ChannelActivity channels = openList(main);
        // This channel asks for a join code.
        assertEquals("Not subscribed", rowState(channels, "CH2"));
        subscribe(channels, "CH2", "wrong");
        // A wrong code leaves the channel unsubscribed.
        assertEquals("Not subscribed/Subscribe", detailState(channels));
        // Back to the list before the second try.
        channels.onBackPressed();
        AppDriver.idle();
        subscribe(channels, "CH2", "club");
        assertEquals("Subscribed/Unsubscribe", detailState(channels));
        MainScreenTest.confirm();
        assertEquals("Subscribed", rowState(channels, "CH2"));
        assertTrue(ContentStore.getInstance().getChannel("CH2").subscribed);
        // Undoes the subscription on the server.
        AppDriver.actAs("bruno", "/api/channel/unsubscribe", json("CH2"));
    }

    private static org.json.JSONObject json(String channelId) {
        try {
            // put declares JSONException, so it is rethrown unchecked.
            return new org.json.JSONObject().put("channelId", channelId);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aSubscribedChannelIsLeft() {
        TTTalkMainActivity main = AppDriver.start("bruno");
        ChannelActivity channels = openList(main);
        assertEquals("Subscribed", rowState(channels, "CH1"));
        ListView list = list(channels);
        // The row's setting button opens the channel's detail.
        list.getChildAt(row(list, "CH1")).findViewById(R.id.setting_button).performClick();
        AppDriver.idle();
        assertEquals("Subscribed/Unsubscribe", detailState(channels));
        channels.findViewById(R.id.btn_subscribe).performClick();
        AppDriver.idle();
        assertEquals("Not subscribed/Subscribe", detailState(channels));
        MainScreenTest.confirm();
        assertEquals("Not subscribed", rowState(channels, "CH1"));
        assertFalse(ContentStore.getInstance().getChannel("CH1").subscribed);
        // Subscribes again on the server.
        AppDriver.actAs("bruno", "/api/channel/subscribe", json("CH1"));
    }

    @Test
    public void aReorderIsKeptInTheStore() {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChannelActivity channels = openList(main);
        ArrayList<Channel> before = ContentStore.getInstance().getChannels();
        // The right button is pressed before and after the drag, and the store is read after the
        // second press.
        channels.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        drag(list(channels), 0, 1);
        channels.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        ArrayList<Channel> after = ContentStore.getInstance().getChannels();
        // The first two channels have swapped places.
        assertEquals(before.get(0).channelId, after.get(1).channelId);
        assertEquals(before.get(1).channelId, after.get(0).channelId);
    }

    @Test
    public void aFeedChannelFromTheMenuShowsItsFeedsAndAnotherOpensItsScreen() throws Exception {
        org.json.JSONObject data = AppDriver.server().data;
        // Appends a channel of type 1 with the test user as its subscriber.
        data.getJSONArray("channels").put(new org.json.JSONObject().put("chnlId", "CH3").put("chnlName", "Rowing club")
                .put("chnlType", 1).put("subscribers", new org.json.JSONArray().put("alice")));
        long now = System.currentTimeMillis();
        // Creates the feeds array when the server data has none.
        data.put("feeds", data.has("feeds") ? data.getJSONArray("feeds") : new org.json.JSONArray());
        // A feed registered by the new channel and addressed to it.
        data.getJSONArray("feeds").put(new org.json.JSONObject().put("feedId", "FCH3").put("feedType", 1).put("regUserId", "CH3")
                .put("message", "Regatta results").put("sumupText", "Regatta results").put("regDatetime", now).put("updDatetime", now)
                .put("comments", new org.json.JSONArray()).put("recipients", new org.json.JSONArray().put(new org.json.JSONObject().put("recipientId", "CH3"))));
        try {
            TTTalkMainActivity main = AppDriver.start("alice");
            // The title bar's left button opens the menu.
            main.findViewById(R.id.title_left_button).performClick();
            AppDriver.idle();
            MainScreenTest.clickMenu(main, r -> r instanceof RequestTypes.ChannelRequest && "CH3".equals(((RequestTypes.ChannelRequest) r).channel.channelId));
            androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
            // Gets the fragment at the pager's current page.
            FeedListFragment feed = (FeedListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            assertEquals("CH3", feed.getChannelId());
            assertTrue(AppDriver.screenText(main), AppDriver.screenText(main).contains("Regatta results"));
            MainScreenTest.clickMenu(main, r -> r instanceof RequestTypes.ChannelRequest && "CH1".equals(((RequestTypes.ChannelRequest) r).channel.channelId));
            // A channel of the other kind opens ChannelActivity with its id in the intent.
            assertEquals("CH1", AppDriver.next(ChannelActivity.class).getIntent().getStringExtra("tttalk_fragment_channel_id"));
        } finally {
            // Removes the last entry of each array, the ones this test appended.
            data.getJSONArray("channels").remove(data.getJSONArray("channels").length() - 1);
            data.getJSONArray("feeds").remove(data.getJSONArray("feeds").length() - 1);
        }
    }
}
