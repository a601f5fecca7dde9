/*
 * Robolectric tests drive the main activity: the tab pager, the side menu and its filters, back
 * handling across menu, pane and app, the notification tab's delete-all popup, logout, and a cold
 * start from a tapped notification. TAB_FRAGMENTS and TAB_TITLES are indexed by tab type, which
 * Prefs maps to and from pager positions, so both arrays must follow the type numbering. clickMenu
 * clicks the side menu row picked by a predicate, and confirm presses yes on the latest dialog.
 * The notification test sets the delYn flags it may change in the server data back to 0 in a
 * finally block.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.view.slidingmenu.SlidingMenu;
import com.lorsatix.mthink.ui.view.slidingtab.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.chat.ActivityStack;
import app.settings.Prefs;
import app.settings.SettingsStore2;
import testutil.AppDriver;

/** The main screen: tabs, side menu, panes and back, the more popup, logout, notification routing. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Indexed by the tab type value from Prefs.getType, not by pager position, so type 0 is the
     * feed list and type 7 is home.
     */
    private static final Class<?>[] TAB_FRAGMENTS = {FeedListFragment.class, ChatListFragment.class, NotificationFragment.class,
            PostListFragment.class, MemberListFragment.class, PollListFragment.class, NoticeListFragment.class, HomeFragment.class};
    /**
     * Title string for each tab type, in the same order as TAB_FRAGMENTS.
     */
    private static final int[] TAB_TITLES = {R.string.main_title_feed_all, R.string.main_title_chat, R.string.main_title_notification,
            R.string.main_title_calendar, R.string.main_title_member, R.string.main_title_poll, R.string.main_title_notice, R.string.main_title_home};

    @Test
    public void eachTabShowsItsFragmentAndTitle() {
        TTTalkMainActivity main = AppDriver.start("alice");
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager must hold one page for each tab type that Prefs reports.
        assertEquals(Prefs.getInstance().getTabTypes().size(), pager.getAdapter().getCount());
        for (int position = pager.getAdapter().getCount() - 1; position >= 0; position--) {
            int type = Prefs.getInstance().getType(position);
            pager.setCurrentItem(position);
            AppDriver.idle();
            // The page's fragment is reached through the adapter for this position, then its
            // class, title and selected tab icon are checked against the tab type.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
            assertEquals(TAB_FRAGMENTS[type], page.getClass());
            assertTrue(page.isAdded() && page.getView() != null);
            assertEquals(main.getString(TAB_TITLES[type]), title(main));
            View tab = ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabView(position);
            assertTrue(tab.isSelected() && ((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable() != null);
        }
    }

    @Test
    public void sideMenuShowsTheUserAndGroupsAndFiltersTheFeed() {
        TTTalkMainActivity main = AppDriver.start("alice");
        main.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        String menu = AppDriver.screenText(main);
        // The menu header lists the user's name and then their department on separate lines,
        // followed by basic groups with member counts in parentheses.
        assertTrue(menu, menu.contains("Alice\nEngineering\n"));
        assertTrue(menu, menu.contains("Basic groups\nEngineering(2)"));
        ListView list = main.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The work-group row is found by comparing its url field with the label string;
            // selecting it switches the group section shown in the menu.
            if (list.getItemAtPosition(i) instanceof RequestTypes.BaseRequest && main.getString(R.string.group_work_group).equals(((RequestTypes.BaseRequest) list.getItemAtPosition(i)).url)) {
                list.setSelection(i);
            }
        }
        AppDriver.idle();
        menu = AppDriver.screenText(main);
        assertTrue(menu, menu.contains("Work groups\nEvents team(3)"));
        // Choosing the unread-feed row must set the title, move the pager to the position of type
        // 0, the feed tab, and set that feed's type to 2.
        clickMenu(main, r -> main.getString(R.string.side_menu_unread_feed).equals(r.key));
        assertEquals(main.getString(R.string.side_menu_unread_feed), title(main));
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(Prefs.getInstance().getPosition(0), pager.getCurrentItem());
        FeedListFragment feed = (FeedListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(2, feed.getFeedType());
    }

    @Test
    public void backClosesTheMenuThenThePaneThenTheApp() {
        TTTalkMainActivity main = AppDriver.start("alice");
        main.findViewById(R.id.title_left_button).performClick();
        // The sliding menu wraps the content as the decor view's first child.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.getWindow().getDecorView()).getChildAt(0);
        assertTrue(menu.isMenuShowing());
        // Back first closes the open menu.
        main.onBackPressed();
        assertFalse(menu.isMenuShowing());
        ViewPager pager = main.findViewById(R.id.pager);
        // getPosition(1) is the position of type 1, the chat tab, whose title-right button opens
        // the user picker.
        pager.setCurrentItem(Prefs.getInstance().getPosition(1));
        AppDriver.idle();
        View chatPage = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        chatPage.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserPickerFragment && f.isVisible()));
        // The second back removes the picker pane and leaves the activity open, and only the third
        // back finishes it.
        main.onBackPressed();
        AppDriver.idle();
        assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserPickerFragment));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationTabMoreDeletesAllNotifications() throws Exception {
        // The notifications shown to this user (delYn 0) are recorded first so the finally block
        // can reset their flag to 0, whatever the delete-all changed.
        JSONArray pushes = AppDriver.server().data.getJSONArray("notifications");
        List<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < pushes.length(); i++) {
            if ("alice".equals(pushes.getJSONObject(i).getString("userId")) && pushes.getJSONObject(i).getInt("delYn") == 0) {
                shown.add(pushes.getJSONObject(i));
            }
        }
        try {
            TTTalkMainActivity main = AppDriver.start("alice");
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Prefs.getInstance().getPosition(2));
            AppDriver.idle();
            RecyclerView list = main.findViewById(R.id.list_view);
            assertTrue(AppDriver.screenText(main), list.getAdapter().getItemCount() > 0);
            main.findViewById(R.id.title_more_button).performClick();
            // The more button opens a popup window, and its rows are scanned for the delete-all
            // label.
            ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < popup.getChildCount(); i++) {
                if (((TextView) popup.getChildAt(i)).getText().toString().equals(main.getString(R.string.action_delete_all))) {
                    popup.getChildAt(i).performClick();
                }
            }
            confirm();
            // After confirming, the same adapter must report no rows.
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            for (JSONObject push : shown) {
                push.put("delYn", 0);
            }
        }
    }

    @Test
    public void logoutFromTheMenuClearsTheSession() {
        TTTalkMainActivity main = AppDriver.start("alice");
        // A temporary security manager turns System.exit into a SecurityException so a logout that
        // exits does not end the test JVM; the empty checkPermission allows everything else.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The row is picked by its type value here, not by a label.
            clickMenu(main, r -> r.type == 11);
            confirm();
        } catch (SecurityException e) {
            // If exit is reached, its status must be 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous security manager is restored whether or not exit was called.
            System.setSecurityManager(before);
        }
        // Logout must clear the stored user id.
        assertNull(SettingsStore2.getInstance(main).getUserId());
    }

    @Test
    public void tappedNotificationOpensItsScreenOnAColdStart() {
        AppDriver.start("alice");
        // Clearing the activity stack leaves no screen open, as on a cold start.
        ActivityStack.getInstance().clearAll();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .setAction("com.lorsatix.mthink.noti.action.NOTICE").putExtra("com.lorsatix.mthink.noti.action.NOTICE_ID", "N1");
        // The notification activity must start the main activity with the same action, which then
        // opens the notice detail for the id in the extra.
        Robolectric.buildActivity(NotificationActivity.class, tapped).setup();
        TTTalkMainActivity main = AppDriver.next(TTTalkMainActivity.class);
        assertEquals("com.lorsatix.mthink.noti.action.NOTICE", main.getIntent().getAction());
        NoticeDetailActivity detail = AppDriver.next(NoticeDetailActivity.class);
        assertTrue(AppDriver.screenText(detail), AppDriver.screenText(detail).contains("Annual meeting"));
    }

    /** Clicks the first side menu row that matches. */
    static void clickMenu(TTTalkMainActivity main, Predicate<RequestTypes.BaseRequest> row) {
        ListView list = main.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RequestTypes.BaseRequest && row.test((RequestTypes.BaseRequest) item)) {
                // The click passes a null view and uses the position as the id, so the menu's
                // listener must not need the row view.
                list.performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        // Failing loudly here keeps a renamed or missing row from being silently skipped.
        throw new AssertionError("no such menu row");
    }

    /** Answers the shown question with yes. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static String title(TTTalkMainActivity main) {
        // Title bar text that the tests compare with the expected tab or filter title.
        return ((TextView) main.findViewById(R.id.title_title_text)).getText().toString();
    }
}
