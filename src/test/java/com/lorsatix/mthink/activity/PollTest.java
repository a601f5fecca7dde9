/*
 * Robolectric tests for polls that combine two routes: some polls are written through the compose
 * screen, others are posted straight to the in-process server with actAs, and each outcome is
 * checked both on screen and in the server's polls JSON array. The helpers open the poll list,
 * click a RecyclerView row or popup menu entry by its text, and search the view tree by type and
 * text, so the tests never depend on view positions. A RecyclerView builds no rows until it has
 * been measured and laid out, and clickRow forces that step before it scans. The detail screen is
 * opened again through the list after each change, so it shows the server's current state.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppDriver;

/** Polls: write one, vote, see the counts and voters, stop or delete my own. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

    /** A poll with one objective question, opened by userId straight on the server; returns its id. */
    static String postPoll(String userId, String title, long start) throws Exception {
        // Options are numbered 1 and 2, and votes name an option by this number as a string: "2"
        // is Blue.
        JSONObject item = new JSONObject().put("pollItemNo", 1).put("pollItemType", 3).put("pollItemName", "Colour")
                .put("opts", new JSONArray().put(new JSONObject().put("pollOptNo", 1).put("pollOptContent", "Red"))
                        .put(new JSONObject().put("pollOptNo", 2).put("pollOptContent", "Blue")));
        // The end is start plus 86400000 ms, one day. A start one second in the past makes an open
        // poll, and a start one day ahead makes a poll that has not begun.
        JSONObject poll = new JSONObject().put("pollTitle", title).put("pollContent", "Pick one")
                .put("startDatetime", start).put("endDatetime", start + 86400000L).put("items", new JSONArray().put(item));
        // The id comes from the server's reply, not from the request, because the server assigns
        // it.
        return AppDriver.actAs(userId, "/api/poll/post", poll).getString("pollId");
    }

    /**
     * A linear scan by pollId. The returned object is the one held inside the server's data, so a
     * lookup made after an action sees that action's changes. Returns null if no poll has the id.
     */
    private static JSONObject serverPoll(String pollId) throws Exception {
        JSONArray polls = AppDriver.server().data.getJSONArray("polls");
        for (int i = 0; i < polls.length(); i++) {
            if (polls.getJSONObject(i).getString("pollId").equals(pollId)) {
                return polls.getJSONObject(i);
            }
        }
        return null;
    }

    /** The poll list, opened as the side menu's poll item opens it. */
    private static PollActivity openPollList(TTTalkMainActivity main) {
        PollActivity.launch(main);
        return AppDriver.next(PollActivity.class);
    }

    private static void clickRow(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Outside a real window the RecyclerView has zero size and binds no rows. Measuring it
        // exactly at 1080 by 1920 and laying it out makes the adapter create the visible rows, so
        // only rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A substring match on the row's combined text, so a title is found wherever it sits
            // in the row.
            if (textOf(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                AppDriver.idle();
                return;
            }
        }
        // Without a matching row the test fails and the message holds the activity's whole screen
        // text.
        throw new AssertionError("no row " + text + " in " + AppDriver.screenText(activity));
    }

    /**
     * A TextView, including an EditText, yields only its own text. A group concatenates its
     * children's text depth first, each followed by a newline. Any other view yields an empty
     * string.
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * A new poll list is opened on every call, so the row clicked reflects the server's current
     * data.
     */
    private static PollDetailActivity openPoll(TTTalkMainActivity main, String title) {
        PollActivity list = openPollList(main);
        clickRow(list, title);
        PollDetailActivity detail = AppDriver.next(PollDetailActivity.class);
        AppDriver.idle();
        return detail;
    }

    /** Picks an entry of the shown option menu by its text. */
    private static void pickOption(String text) {
        // The menu is taken from Robolectric's record of the most recent popup window, and each
        // child of its content view is cast to TextView; a child of any other type would throw.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        ViewGroup rows = (ViewGroup) popup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                rows.getChildAt(i).performClick();
                AppDriver.idle();
                return;
            }
        }
        // The failure message lists the menu's entries, one per line.
        throw new AssertionError("no menu entry " + text + " in " + textOf(rows));
    }

    /** The first view of the given type whose texts contain text. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is pre-order, so a matching parent is returned before any of its children;
        // the outermost view of the type that contains the text wins.
        if (type.isInstance(root) && textOf(root).contains(text)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void writtenPollIsVotedAndItsAuthorSeesCountsAndVoters() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        PollActivity list = openPollList(main);
        // The write button on the poll list opens the compose screen.
        list.findViewById(R.id.write_poll_button).performClick();
        PollComposeActivity compose = AppDriver.next(PollComposeActivity.class);
        ((EditText) compose.findViewById(R.id.poll_title_edit)).setText("Office plants");
        ((EditText) compose.findViewById(R.id.poll_question_edit)).setText("Which plant?");
        ((EditText) compose.findViewById(R.id.poll_options_edit)).setText("Fern\nCactus");
        // The title's right button shows a preview and does not post; the poll is posted only by
        // the submit button below.
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        String preview = AppDriver.screenText(compose);
        assertTrue(preview, preview.contains("Which plant?") && preview.contains("Cactus"));
        compose.findViewById(R.id.btn_poll_submit).performClick();
        AppDriver.idle();
        // The latest toast is added to the failure message, so a refusal reported by toast shows
        // up when the screen does not close.
        assertTrue(AppDriver.screenText(compose) + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), compose.isFinishing());

        JSONArray polls = AppDriver.server().data.getJSONArray("polls");
        // A newly posted poll is appended, so the last entry of the array is this one.
        JSONObject posted = polls.getJSONObject(polls.length() - 1);
        assertEquals("Office plants", posted.getString("pollTitle"));
        assertEquals("alice", posted.getString("userId"));
        String pollId = posted.getString("pollId");
        // bruno votes straight on the server for option 2, Cactus, of question 1.
        AppDriver.actAs("bruno", "/api/poll/vote", new JSONObject().put("pollId", pollId).put("userId", "bruno")
                .put("items", new JSONArray().put(new JSONObject().put("pollItemNo", 1).put("pollAnswer", "2"))));

        PollDetailActivity detail = openPoll(main, "Office plants");
        String shown = AppDriver.screenText(detail);
        // One vote for Cactus and none for Fern give the texts "1 (100%)" and "0 (0%)".
        assertTrue(shown, shown.contains("1 (100%)") && shown.contains("0 (0%)"));
        TextView voted = detail.findViewById(R.id.txt_vote_count);
        // The vote count is visible here because alice wrote this poll, and it counts bruno's
        // single vote.
        assertTrue(shown, voted.isShown() && voted.getText().toString().contains("1"));
        voted.performClick();
        AppDriver.idle();
        // Tapping the count starts MemberPopActivity, and the voter ids travel in the
        // popfragment_put_bundle extra as ids, not as display names.
        Intent voters = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no voter list", voters);
        assertEquals(MemberPopActivity.class.getName(), voters.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("bruno"), voters.getStringArrayListExtra("popfragment_put_bundle"));
    }
    /**
     * Checks the radio button for the question type, fills in the name and the newline-separated
     * options, and taps add. The add can be refused with a toast, which the caller then checks.
     */
    private static void addQuestion(PollComposeActivity compose, int typeId, String name, String options) {
        ((android.widget.RadioButton) compose.findViewById(typeId)).setChecked(true);
        ((EditText) compose.findViewById(R.id.poll_question_edit)).setText(name);
        ((EditText) compose.findViewById(R.id.poll_options_edit)).setText(options);
        compose.findViewById(R.id.poll_add_question_button).performClick();
    }

    @Test
    public void groupPollWithEachKindOfQuestionIsPreviewedVotedAndCounted() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        // The poll is written from group G1's page, so the posted poll carries grpId G1.
        GroupPagesTest.openGroup(main, "G1").findViewById(R.id.btn_group_poll).performClick();
        AppDriver.next(PollActivity.class).findViewById(R.id.write_poll_button).performClick();
        PollComposeActivity compose = AppDriver.next(PollComposeActivity.class);
        ((EditText) compose.findViewById(R.id.poll_title_edit)).setText("Offsite");
        // A choice question with a single option is refused with the incomplete toast and not
        // added.
        addQuestion(compose, R.id.poll_type_choice, "Where?", "Lisbon");
        assertEquals(compose.getString(R.string.poll_compose_incomplete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        addQuestion(compose, R.id.poll_type_vs, "Train or plane?", "Train\nPlane");
        addQuestion(compose, R.id.poll_type_choice, "Where?", "Lisbon\nPorto\nFaro");
        // A text question needs no options, so an empty options field is accepted.
        addQuestion(compose, R.id.poll_type_text, "Anything else?", "");
        // The end field is typed as text in this pattern, to the minute; the US locale keeps the
        // digits ASCII.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        EditText end = compose.findViewById(R.id.poll_end_edit);
        // An end one day in the past must be refused with the period toast when the preview is
        // asked for.
        end.setText(format.format(new java.util.Date(System.currentTimeMillis() - 86400000L)));
        compose.findViewById(R.id.title_right_button).performClick();
        assertEquals(compose.getString(R.string.poll_compose_period), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        end.setText(format.format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L)));
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        String preview = AppDriver.screenText(compose);
        assertTrue(preview, preview.contains("Plane") && preview.contains("Faro") && preview.contains("Anything else?"));
        compose.findViewById(R.id.btn_poll_submit).performClick();
        AppDriver.idle();
        JSONArray polls = AppDriver.server().data.getJSONArray("polls");
        JSONObject posted = polls.getJSONObject(polls.length() - 1);
        assertEquals("Offsite", posted.getString("pollTitle"));
        assertEquals("G1", posted.getString("grpId"));
        // A one-minute tolerance is allowed because the end field has no seconds. For example, a
        // start of 10:00:30 and an end typed as 10:00 three days later differ by three days minus
        // 30 seconds.
        assertEquals(3 * 86400000L, posted.getLong("endDatetime") - posted.getLong("startDatetime"), 60000L);

        // chen opens the poll from a separate start, so she is not the author.
        PollDetailActivity detail = openPoll(AppDriver.start("chen"), "Offsite");
        View root = detail.getWindow().getDecorView();
        // Tapping the second half of the VS question picks its second option, Plane, which is
        // stored as "2".
        find(root, com.lorsatix.mthink.ui.view.ItemPollVSObjective.class, "Plane").findViewById(R.id.second_layout).performClick();
        // Porto is the second option of the choice question, so it is also stored as "2".
        find(root, com.lorsatix.mthink.ui.view.ItemPollOptChoice.class, "Porto").performClick();
        ((EditText) find(root, com.lorsatix.mthink.ui.view.ItemPollSubjective.class, "Anything else?").findViewById(R.id.answer_edit)).setText("Bring a bike");
        detail.findViewById(R.id.btn_poll_submit).performClick();
        AppDriver.idle();
        // posted is the live object from the server's data, so it already holds chen's vote:
        // answers keyed by question number in the order the questions were added, with the text
        // answer stored as typed.
        assertEquals("{\"1\":\"2\",\"2\":\"2\",\"3\":\"Bring a bike\"}", posted.getJSONObject("votes").getJSONObject("chen").toString());
        // After the vote the detail screen shows results in place, and each question's text
        // includes its count or answer.
        assertTrue(textOf(root), textOf(find(root, com.lorsatix.mthink.ui.view.ItemPollVSObjective.class, "Plane")).contains("1 (100%)")
                && textOf(find(root, com.lorsatix.mthink.ui.view.ItemPollOptChoice.class, "Porto")).contains("1 (100%)")
                && textOf(find(root, com.lorsatix.mthink.ui.view.ItemPollSubjective.class, "Anything else?")).contains("Bring a bike"));
    }

    @Test
    public void voteNeedsEveryAnswerAndASecondVoteIsRefused() throws Exception {
        // bruno writes the poll, so alice votes as a non-author.
        String pollId = postPoll("bruno", "Wall colour", System.currentTimeMillis() - 1000);
        TTTalkMainActivity main = AppDriver.start("alice");
        PollDetailActivity detail = openPoll(main, "Wall colour");
        // Submitting with no answer shows a dialog that names the unanswered question, and the
        // server stores no vote.
        detail.findViewById(R.id.btn_poll_submit).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screenText(detail), AppDriver.screenText(detail).contains("Answer the question: Colour"));
        assertEquals(0, serverPoll(pollId).getJSONObject("votes").length());
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shown.dismiss();

        // Blue is option 2, so the stored answer for question 1 is "2".
        find(detail.getWindow().getDecorView(), com.lorsatix.mthink.ui.view.ItemPollOptChoice.class, "Blue").performClick();
        detail.findViewById(R.id.btn_poll_submit).performClick();
        AppDriver.idle();
        assertEquals("2", serverPoll(pollId).getJSONObject("votes").getJSONObject("alice").getString("1"));
        assertTrue(AppDriver.screenText(detail), AppDriver.screenText(detail).contains("1 (100%)"));

        PollDetailActivity again = openPoll(main, "Wall colour");
        // Opened again after voting, the detail screen hides its submit area.
        assertEquals(View.GONE, again.findViewById(R.id.layout_submit).getVisibility());
        // The server refuses a second vote from the same member even when it is sent straight to
        // the server, and its reply carries the code checked below.
        JSONObject refused = AppDriver.actAs("alice", "/api/poll/vote", new JSONObject().put("pollId", pollId).put("userId", "alice")
                .put("items", new JSONArray().put(new JSONObject().put("pollItemNo", 1).put("pollAnswer", "1"))));
        assertEquals(40028, refused.getInt("code"));
    }

    @Test
    public void stoppedPollMovesToTheEndedTab() throws Exception {
        // alice is the author, so the title menu offers to end the poll.
        String pollId = postPoll("alice", "Parking rules", System.currentTimeMillis() - 1000);
        TTTalkMainActivity main = AppDriver.start("alice");
        PollDetailActivity detail = openPoll(main, "Parking rules");
        detail.findViewById(R.id.title_right_button).performClick();
        pickOption("End poll");
        assertTrue(detail.isFinishing());
        // Ending the poll closes the detail screen and sets the server's pollStatus to 1.
        assertEquals(1, serverPoll(pollId).getInt("pollStatus"));

        PollActivity list = openPollList(main);
        // The list's default tab no longer shows the stopped poll.
        assertTrue(!AppDriver.screenText(list).contains("Parking rules"));
        // The ended category tab lists it.
        list.findViewById(R.id.poll_category_end).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screenText(list), AppDriver.screenText(list).contains("Parking rules"));
    }

    @Test
    public void pollNotStartedIsDeleted() throws Exception {
        // The start is one day ahead, so the poll has not begun when it is deleted.
        String pollId = postPoll("alice", "Next year's trip", System.currentTimeMillis() + 86400000L);
        TTTalkMainActivity main = AppDriver.start("alice");
        PollDetailActivity detail = openPoll(main, "Next year's trip");
        detail.findViewById(R.id.title_right_button).performClick();
        pickOption("Delete poll");
        assertTrue(detail.isFinishing());
        // Deletion sets pollStatus to 2 instead of removing the entry, so serverPoll still finds
        // it.
        assertEquals(2, serverPoll(pollId).getInt("pollStatus"));
    }
}
