/*
 * Robolectric tests that start the app as alice against the stub server, find the member list
 * fragment's view and drive it with typed text and clicks. The helpers memberTab, names and row
 * find that fragment's root view and read or match the name text of each row the ListView
 * currently has laid out. The tests compare those texts with expected lists. AppDriver.idle()
 * follows every action that starts work, so queued work has run before anything is read. The photo
 * test changes the stub server's shared user data and writes the field back in a finally block.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.view.TouchImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

import testutil.AppDriver;

/** The member tab: search, the organisation chart, the profile card. */
@RunWith(RobolectricTestRunner.class)
public class MemberDirectoryTest {

    @Test
    public void searchByNameKeepsTheMatchingMember() {
        View tab = memberTab(AppDriver.start("alice"));
        ((EditText) tab.findViewById(R.id.edit_text_search)).setText("Bru");
        // Lets the filter run before the rows are read; otherwise names() would still see the
        // unfiltered list.
        AppDriver.idle();
        // Only laid-out rows are read, so this asserts that the single visible row is the match.
        assertEquals(List.of("Bruno (Bruno Silva)"), names(tab));
    }

    @Test
    public void organisationChartOpensADepartment() {
        View tab = memberTab(AppDriver.start("alice"));
        // After this click the next assertion expects department rows in place of member rows.
        tab.findViewById(R.id.top_right_button).performClick();
        AppDriver.idle();
        assertEquals(List.of("Engineering", "Member services"), names(tab));
        ListView list = tab.findViewById(R.id.list_member);
        View engineering = row(list, "Engineering");
        // getPositionForView maps the child view to its adapter position, which can differ from
        // its child index once the list has scrolled.
        list.performItemClick(engineering, list.getPositionForView(engineering), 0);
        AppDriver.idle();
        // containsAll together with size == 2 accepts the two members in either order; the message
        // prints the names actually shown if it fails.
        assertTrue(names(tab).toString(), names(tab).containsAll(List.of("Alice", "Chen")) && names(tab).size() == 2);
    }

    @Test
    public void profileCardCallButtonDialsTheMembersNumber() {
        View tab = memberTab(AppDriver.start("alice"));
        ListView list = tab.findViewById(R.id.list_member);
        View bruno = row(list, "Bruno (Bruno Silva)");
        list.performItemClick(bruno, list.getPositionForView(bruno), 0);
        AppDriver.idle();
        View call = null;
        // The profile card is not inside the tab's view tree, so every window root is searched;
        // the loop keeps the last root that holds a btn_call.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.btn_call);
            call = found != null ? found : call;
        }
        assertNotNull("no profile card", call);
        call.performClick();
        // The dial intent is taken from the application shadow's queue of started activities, so
        // no dialer actually runs.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-1000-1002", dial.getData().toString());
    }

    @Test
    public void profilePhotoOpensFullAndZoomsOnDoubleTap() throws Exception {
        // uploadDir is a private StubServer field, read by reflection so the photo can be written
        // where the thumbUrl set below, "/files/" plus the file name, will find it.
        java.lang.reflect.Field dir = StubServer.class.getDeclaredField("uploadDir");
        dir.setAccessible(true);
        // The random UUID keeps the file name unique between runs.
        File photo = new File((File) dir.get(AppDriver.server()), "bruno-" + UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The width of 48 is what the viewer's drawable is later checked against.
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Position 1 in the users array is taken to be bruno, and the next assertion guards that
        // assumption.
        JSONObject user = AppDriver.server().data.getJSONArray("users").getJSONObject(1);
        assertEquals("bruno", user.getString("userId"));
        user.put("thumbUrl", "/files/" + photo.getName());
        try {
            View tab = memberTab(AppDriver.start("alice"));
            ListView list = tab.findViewById(R.id.list_member);
            View bruno = row(list, "Bruno (Bruno Silva)");
            list.performItemClick(bruno, list.getPositionForView(bruno), 0);
            AppDriver.idle();
            // Clicks every user_photo_image found in any window root, which reaches the one on the
            // profile card.
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View found = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.user_photo_image);
                if (found != null) {
                    found.performClick();
                }
            }
            ProfilePhotoViewActivity viewer = AppDriver.next(ProfilePhotoViewActivity.class);
            assertEquals("bruno", viewer.getIntent().getStringExtra("tttalk_fragment_user_id"));
            TouchImageView image = viewer.findViewById(R.id.image_viewer);
            // The image loads asynchronously; this polls up to 50 times at 100 ms each, about 5
            // seconds, and idles between checks.
            for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
                Thread.sleep(100);
                AppDriver.idle();
            }
            // An intrinsic width of 48 shows that the uploaded bitmap was loaded, not some other
            // drawable.
            assertEquals(48, image.getDrawable().getIntrinsicWidth());
            long t = SystemClock.uptimeMillis();
            // Four events share down time t: down at t, up at t+50, down at t+150, up at t+200.
            // The second down comes 150 ms after the first, inside the standard double-tap
            // timeout, so a gesture detector sees a double tap at (20, 20).
            for (long at : new long[]{t, t + 50, t + 150, t + 200}) {
                int action = at == t || at == t + 150 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
                image.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 20, 20, 0));
            }
            // The scale of 2.1, within 0.01, is the zoom TouchImageView reaches after the double
            // tap.
            assertEquals(2.1f, image.getScale(), 0.01f);
        } finally {
            user.put("thumbUrl", "");
        }
    }

    /**
     * Returns the root view of the first MemberListFragment attached to the main activity, and
     * fails the test if there is none.
     */
    static View memberTab(TTTalkMainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MemberListFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no member tab");
    }

    /**
     * Reads only the children currently laid out, in screen order, and skips any row that has no
     * user_name_text.
     */
    static List<String> names(View tab) {
        ListView list = tab.findViewById(R.id.list_member);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_name_text);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first laid-out row whose name text equals name; contentEquals compares the
     * CharSequence directly without converting it to a String.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.user_name_text);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
