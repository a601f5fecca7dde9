/*
 * Tests for the notice board (NoticeActivity) and a single notice (NoticeDetailActivity). They
 * seed notices into the stub server under category G900 and remove them after each test. Every
 * test opens the board as alice through launchWithCategory. rows() binds each adapter position
 * into a fresh view holder, so it reads every loaded item, while row() searches only laid-out
 * children to find something to click. Read state is read from itemView.isSelected, and the unread
 * count from AppSettings.getNoticeCount; confirm() accepts the latest dialog and pick() chooses a
 * popup option.
 */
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

    /**
     * removeNotices deletes every notice in this category, so seeded notices must use it.
     */
    private static final String BOARD = "G900";

    /** Adds notices B01..Bn to the server in category G900, each sent by bruno and unread by alice. */
    private static void addNotices(int count, JSONArray files) throws Exception {
        JSONArray notices = AppDriver.server().data.getJSONArray("notices");
        for (int i = 1; i <= count; i++) {
            // issueDatetime grows by one minute with each i, so notice 23 is the newest, and the
            // board lists newest first. When files is given, the same array is attached to every
            // notice.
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
        // Walks backward so that removing an entry never shifts an index not yet visited.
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

    /** The titles of the listed notices, bound as the list binds them. */
    private static String rows(NoticeActivity board) {
        RecyclerView.Adapter adapter = list(board).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder for each position yields every loaded item, including
            // those off screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list(board), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.notice_title_text);
            if (title != null) {
                // One line per title, for example "Bulletin 02 (read)\n" when the bound row is
                // selected.
                text.append(title.getText()).append(holder.itemView.isSelected() ? " (read)" : "").append('\n');
            }
        }
        return text.toString();
    }

    /** The shown row of the notice with that title. */
    private static View row(NoticeActivity board, String title) {
        RecyclerView list = list(board);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.notice_title_text);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure message includes the screen text to show what was listed instead.
        throw new AssertionError("no row " + title + " in " + AppDriver.screenText(board));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the action confirmed in the dialog finish before the caller checks its effects.
        AppDriver.idle();
    }

    @Test
    public void boardListsTwentyAPageLoadsMoreAndSearches() throws Exception {
        addNotices(23, null);
        NoticeActivity board = openBoard();
        String shown = rows(board);
        System.out.println("BOARD\n" + AppDriver.screenText(board));
        // Newest first: the first line is notice 23.
        assertTrue(shown, shown.startsWith("Bulletin 23\n"));
        // split drops the trailing empty string, so 20 lines means 20 rows, the first page.
        assertEquals(shown, 20, shown.split("\n").length);
        // The unread count covers all 23 notices even though only 20 are listed.
        assertEquals(23, AppConfig.AppSettings.getInstance().getNoticeCount());

        // Scrolling to the last item loads the next page, which brings the list to 23.
        list(board).scrollToPosition(list(board).getAdapter().getItemCount() - 1);
        AppDriver.idle();
        shown = rows(board);
        assertEquals(shown, 23, shown.split("\n").length);

        list(board).scrollToPosition(0);
        AppDriver.idle();
        EditText search = board.findViewById(R.id.edit_text_search);
        // The lowercase query still finds "Bulletin 07", so the search ignores case.
        search.setText("bulletin 07");
        // The search runs on the keyboard's search action, not on each text change.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
        assertEquals("Bulletin 07\n", rows(board));
    }

    /** Picks the item with that text in the shown option popup. */
    private static void pick(String item) {
        // The popup's content view is a group whose children are TextView options.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                items.getChildAt(i).performClick();
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no option " + item);
    }

    @Test
    public void openingANoticeMarksItReadAndDownloadsItsAttachment() throws Exception {
        // One attachment of 60 bytes, NF1 with webUrl /web/library, shared by all three notices.
        addNotices(3, new JSONArray().put(new JSONObject().put("fileId", "NF1").put("fileName", "library.html")
                .put("fileSize", 60).put("webUrl", "/web/library")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NoticeActivity board = openBoard();
        // All three seeded notices start unread.
        assertEquals(3, AppConfig.AppSettings.getInstance().getNoticeCount());

        row(board, "Bulletin 02").performClick();
        NoticeDetailActivity notice = AppDriver.next(NoticeDetailActivity.class);
        String text = AppDriver.screenText(notice);
        assertTrue(text, text.contains("Bulletin 02") && text.contains("Bruno") && text.contains("library.html"));
        // Opening the notice lowers the unread count from 3 to 2.
        assertEquals(2, AppConfig.AppSettings.getInstance().getNoticeCount());
        // rows() binds again, so the board's adapter already reflects the read state.
        assertTrue(rows(board), rows(board).contains("Bulletin 02 (read)\n"));

        // The second child of the header layout holds the attachment rows.
        ViewGroup files = (ViewGroup) ((ViewGroup) notice.findViewById(R.id.notice_detail_header_layout)).getChildAt(1);
        files.getChildAt(0).performClick();
        // Confirms the download prompt.
        confirm();
        android.app.DownloadManager downloads = (android.app.DownloadManager) notice.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        android.database.Cursor queued = downloads.query(new android.app.DownloadManager.Query());
        assertTrue(queued.moveToNext());
        // The queued download URI is the server's base URL plus the attachment's webUrl.
        assertEquals(AppDriver.server().getBaseUrl() + "/web/library", queued.getString(queued.getColumnIndex(android.app.DownloadManager.COLUMN_URI)));
    }

    @Test
    public void deletingANoticeClosesItAndADeletedNoticeCannotBeOpened() throws Exception {
        addNotices(2, null);
        NoticeActivity board = openBoard();
        row(board, "Bulletin 01").performClick();
        NoticeDetailActivity notice = AppDriver.next(NoticeDetailActivity.class);
        // title_right_button opens the option popup that pick() chooses from.
        notice.findViewById(R.id.title_right_button).performClick();
        pick(notice.getString(R.string.action_delete));
        confirm();
        assertTrue(notice.isFinishing());
        // The board drops the deleted notice right away.
        assertEquals("Bulletin 02\n", rows(board));

        // Opening the deleted notice by its id shows a message with "deleted", and confirming it
        // closes the screen.
        NoticeDetailActivity.launchById(board, "B01");
        notice = AppDriver.next(NoticeDetailActivity.class);
        assertTrue(AppDriver.screenText(notice), AppDriver.screenText(notice).contains("deleted"));
        confirm();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void checkedNoticesAreDeleted() throws Exception {
        addNotices(3, null);
        NoticeActivity board = openBoard();
        // notice_item_chk_layout toggles the row's check.
        row(board, "Bulletin 01").findViewById(R.id.notice_item_chk_layout).performClick();
        row(board, "Bulletin 03").findViewById(R.id.notice_item_chk_layout).performClick();
        board.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("Bulletin 02\n", rows(board));
        // Only the one remaining notice counts as unread.
        assertEquals(1, AppConfig.AppSettings.getInstance().getNoticeCount());

        board.finish();
        // A fresh board loads from the server, which shows the deletion was stored there and not
        // only in the list.
        assertEquals("Bulletin 02\n", rows(openBoard()));
    }

    @Test
    public void aNoticeCheckedBeforeASearchIsDeletedWithTheOneFound() throws Exception {
        addNotices(3, null);
        NoticeActivity board = openBoard();
        // Bulletin 01 is checked here and then hidden by the search.
        row(board, "Bulletin 01").findViewById(R.id.notice_item_chk_layout).performClick();
        EditText search = board.findViewById(R.id.edit_text_search);
        search.setText("bulletin 03");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
        row(board, "Bulletin 03").findViewById(R.id.notice_item_chk_layout).performClick();
        board.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Both checked notices go, leaving the search result empty.
        assertEquals("", rows(board));

        board.finish();
        // Only Bulletin 02 remains, so the check on Bulletin 01 survived the search.
        assertEquals("Bulletin 02\n", rows(openBoard()));
    }

    @Test
    public void readAllMarksEveryNoticeOfTheBoardRead() throws Exception {
        addNotices(2, null);
        NoticeActivity board = openBoard();
        board.findViewById(R.id.title_right_button).performClick();
        pick(board.getString(R.string.action_read_all));
        confirm();
        assertEquals("Bulletin 02 (read)\nBulletin 01 (read)\n", rows(board));
        // Reading all brings the unread count to 0.
        assertEquals(0, AppConfig.AppSettings.getInstance().getNoticeCount());
    }

    @Test
    public void entryPassAndSelfCheckOpenTheirPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        NoticeActivity board = openBoard();
        board.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        TTTalkWebview page = AppDriver.next(TTTalkWebview.class);
        String url = page.getIntent().getStringExtra("tttalk_webview_url");
        // The entry pass page's URL carries a ticket query parameter.
        assertTrue(url, url.startsWith(AppDriver.server().getBaseUrl() + "/web/conn/qr?ticket="));
        System.out.println("QR\n" + AppDriver.screenText(page));

        board.findViewById(R.id.title_sub_left_button).performClick();
        AppDriver.idle();
        page = AppDriver.next(TTTalkWebview.class);
        assertEquals(AppDriver.server().getBaseUrl() + "/web/selfcheck", page.getIntent().getStringExtra("tttalk_webview_url"));
    }
}
