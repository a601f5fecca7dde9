/*
 * Robolectric tests open a group's page and what it leads to, posting and feed sync, the member
 * list and the settings with add, leave and drop, then check the effects on screen, in the
 * server's JSON data and in the local ContentStore. openGroup and openSettings launch a screen and
 * return it through AppDriver.next. click finds a view by its text and clicks it or the list row
 * that holds it, and group looks up a group object in the server data. Tests that change
 * membership or delete a group put the fixture back in finally blocks, because the server data is
 * shared across tests.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppDriver;

/** The group page and what it opens: its feeds, its members, its settings with add and leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupPagesTest {

    @Test
    public void groupPageShowsItsFeedAndMembers() {
        TTTalkMainActivity main = AppDriver.start("alice");
        GroupActivity group = openGroup(main, "G1");
        // The feed button opens the compose screen for this group; the posted text is later looked
        // for on a freshly opened page.
        group.findViewById(R.id.btn_group_feed).performClick();
        AppDriver.idle();
        FeedComposeActivity compose = AppDriver.next(FeedComposeActivity.class);
        ((EditText) compose.findViewById(R.id.edit_feed_input)).setText("Stand-up moves to ten");
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();

        // The page is opened again so it loads the feed with the new post from the server.
        group = openGroup(main, "G1");
        assertTrue(AppDriver.screenText(group), AppDriver.screenText(group).contains("Stand-up moves to ten"));
        group.findViewById(R.id.btn_group_info).performClick();
        AppDriver.idle();
        String info = AppDriver.screenText(group);
        // The info header shows the group name with its member count in parentheses, so two
        // members give "Engineering (2)", followed by the member names.
        assertTrue(info, info.contains("Engineering (2)") && info.contains("Alice") && info.contains("Chen"));
    }

    @Test
    public void anotherMembersPostShowsOnTheOpenPageWhenTheFeedsSync() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        GroupActivity group = openGroup(main, "G2");
        // Another member's post is placed on the server directly, then the timeline's sync runs;
        // the G2 page already open must show it without being reopened.
        FeedTimelineTest.post("bruno", "Raffle tickets at the door", "G2");
        FeedTimelineTest.timeline(main).syncFeeds();
        AppDriver.idle();
        TextView title = FeedTimelineTest.textView(group.findViewById(R.id.list_view), "Raffle tickets at the door");
        assertNotNull(AppDriver.screenText(group), title);
        // The sender line is the text2 view in the same row as the title. It must start with the
        // poster's display name and include today's date in the device's short date format.
        String sender = ((TextView) ((View) title.getParent()).findViewById(android.R.id.text2)).getText().toString();
        assertTrue(sender, sender.startsWith("Bruno") && sender.contains(android.text.format.DateFormat.getDateFormat(group).format(new java.util.Date())));
    }

    @Test
    public void ownerAddsAMemberWhoThenSeesTheGroup() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity settings = openSettings(openGroup(main, "G1"));
        // The header opens the member screen, whose add action lists the candidates to add.
        settings.findViewById(R.id.layout_group_header).performClick();
        AppDriver.idle();
        click(settings, settings.getString(R.string.action_add));
        // Candidate rows read as display name followed by full name in parentheses.
        click(settings, "Bruno (Bruno Silva)");
        click(settings, settings.getString(R.string.action_add));
        // members is the live array inside the server data, so the finally loop can remove the
        // added id from it directly.
        JSONArray members = group("G1").getJSONArray("members");
        try {
            assertTrue(members.toString(), members.toString().contains("\"bruno\""));
            // Starting the app as the added user checks that this user's store now holds the
            // group.
            AppDriver.start("bruno");
            assertNotNull(ContentStore.getInstance().getGroupInfo("G1"));
        } finally {
            // The loop runs backwards so removing an entry does not shift the entries still to be
            // checked.
            for (int i = members.length() - 1; i >= 0; i--) {
                if ("bruno".equals(members.getString(i))) {
                    members.remove(i);
                }
            }
        }
    }

    @Test
    public void memberLeavesAGroupAndItsPagesClose() throws Exception {
        TTTalkMainActivity main = AppDriver.start("chen");
        GroupActivity page = openGroup(main, "G2");
        SettingsActivity settings = openSettings(page);
        // For a member who does not own the group, the footer button leaves it, and the dialog's
        // positive button confirms.
        settings.findViewById(R.id.footer_button).performClick();
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        try {
            // Leaving must finish the settings screen and the group page under it, and remove the
            // group from the server's members and the local store.
            assertTrue(settings.isFinishing());
            assertFalse(group("G2").getJSONArray("members").toString().contains("\"chen\""));
            assertNull(ContentStore.getInstance().getGroupInfo("G2"));
            assertTrue(page.isFinishing());
        } finally {
            // The removed member id is appended back at the end of the array, not at its old
            // index.
            group("G2").getJSONArray("members").put("chen");
        }
    }

    @Test
    public void ownerDropsAGroupAndItLeavesServerAndStore() throws Exception {
        JSONArray groups = AppDriver.server().data.getJSONArray("groups");
        // The group object is kept before the drop so the finally block can put the same object
        // back if the server removed it.
        JSONObject dropped = group("G2");
        TTTalkMainActivity main = AppDriver.start("bruno");
        SettingsActivity settings = openSettings(openGroup(main, "G2"));
        TextView drop = settings.findViewById(R.id.footer_button);
        // For the owner, the footer button reads as drop, not leave.
        assertEquals(settings.getString(R.string.action_group_drop), drop.getText().toString());
        drop.performClick();
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        try {
            assertNull(group("G2"));
            assertNull(ContentStore.getInstance().getGroupInfo("G2"));
            assertTrue(settings.isFinishing());
        } finally {
            // The group is put back only when it is actually missing, so a drop that did not
            // happen leaves no duplicate.
            if (group("G2") == null) {
                groups.put(dropped);
            }
        }
    }

    static GroupActivity openGroup(Activity from, String groupId) {
        // Works from any activity; the page returned is the activity AppDriver reports as started
        // next.
        GroupActivity.startWithGroupId(from, groupId);
        return AppDriver.next(GroupActivity.class);
    }

    /** The group's settings, opened from its page after the members are loaded. */
    static SettingsActivity openSettings(GroupActivity group) {
        // Idling lets the click's work finish before AppDriver.next looks for the settings
        // activity.
        group.findViewById(R.id.btn_group_settings).performClick();
        AppDriver.idle();
        return AppDriver.next(SettingsActivity.class);
    }

    static JSONObject group(String groupId) throws Exception {
        // Linear search by grpId that returns the stored object itself, or null when no group has
        // that id, which the drop and leave tests rely on.
        JSONArray groups = AppDriver.server().data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("grpId").equals(groupId)) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    /** Clicks the last shown view that shows the text (the top page's), or the row that holds it. */
    static void click(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text, null);
        assertNotNull(text + " not in: " + AppDriver.screenText(activity), found);
        // Climbs from the matched text to the nearest clickable ancestor, but stops at a direct
        // child of an AdapterView because list rows are clicked through the list.
        while (!found.isClickable() && found.getParent() instanceof ViewGroup && !(found.getParent() instanceof android.widget.AdapterView)) {
            found = (View) found.getParent();
        }
        // A row inside an AdapterView is clicked with performItemClick, giving its position and
        // id, so the list's item click listener fires.
        if (found.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) found.getParent();
            int position = list.getPositionForView(found);
            list.performItemClick(found, position, list.getItemIdAtPosition(position));
        } else {
            found.performClick();
        }
        // Idling after every click lets the screens it opens or changes settle before the next
        // lookup.
        AppDriver.idle();
    }

    private static View find(View view, String text, View last) {
        // A hidden view returns the match found so far, and its children are skipped.
        if (!view.isShown()) {
            return last;
        }
        // Every shown TextView with matching text overwrites last during the in-order walk, so the
        // result is the last match. Example: two shown views both reading Add give the one later
        // in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            last = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                last = find(((ViewGroup) view).getChildAt(i), text, last);
            }
        }
        return last;
    }
}
