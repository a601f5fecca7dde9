/*
 * Robolectric tests start the app through AppDriver against the stub server and open the link menu
 * and the notice menu via MainScreenTest.clickMenu. Link rows are matched by their ExtendMenu
 * item's menuName, not by shown text, and reordering sends touch events to the drag handle as a
 * finger would. fetch requests a page over plain HTTP outside the WebView, so asking for the same
 * ticketed URL twice shows whether the ticket works only once.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import testutil.AppDriver;

/** The link and notice menus, the in-app web page and its ticket, the QR entries. */
@RunWith(RobolectricTestRunner.class)
public class ExtendMenuTest {

    @Test
    public void ticketedLinkOpensAPageThatTakesItsTicketOnce() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        clickRow(openLinks(main), "Check-in");
        String url = loadedUrl(AppDriver.next(TTTalkWebview.class));
        // The opened page carries a ticket as a query parameter next to the gate setting.
        assertTrue(url, url.startsWith(AppDriver.server().getBaseUrl() + "/web/conn/qr?gate=north&ticket="));
        assertEquals("200 Alice Moreau", fetch(url));
        // The same URL fails the second time, which shows the first fetch used up the ticket.
        assertEquals("403", fetch(url));
        assertEquals("403", fetch(AppDriver.server().getBaseUrl() + "/web/conn/qr?ticket=bad"));
        // Opening the entry again gets a new ticket, so the page loads once more.
        MainScreenTest.clickMenu(main, r -> "Check-in".equals(r.key));
        assertEquals("200 Alice Moreau", fetch(loadedUrl(AppDriver.next(TTTalkWebview.class))));
    }

    @Test
    public void browserAppAndNoticeMenusOpenTheirTargets() {
        TTTalkMainActivity main = AppDriver.start("alice");
        ExtendMenuActivity links = openLinks(main);
        clickRow(links, "Library");
        // Library opens an outside browser through an ACTION_VIEW intent rather than the in-app
        // page.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppDriver.server().getBaseUrl() + "/web/library", browser.getDataString());
        clickRow(links, "Timetable app");
        assertEquals(AppDriver.server().getBaseUrl() + "/web/timetable",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        MainScreenTest.clickMenu(main, r -> "General notices".equals(r.key));
        NoticeActivity notices = AppDriver.next(NoticeActivity.class);
        assertEquals("G000", notices.getIntent().getStringExtra("tttalk_fragment_notice_category"));
        assertTrue(AppDriver.screenText(notices).contains("Annual meeting"));
    }

    @Test
    public void reorderedLinksKeepTheirOrder() {
        TTTalkMainActivity main = AppDriver.start("alice");
        ExtendMenuActivity links = openLinks(main);
        View edit = links.findViewById(R.id.title_right_button);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        AppDriver.idle();
        // Moving row 0 onto row 2 must give the stored order below, so Check-in, row 0 before the
        // drag, ends third.
        drag(findList(links), 0, 2);
        edit.performClick();
        AppDriver.idle();
        StringBuilder order = new StringBuilder();
        for (TTTalkContent.ExtendMenu menu : TTTalkContent.ContentStore.getInstance().getExtendMenus(20)) {
            order.append(menu.menuName).append(';');
        }
        assertEquals("Library;Timetable app;Check-in;", order.toString());
        // Reopening the links shows the order survives a new activity and is not only kept in the
        // old list.
        links.finish();
        String shown = AppDriver.screenText(openLinks(main));
        assertTrue(shown, shown.indexOf("Timetable app") < shown.indexOf("Check-in"));
    }

    @Test
    public void titleAndMenuQrEntriesOpenTheTicketedPage() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        // Without the camera grant the QR button would not open the page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.title_qrcode_button).performClick();
        AppDriver.idle();
        assertEquals("200 Alice Moreau", fetch(loadedUrl(AppDriver.next(TTTalkWebview.class))));
        main.findViewById(R.id.title_left_button).performClick();
        main.findViewById(R.id.qr_code_text).performClick();
        AppDriver.idle();
        assertEquals("200 Alice Moreau", fetch(loadedUrl(AppDriver.next(TTTalkWebview.class))));
    }

    private static ExtendMenuActivity openLinks(TTTalkMainActivity main) {
        MainScreenTest.clickMenu(main, r -> r.type == 14);
        return AppDriver.next(ExtendMenuActivity.class);
    }

    private static DragSortListView findList(ExtendMenuActivity links) {
        // The list is the container's first child, not found by its own id.
        return (DragSortListView) ((android.view.ViewGroup) links.findViewById(R.id.list_container)).getChildAt(0);
    }

    private static void clickRow(ExtendMenuActivity links, String name) {
        ListView list = findList(links);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((TTTalkContent.ExtendMenu) list.getItemAtPosition(i)).menuName)) {
                // The child index stands for the position as well, so this holds only while the
                // list is shown from its first row.
                list.performItemClick(list.getChildAt(i), i, i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Drags the row by its handle onto another row, as a finger would. */
    private static void drag(DragSortListView list, int from, int to) {
        int[] handle = new int[2];
        View grip = list.getChildAt(from).findViewById(R.id.menu_drag_handle);
        grip.getLocationInWindow(handle);
        int[] target = new int[2];
        list.getChildAt(to).getLocationInWindow(target);
        // The finger goes down at the grip's centre in window coordinates and keeps that x
        // throughout.
        float x = handle[0] + grip.getWidth() / 2f;
        float y = handle[1] + grip.getHeight() / 2f;
        float toY = target[1] + list.getChildAt(to).getHeight() / 2f;
        // Events go to the root view so they pass through the normal dispatch down to the list.
        View root = list.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to the target row's vertical centre and lifting 50 ms later completes the drop.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private static String loadedUrl(TTTalkWebview page) {
        // The shadow WebView records the last URL it was asked to load; no page is actually
        // rendered.
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** The page's status and, for a shown check-in, whose ticket it was. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // A status other than 200 has only an error stream, so reading must switch streams or it
        // would throw.
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A result of "403" means refused; "200" followed by the holder's name means the
            // check-in page was shown with the ticket's owner.
            return status + (html.contains("Alice Moreau") ? " Alice Moreau" : "");
        }
    }
}
