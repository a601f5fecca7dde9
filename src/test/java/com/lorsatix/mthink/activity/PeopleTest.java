/*
 * Robolectric tests that start the app as a signed-in member through AppDriver and check what two
 * people lists show. The first test opens the people sheet directly with a title and a list of
 * member ids, then reads all text on the screen. The second test uses the compose helpers of
 * FeedTimelineTest to add a group as a recipient, opens the recipient picker, and reads its rows
 * through the cursor each list item is backed by.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorsatix.mthink.khu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testutil.AppDriver;

/** The people sheet and the recipient picker. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Test
    public void peopleSheetListsTheGivenMembersUnderItsTitle() {
        TTTalkMainActivity main = AppDriver.start("alice");
        // The ids go in lower case while the assertion looks for Bruno and Chen, so the sheet must
        // show display names resolved from the ids; alice is the signed-in member and is not in
        // the list, so her name appearing would fail the check.
        MemberPopActivity.startWithTitle(main, new ArrayList<>(List.of("bruno", "chen")), "Voters");
        MemberPopActivity sheet = AppDriver.next(MemberPopActivity.class);
        String shown = AppDriver.screenText(sheet);
        // The whole screen text is the failure message, so a failed run shows what the sheet did
        // display.
        assertTrue(shown, shown.contains("Voters") && shown.contains("Bruno") && shown.contains("Chen") && !shown.contains("Alice"));
    }

    @Test
    public void recipientPickerOffersMembersAndGroupsButNotThoseAlreadyAdded() {
        FeedComposeActivity compose = FeedTimelineTest.openCompose(AppDriver.start("alice"));
        // Events team is added before the picker opens so that the test can see how the picker
        // treats an entry that is already a recipient.
        FeedTimelineTest.pickRecipient(compose, "Events team");
        // The add button is found by its label text inside the recipient field, not by an id.
        FeedTimelineTest.textView(compose.findViewById(R.id.edit_to_recipient), compose.getString(R.string.recipient_add)).performClick();
        AppDriver.idle();
        // The picker is taken as the first fragment in the compose screen's fragment manager once
        // the queue is idle; if another fragment were attached ahead of it, this would read the
        // wrong view.
        View picker = compose.getSupportFragmentManager().getFragments().get(0).getView();
        android.widget.ListView list = picker.findViewById(R.id.list_member);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only cursor-backed items carry the recpt_name column, so any other item in the list
            // is skipped rather than cast.
            if (list.getItemAtPosition(i) instanceof android.database.Cursor) {
                android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(i);
                offered.add(row.getString(row.getColumnIndexOrThrow("recpt_name")));
            }
        }
        // Members and groups are read from the same recpt_name column, and the signed-in member
        // must not be offered as her own recipient.
        assertTrue(offered.toString(), offered.containsAll(List.of("Bruno", "Chen", "Engineering")) && !offered.contains("Alice"));
        assertFalse(picker.findViewById(R.id.title_right_button).isEnabled());
        View added = FeedTimelineTest.textView(picker.findViewById(R.id.list_member), "Events team");
        // Walk up from the matched label until the parent is the ListView, so the icon lookup
        // below is limited to that one row.
        while (!(added.getParent() instanceof android.widget.ListView)) {
            added = (View) added.getParent();
        }
        // The already added group still has a row in the list, but that row's selected icon is
        // GONE.
        assertEquals(View.GONE, added.findViewById(R.id.selected_icon).getVisibility());
    }
}
