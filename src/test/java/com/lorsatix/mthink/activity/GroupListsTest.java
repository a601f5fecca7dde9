/*
 * Robolectric tests drive the group screens through AppDriver and the JSON data held by its
 * server: the group browser for type 20 with drag-to-reorder, the settings notification group
 * picker, and inviting an address picked from a fake contacts provider. Each test that changes the
 * server data, by appending a group or adding an outsiders field, undoes it in a finally block so
 * later tests see the fixture as it was. The static helpers openBrowser, list, names, drag and
 * find do the screen work for the tests here. drag sends a raw down, move and up gesture and then
 * idles, so the reordered list is laid out before names reads it.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import testutil.AppDriver;

/** The group lists: the browser by type with its reorder, the settings group picker, the invitation from contacts. */
@RunWith(RobolectricTestRunner.class)
public class GroupListsTest {

    @Test
    public void groupsDraggedIntoANewOrderKeepIt() throws Exception {
        // The group is appended to the server's group list before the app starts, so the browser
        // loads it next to the fixture's existing type-20 group; its owner is the user the test
        // starts as.
        JSONArray groups = AppDriver.server().data.getJSONArray("groups");
        groups.put(new JSONObject().put("grpId", "G3").put("grpName", "Alumni desk").put("grpType", 20)
                .put("ownerId", "alice").put("members", new JSONArray().put("alice")));
        // The finally block removes the last entry, which is the group appended above as long as
        // nothing else appended after it.
        try {
            TTTalkMainActivity main = AppDriver.start("alice");
            GroupActivity browser = openBrowser(main);
            // Rows are read in on-screen order, so this fixes the starting order before the drag,
            // with the appended group second.
            assertEquals(List.of("Events team", "Alumni desk"), names(browser));
            GroupPagesTest.click(browser, browser.getString(R.string.action_edit));
            // The drag happens between the edit and done clicks, so done is what commits the new
            // order.
            drag(list(browser), 1, 0);
            GroupPagesTest.click(browser, browser.getString(R.string.action_done));
            // A fresh browser is opened instead of rereading the old one, so the check covers the
            // stored order and not only the arrangement left in the old view.
            assertEquals(List.of("Alumni desk", "Events team"), names(openBrowser(main)));
        } finally {
            groups.remove(groups.length() - 1);
        }
    }

    @Test
    public void settingsGroupPickerOpensTheChosenGroupsNotifications() {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity.startSettings(main);
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        GroupPagesTest.click(settings, settings.getString(R.string.settings_notification_group));
        // get(1) relies on the picker being the second fragment in the settings activity; find
        // then returns the first shown ListView inside its view.
        ListView list = find(settings.getSupportFragmentManager().getFragments().get(1).getView(), ListView.class);
        assertEquals(2, list.getCount());
        GroupPagesTest.click(settings, "Events team");
        // Choosing a group adds a third fragment, whose arguments carry the chosen group's id
        // under the key checked below.
        androidx.fragment.app.Fragment page = settings.getSupportFragmentManager().getFragments().get(2);
        assertEquals(NotificationSettingsFragment2.class, page.getClass());
        assertEquals("G2", page.getArguments().getString("tttalk_fragment_group_id"));
    }

    @Test
    public void ownerInvitesAnAddressTakenFromTheContacts() throws Exception {
        // Any query to the contacts authority returns one row built on the caller's projection, so
        // the four values must match the column count and order the invite picker asks for.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {7, "Dana Okafor", "dana@outside.test", null});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The contacts permission is granted so the picker is allowed to query the fake provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // G2's settings are opened as the user that the drop test also treats as G2's owner.
        SettingsActivity settings = GroupPagesTest.openSettings(GroupPagesTest.openGroup(AppDriver.start("bruno"), "G2"));
        GroupPagesTest.click(settings, settings.getString(R.string.settings_notification_center_invite));
        GroupPagesTest.click(settings, "Dana Okafor");
        GroupPagesTest.click(settings, settings.getString(R.string.action_add));
        // The server's group object is fetched by reference, so the finally block can strip the
        // outsiders field it gained.
        JSONObject group = GroupPagesTest.group("G2");
        try {
            // String.valueOf turns a missing outsiders array into "null", so the comparison fails
            // with a readable message instead of throwing.
            assertEquals("[\"dana@outside.test\"]", String.valueOf(group.optJSONArray("outsiders")));
            assertTrue(AppDriver.screenText(settings).contains(settings.getString(R.string.member_invite_outsider_completed)));
        } finally {
            group.remove("outsiders");
        }
    }

    static GroupActivity openBrowser(TTTalkMainActivity main) {
        // Type 20 is the same type value given to the group that the reorder test appends.
        GroupActivity.startWithGroupType(main, 20);
        return AppDriver.next(GroupActivity.class);
    }

    static ListView list(GroupActivity browser) {
        // Returns the first shown DragSortListView in the window, typed as a plain ListView
        // because callers only read its children.
        return find(browser.getWindow().getDecorView(), DragSortListView.class);
    }

    static List<String> names(GroupActivity browser) {
        ListView list = list(browser);
        List<String> names = new ArrayList<>();
        // Only child views that are currently attached are read, so rows scrolled out of view are
        // not in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.group_name_text)).getText().toString());
        }
        return names;
    }

    /** Drags the row at from by its handle onto the row at to. */
    static void drag(ListView list, int from, int to) {
        // handle holds the handle's rectangle in screen coordinates and onWindow the list's, so
        // their difference gives list-local positions. Down goes to the handle's centre, while
        // move and up go to one pixel below the target row's top. Example: list top 100 and target
        // row top 0 give y 101, and offsetLocation then subtracts 100 to make it 1.
        android.graphics.Rect handle = new android.graphics.Rect();
        android.graphics.Rect onWindow = new android.graphics.Rect();
        list.getChildAt(from).findViewById(R.id.group_drag_handle).getGlobalVisibleRect(handle);
        list.getGlobalVisibleRect(onWindow);
        float[] ys = {handle.exactCenterY(), onWindow.top + list.getChildAt(to).getTop() + 1, onWindow.top + list.getChildAt(to).getTop() + 1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All three events share one timestamp, so the gesture is delivered in one burst.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], handle.exactCenterX(), ys[i], 0);
            event.offsetLocation(-onWindow.left, -onWindow.top);
            list.dispatchTouchEvent(event);
            // Each event is recycled after dispatch because MotionEvent.obtain takes it from a
            // shared pool.
            event.recycle();
        }
        // Idling lets the list finish the drop before callers read its rows.
        AppDriver.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
