package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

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
        return (ListView) ((android.view.ViewGroup) channels.findViewById(R.id.list_container)).getChildAt(0);
    }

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
        list.performItemClick(list.getChildAt(row), row, row);
        AppDriver.idle();
        channels.findViewById(R.id.btn_subscribe).performClick();
        AppDriver.idle();
        if (code != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.subscribe_code_edit)).setText(code);
            ((EditText) dialog.findViewById(R.id.subscribe_message_edit)).setText("Hello");
            dialog.findViewById(R.id.subscribe_submit_button).performClick();
        }
        AppDriver.idle();
    }

    /** Drags a row by its handle onto another row. */
    private static void drag(ListView list, int from, int to) {
        int[] at = new int[2];
        list.getChildAt(from).findViewById(R.id.channel_drag_handle).getLocationOnScreen(at);
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        int[] target = new int[2];
        list.getChildAt(to).getLocationOnScreen(target);
        long now = android.os.SystemClock.uptimeMillis();
        touch(list, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, origin);
        touch(list, now, android.view.MotionEvent.ACTION_UP, at[0] + 2, target[1] + list.getChildAt(to).getHeight() / 2, origin);
        AppDriver.idle();
    }

    private static void touch(ListView list, long time, int action, int x, int y, int[] origin) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, x, y, 0);
        event.offsetLocation(-origin[0], -origin[1]);
        list.dispatchTouchEvent(event);
    }

    @Test
    public void aCodeChannelTakesOnlyTheRightCode() {
        TTTalkMainActivity main = AppDriver.start("chen");
        ChannelActivity channels = openList(main);
        subscribe(channels, "CH2", "wrong");
        assertFalse(ContentStore.getInstance().getChannel("CH2").subscribed);
        channels.onBackPressed();
        AppDriver.idle();
        subscribe(channels, "CH2", "club");
        assertTrue(AppDriver.screenText(channels), ContentStore.getInstance().getChannel("CH2").subscribed);
    }

    @Test
    public void aPlainChannelIsSubscribedAndLeft() {
        TTTalkMainActivity main = AppDriver.start("chen");
        ChannelActivity channels = openList(main);
        subscribe(channels, "CH1", null);
        assertTrue(AppDriver.screenText(channels), ContentStore.getInstance().getChannel("CH1").subscribed);
        ChannelActivity.launch(main, "CH1");
        ChannelActivity detail = AppDriver.next(ChannelActivity.class);
        detail.findViewById(R.id.btn_subscribe).performClick();
        AppDriver.idle();
        assertFalse(ContentStore.getInstance().getChannel("CH1").subscribed);
    }

    @Test
    public void aReorderIsKeptInTheStore() {
        TTTalkMainActivity main = AppDriver.start("alice");
        ChannelActivity channels = openList(main);
        ArrayList<Channel> before = ContentStore.getInstance().getChannels();
        channels.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        drag(list(channels), 0, 1);
        channels.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        ArrayList<Channel> after = ContentStore.getInstance().getChannels();
        assertEquals(before.get(0).channelId, after.get(1).channelId);
        assertEquals(before.get(1).channelId, after.get(0).channelId);
    }

    @Test
    public void aFeedChannelFromTheMenuShowsItsFeedsAndAnotherOpensItsScreen() throws Exception {
        org.json.JSONObject data = AppDriver.server().data;
        data.getJSONArray("channels").put(new org.json.JSONObject().put("chnlId", "CH3").put("chnlName", "Rowing club")
                .put("chnlType", 1).put("subscribers", new org.json.JSONArray().put("alice")));
        long now = System.currentTimeMillis();
        data.put("feeds", data.has("feeds") ? data.getJSONArray("feeds") : new org.json.JSONArray());
        data.getJSONArray("feeds").put(new org.json.JSONObject().put("feedId", "FCH3").put("feedType", 1).put("regUserId", "CH3")
                .put("message", "Regatta results").put("sumupText", "Regatta results").put("regDatetime", now).put("updDatetime", now)
                .put("comments", new org.json.JSONArray()).put("recipients", new org.json.JSONArray().put(new org.json.JSONObject().put("recipientId", "CH3"))));
        try {
            TTTalkMainActivity main = AppDriver.start("alice");
            main.findViewById(R.id.title_left_button).performClick();
            AppDriver.idle();
            MainScreenTest.clickMenu(main, r -> r instanceof RequestTypes.ChannelRequest && "CH3".equals(((RequestTypes.ChannelRequest) r).channel.channelId));
            androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
            FeedListFragment feed = (FeedListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            assertEquals("CH3", feed.getChannelId());
            assertTrue(AppDriver.screenText(main), AppDriver.screenText(main).contains("Regatta results"));
            MainScreenTest.clickMenu(main, r -> r instanceof RequestTypes.ChannelRequest && "CH1".equals(((RequestTypes.ChannelRequest) r).channel.channelId));
            assertEquals("CH1", AppDriver.next(ChannelActivity.class).getIntent().getStringExtra("tttalk_fragment_channel_id"));
        } finally {
            data.getJSONArray("channels").remove(data.getJSONArray("channels").length() - 1);
            data.getJSONArray("feeds").remove(data.getJSONArray("feeds").length() - 1);
        }
    }
}
