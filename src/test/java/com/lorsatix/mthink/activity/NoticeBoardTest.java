package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import config.AppConfig;
import testutil.AppDriver;

/** The notice board and a notice, from the program's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeBoardTest {

    private static final String BOARD = "G900";

    /** Adds notices B01..Bn to the server in category G900, each sent by bruno and unread by alice. */
    private static void addNotices(int count, JSONArray files) throws Exception {
        JSONArray notices = AppDriver.server().data.getJSONArray("notices");
        for (int i = 1; i <= count; i++) {
            notices.put(new JSONObject().put("notiMsgId", String.format("B%02d", i)).put("category", BOARD)
                    .put("sendUserId", "bruno").put("notiTitle", String.format("Bulletin %02d", i))
                    .put("notiMessage", "<p>Item <b>" + i + "</b></p>").put("htmlYn", 1)
                    .put("issueDatetime", 1710000000000L + i * 60000L).put("readUsers", new JSONArray())
                    .put("deletedUsers", new JSONArray()).put("files", files == null ? new JSONArray() : files));
        }
    }

    @After
    public void removeNotices() throws Exception {
        JSONArray notices = AppDriver.server().data.getJSONArray("notices");
        for (int i = notices.length() - 1; i >= 0; i--) {
            if (BOARD.equals(notices.getJSONObject(i).getString("category"))) {
                notices.remove(i);
            }
        }
    }

    private static NoticeActivity openBoard() {
        TTTalkMainActivity main = AppDriver.start("alice");
        NoticeActivity.launchWithCategory(main, "Bulletins", BOARD);
        return AppDriver.next(NoticeActivity.class);
    }

    private static RecyclerView list(NoticeActivity board) {
        return board.findViewById(R.id.recycler_view);
    }

    /** The titles of the listed notices. */
    private static String rows(NoticeActivity board) {
        RecyclerView list = list(board);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notice_title_text);
            if (title != null) {
                text.append(title.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static View row(NoticeActivity board, String title) {
        rows(board);
        RecyclerView list = list(board);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.notice_title_text);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(board));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void boardListsTwentyAPageLoadsMoreAndSearches() throws Exception {
        addNotices(23, null);
        NoticeActivity board = openBoard();
        String shown = rows(board);
        System.out.println("BOARD\n" + AppDriver.screenText(board));
        assertTrue(shown, shown.startsWith("Bulletin 23\n"));
        assertEquals(shown, 20, shown.split("\n").length);
        assertEquals(23, AppConfig.AppSettings.getInstance().getNoticeCount());

        list(board).scrollToPosition(list(board).getAdapter().getItemCount() - 1);
        AppDriver.idle();
        shown = rows(board);
        assertEquals(shown, 23, shown.split("\n").length);

        EditText search = board.findViewById(R.id.edit_text_search);
        search.setText("bulletin 07");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
        assertEquals("Bulletin 07\n", rows(board));
    }
}
