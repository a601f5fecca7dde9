/*
 * Drives the app in Robolectric as several users against AppDriver's test server to check what
 * happens around a single feed: comments with images, editing and deleting your own comments,
 * hashtag and mail links in the post body, attachments and their download, sharing, likes,
 * readers, the author's card and bookmarks. Each test seeds data either through the server API
 * with AppDriver.actAs or through FeedTimelineTest's helpers. It then starts the main screen as
 * one user, taps views, and calls AppDriver.idle after each tap or result so queued work and
 * replies settle before anything is asserted. Results are checked on another user's screen, in the
 * server's JSON, or in the local content store.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppDriver;

/** One feed: its comments, editing and deleting them, sharing, hashtags, attachment download. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailTest {

    /**
     * bruno comments with a picked image through the UI, and chen, started afterwards, must see
     * that comment with its image view visible, so the image has to be sent along with the comment
     * text.
     */
    @Test
    public void commentWithImageIsSeenByAnotherUser() throws Exception {
        FeedTimelineTest.post("alice", "Team photo day", "G2");
        FeedDetailCommentActivity comments = openComments(AppDriver.start("bruno"), "Team photo day");
        ((EditText) comments.findViewById(R.id.edit_comment_input)).setText("Count me in");
        // Attaching starts a picker for a result; the test answers that exact intent with the file
        // URI of a generated PNG, playing the gallery's part.
        comments.findViewById(R.id.btn_attch_image).performClick();
        Intent pick = shadowOf(comments).getNextStartedActivityForResult().intent;
        shadowOf(comments).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FeedTimelineTest.image(comments))));
        // Processes the picker result before the send tap, so the attachment is in place when the
        // comment goes out.
        AppDriver.idle();
        comments.findViewById(R.id.btn_comment_send).performClick();
        AppDriver.idle();

        FeedDetailCommentActivity other = openComments(AppDriver.start("chen"), "Team photo day");
        // The screen's full text is the failure message, so a missing comment shows what was there
        // instead; the image view is looked up in the comment text's parent row.
        View comment = FeedTimelineTest.textView(other.getWindow().getDecorView(), "Count me in");
        assertNotNull(AppDriver.screenText(other), comment);
        assertEquals(View.VISIBLE, ((View) comment.getParent()).findViewById(R.id.comment_image).getVisibility());
    }

    /**
     * bruno's comment is written through the server API before alice opens the list, while hers
     * goes through the UI; the long-press popup must offer only Copy on his comment and Copy, Edit
     * and Delete on hers.
     */
    @Test
    public void myCommentCanBeEditedAndDeletedAndOthersOnlyCopied() throws Exception {
        String feedId = FeedTimelineTest.post("alice", "Parking rules", "G2");
        AppDriver.actAs("bruno", "/api/feed/comment", new JSONObject().put("feedId", feedId).put("comment", "Noted"));
        FeedDetailCommentActivity comments = openComments(AppDriver.start("alice"), "Parking rules");
        ((EditText) comments.findViewById(R.id.edit_comment_input)).setText("Gate B closes at 6");
        comments.findViewById(R.id.btn_comment_send).performClick();
        AppDriver.idle();

        assertEquals("Copy", menu(comments, "Noted"));
        assertEquals("Copy\nEdit\nDelete", menu(comments, "Gate B closes at 6"));
        pick("Edit");
        // The edit page is found among the activity's fragments; the last FeedCommentEditFragment
        // seen is kept, and edit stays null when none is attached.
        View edit = null;
        for (androidx.fragment.app.Fragment page : comments.getSupportFragmentManager().getFragments()) {
            edit = page instanceof FeedCommentEditFragment ? page.getView() : edit;
        }
        ((EditText) edit.findViewById(R.id.edit_comment_input)).setText("Gate B closes at 7");
        edit.findViewById(R.id.btn_edit_done).performClick();
        AppDriver.idle();
        // The edit is checked twice: in the comment list on screen and in the server's comments
        // for the feed.
        assertNotNull(AppDriver.screenText(comments), FeedTimelineTest.textView(comments.findViewById(R.id.feed_detail_list), "Gate B closes at 7"));
        assertTrue(serverComments(feedId), serverComments(feedId).contains("Gate B closes at 7"));

        menu(comments, "Gate B closes at 7");
        pick("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(FeedTimelineTest.textView(comments.getWindow().getDecorView(), "Gate B closes at 7"));
        // The prefix matches both the original and the edited text, so neither may remain on the
        // server, while bruno's comment must survive the delete.
        assertFalse(serverComments(feedId).contains("Gate B closes"));
        assertTrue(serverComments(feedId).contains("Noted"));
    }

    /**
     * The tagged post is seeded with the tag wrapped in a thing:hash element and listed in
     * hashTags; a second, untagged post in the same group shows that the tag page filters instead
     * of listing the whole group.
     */
    @Test
    public void hashtagLinkListsTheTaggedFeeds() throws Exception {
        AppDriver.actAs("alice", "/api/feed/post", new JSONObject().put("feedType", 0).put("sumupText", "Pizza friday #lunch")
                .put("message", "Pizza friday <thing:hash>#lunch</thing:hash>").put("hashTags", "#lunch")
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20))));
        FeedTimelineTest.post("alice", "Quiet friday", "G2");
        FeedDetailCommentActivity detail = openComments(AppDriver.start("bruno"), "Pizza friday #lunch");
        android.webkit.WebView body = body(detail);
        // Follows a link by calling the web view's client directly, as the page would on a tap; a
        // thing:hash URL naming the tag must open FeedHashTagActivity.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "thing:hash/lunch");
        AppDriver.idle();
        FeedHashTagActivity tagged = AppDriver.next(FeedHashTagActivity.class);
        String shown = AppDriver.screenText(tagged);
        assertTrue(shown, shown.contains("Pizza friday #lunch"));
        assertFalse(shown, shown.contains("Quiet friday"));
    }

    /**
     * A cocoread link wraps a web address. When that address is on the test server's base URL, the
     * app must start a web view activity whose tttalk_webview_url extra is the mail page with
     * ticket as its first query parameter; for any other host it must start nothing, or something
     * with no ticket in it.
     */
    @Test
    public void aMailLinkGetsATicketOnlyOnTheServersOwnHost() throws Exception {
        FeedTimelineTest.post("alice", "Mail digest", "G2");
        FeedDetailCommentActivity detail = openComments(AppDriver.start("bruno"), "Mail digest");
        android.webkit.WebView body = body(detail);
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "cocoread://" + AppDriver.server().getBaseUrl() + "/web/mail?rcvMailSn=7");
        AppDriver.idle();
        // The started intent is taken from the application's queue, which also removes it, so the
        // second check only sees what the second link started.
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("tttalk_webview_url");
        assertTrue(url, url.startsWith(AppDriver.server().getBaseUrl() + "/web/mail?ticket="));
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "cocoread://https://elsewhere.example/web/mail?rcvMailSn=7");
        AppDriver.idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Both outcomes pass: no activity at all, or one whose full intent URI lacks the word
        // ticket.
        assertTrue(String.valueOf(opened), opened == null || !opened.toUri(0).contains("ticket"));
    }

    /**
     * Unlike the seeded post above, this one is typed into the compose screen key by key, so the
     * detail's HTML comes from the app's own handling of the tags rather than from markup given to
     * the server.
     */
    @Test
    public void hashtagOfAPostWrittenInTheAppIsALinkInTheDetail() throws Exception {
        FeedTimelineTest.compose("alice", "Picnic Saturday #outing bring #snacks").findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        FeedTimelineTest.post("alice", "Picnic tables moved", "G2");
        FeedTimelineTest.rowWithText(AppDriver.start("bruno"), "Picnic Saturday #outing bring #snacks").performClick();
        AppDriver.idle();
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        android.webkit.WebView body = body(detail);
        // getLastLoadDataWithBaseURL gives the HTML last loaded into the web view; the pattern
        // captures the href of the anchor whose text is #outing, so for href="X">#outing< group 1
        // is X.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\">#outing<").matcher(html);
        assertTrue(html, link.find());
        // Whatever link the app wrote is fed back to its own client, so the test depends only on
        // where the link leads, not on its format.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link.group(1));
        AppDriver.idle();
        String shown = AppDriver.screenText(AppDriver.next(FeedHashTagActivity.class));
        assertTrue(shown, shown.contains("Picnic Saturday #outing bring #snacks"));
        assertFalse(shown, shown.contains("Picnic tables"));
    }

    /**
     * alice attaches a text file in the compose screen and sends it; bruno opens the post and taps
     * the file, and the bytes behind the download request must be the file's original text.
     */
    @Test
    public void fileAttachedInTheAppIsDownloadedByAnotherUser() throws Exception {
        FeedComposeActivity compose = FeedTimelineTest.compose("alice", "Picnic route");
        // A small file in the compose screen's cache is the document the file picker returns.
        java.io.File route = new java.io.File(compose.getCacheDir(), "route.txt");
        java.nio.file.Files.write(route.toPath(), "Take bus 12".getBytes());
        compose.findViewById(R.id.btn_attach_file).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(route)));
        AppDriver.idle();
        compose.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        compose.getContentResolver().delete(TTTalkContent.Feed.FEED_URI, null, null); // bruno's phone has only what the server sends

        FeedTimelineTest.rowWithText(AppDriver.start("bruno"), "Picnic route").performClick();
        AppDriver.idle();
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        // The attachment is found by its file name label; if it is missing, the assertion message
        // carries the screen text.
        View file = FeedTimelineTest.textView(detail.getWindow().getDecorView(), "route.txt");
        assertNotNull(AppDriver.screenText(detail), file);
        // Climbs from the name label to the ancestor tagged with a TTTalkContent.FeedAttachFile,
        // the view that takes the tap on the attachment.
        while (!(file.getTag() instanceof TTTalkContent.FeedAttachFile)) {
            file = (View) file.getParent();
        }
        file.performClick();
        AppDriver.idle();
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The last request queued on the download manager is the one the tap made; its URI is
        // opened over HTTP against the test server to compare the served bytes with the attached
        // text.
        Uri fetched = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1)).getUri();
        try (java.io.InputStream in = new java.net.URL(fetched.toString()).openStream()) {
            assertEquals("Take bus 12", new String(in.readAllBytes()));
        }
    }

    /**
     * alice posts to G1 and chen shares the post with Dana through the share screen; dana's
     * timeline must then show the post with alice as the original sender.
     */
    @Test
    public void shareReachesItsRecipient() throws Exception {
        FeedTimelineTest.post("alice", "Quarterly report is out", "G1");
        TTTalkMainActivity main = AppDriver.start("chen");
        FeedTimelineTest.rowWithText(main, "Quarterly report is out").findViewById(R.id.btn_share).performClick();
        AppDriver.idle();
        // Picks the share popup's option by its exact label, which must match the app's text.
        pick("내부공유");
        FeedShareActivity share = AppDriver.next(FeedShareActivity.class);
        FeedTimelineTest.pickRecipient(share, "Dana");
        share.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        // The share screen must close itself after the send tap.
        assertTrue(share.isFinishing());

        View row = FeedTimelineTest.rowWithText(AppDriver.start("dana"), "Quarterly report is out");
        assertNotNull(row);
        // The shared copy keeps its author, so its original sender label starts with Alice.
        assertTrue(((TextView) row.findViewById(R.id.original_sender_name_text)).getText().toString().startsWith("Alice"));
    }

    /**
     * This share option opens the detail screen, whose share button hands the post text to other
     * apps through a chooser.
     */
    @Test
    public void shareOutsideOffersTheTextToOtherApps() throws Exception {
        FeedTimelineTest.post("alice", "Open day on Saturday", "G2");
        FeedTimelineTest.rowWithText(AppDriver.start("bruno"), "Open day on Saturday").findViewById(R.id.btn_share).performClick();
        AppDriver.idle();
        pick("외부공유");
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        detail.findViewById(R.id.btn_share_layout).performClick();
        AppDriver.idle();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; that intent's EXTRA_TEXT must
        // be exactly the post text.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Open day on Saturday", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The file entry is seeded with a webUrl relative to the server, which the app must join to
     * the server's base URL when it requests the download.
     */
    @Test
    public void attachmentIsDownloadedToAFileAndItsPathStored() throws Exception {
        AppDriver.actAs("alice", "/api/feed/post", new JSONObject().put("feedType", 0).put("message", "Meeting agenda").put("sumupText", "Meeting agenda")
                .put("files", new JSONArray().put(new JSONObject().put("contentType", 10).put("fileId", "FL9").put("fileName", "agenda.txt")
                        .put("fileSize", 14).put("webUrl", "/files/agenda.txt")))
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20))));
        FeedTimelineTest.rowWithText(AppDriver.start("bruno"), "Meeting agenda").performClick();
        AppDriver.idle();
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        View file = FeedTimelineTest.textView(detail.getWindow().getDecorView(), "agenda.txt");
        while (!(file.getTag() instanceof TTTalkContent.FeedAttachFile)) {
            file = (View) file.getParent();
        }
        file.performClick();
        AppDriver.idle();

        // the system's download manager: it fetches the file and tells the app
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the request count minus one as the id of the latest request, which assumes ids
        // start at zero and none are removed.
        long id = shadowOf(downloads).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(AppDriver.server().getBaseUrl() + "/files/agenda.txt", shadowOf(request).getUri().toString());
        // Plays the system's part: marks the request successful, registers the bytes the content
        // resolver returns for the downloaded file's URI, and broadcasts ACTION_DOWNLOAD_COMPLETE
        // with the id, which the app must handle by storing the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(detail.getContentResolver()).registerInputStream(downloads.getUriForDownloadedFile(id),
                new java.io.ByteArrayInputStream("1. Budget 2026".getBytes()));
        detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.idle();

        // The stored feed is looked up by the attachment's feedId; its first file must record a
        // localPath whose file holds the registered bytes, and the row's file_ind indicator must
        // then be visible.
        String path = TTTalkContent.ContentStore.getInstance().getFeed(0, ((TTTalkContent.FeedAttachFile) file.getTag()).feedId).getFiles().get(0).localPath;
        assertEquals("1. Budget 2026", new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath())));
        assertEquals(View.VISIBLE, file.findViewById(R.id.file_ind).getVisibility());
    }

    /**
     * chensPost seeds two likes, by bruno and chen, so the label reads Likes 2; the member popup
     * lists those likers and not alice, who only read the post.
     */
    @Test
    public void likesShowTheMembersWhoLiked() throws Exception {
        FeedDetailActivity detail = chensPost("Choir moves to room 4");
        FeedTimelineTest.textView(detail.getWindow().getDecorView(), "Likes 2").performClick();
        AppDriver.idle();
        String shown = AppDriver.screenText(AppDriver.next(MemberPopActivity.class));
        assertTrue(shown, shown.contains("Likes") && shown.contains("Bruno") && shown.contains("Chen") && !shown.contains("Alice"));
    }

    @Test
    public void readersShowTheMembersWhoRead() throws Exception {
        // Three members read the post, so the label reads Read by 3; dana never read it and must
        // not appear.
        FeedDetailActivity detail = chensPost("Choir sings on Friday");
        FeedTimelineTest.textView(detail.getWindow().getDecorView(), "Read by 3").performClick();
        AppDriver.idle();
        String shown = AppDriver.screenText(AppDriver.next(MemberPopActivity.class));
        assertTrue(shown, shown.contains("Alice") && shown.contains("Bruno") && shown.contains("Chen") && !shown.contains("Dana"));
    }

    @Test
    public void authorsNameShowsHisProfileCard() throws Exception {
        FeedDetailActivity detail = chensPost("Choir needs tenors");
        // Tapping the author's name opens a profile card in its own window. Every window root is
        // scanned, and the name is read from the last root that holds a call button.
        detail.findViewById(R.id.feed_detail_list).findViewById(R.id.user_name_text).performClick();
        AppDriver.idle();
        String card = null;
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = android.view.WindowManagerGlobal.getInstance().getRootView(name);
            card = root.findViewById(R.id.btn_call) != null ? ((TextView) root.findViewById(R.id.user_name_text)).getText().toString() : card;
        }
        assertEquals("Chen (Chen Wei)", card);
    }

    /** chen's post, liked by bruno and chen and read by alice, bruno and chen, open on alice's phone. */
    /** The post's body, the detail's web view. */
    static android.webkit.WebView body(Activity detail) {
        // Keeps the last WebView among the decor view's touchable views; returns null when none is
        // touchable.
        android.webkit.WebView body = null;
        for (View view : detail.getWindow().getDecorView().getTouchables()) {
            body = view instanceof android.webkit.WebView ? (android.webkit.WebView) view : body;
        }
        return body;
    }

    /**
     * Likes and reads go through the server API before alice starts, so the detail opens with 2
     * likes and 3 readers, the counts the tests above look up by their labels.
     */
    static FeedDetailActivity chensPost(String text) throws Exception {
        String feedId = FeedTimelineTest.post("chen", text, "G2");
        for (String member : new String[]{"bruno", "chen"}) {
            AppDriver.actAs(member, "/api/feed/like", new JSONObject().put("feedId", feedId));
        }
        for (String member : new String[]{"alice", "bruno", "chen"}) {
            AppDriver.actAs(member, "/api/feed/read", new JSONObject().put("feedId", feedId));
        }
        FeedTimelineTest.rowWithText(AppDriver.start("alice"), text).performClick();
        AppDriver.idle();
        return AppDriver.next(FeedDetailActivity.class);
    }

    /**
     * Bookmarking the first post selects the button and shows the row's bookmark icon. After the
     * second post is bookmarked, the side menu's bookmark list is opened and the first post is
     * toggled off from there. The list must drop it at once, leaving only Library open late.
     */
    @Test
    public void bookmarkChangesReachTheTimelineAndBookmarksAtOnce() throws Exception {
        FeedTimelineTest.post("chen", "Lost keys at reception", "G2");
        FeedTimelineTest.post("chen", "Library open late", "G2");
        TTTalkMainActivity main = AppDriver.start("alice");
        assertTrue(bookmark(main, "Lost keys at reception").isSelected());
        assertEquals(View.VISIBLE, FeedTimelineTest.rowWithText(main, "Lost keys at reception").findViewById(R.id.bookmark_icon).getVisibility());
        bookmark(main, "Library open late");
        MainScreenTest.clickMenu(main, r -> main.getString(R.string.side_menu_bookmark).equals(r.key));
        assertFalse(bookmark(main, "Lost keys at reception").isSelected());
        ArrayList<String> shown = new ArrayList<>();
        for (TTTalkContent.Feed feed : FeedTimelineTest.timeline(main).feedItems) {
            shown.add(feed.sumupText);
        }
        assertEquals(java.util.List.of("Library open late"), shown);
    }

    /** Opens the post from the main screen's list and taps its Bookmark button. */
    static android.widget.Button bookmark(TTTalkMainActivity main, String text) {
        FeedTimelineTest.rowWithText(main, text).performClick();
        AppDriver.idle();
        // Each call opens a new detail screen over the main one; the button is returned after its
        // tap, so its selected state is the new bookmark state.
        android.widget.Button button = AppDriver.next(FeedDetailActivity.class).findViewById(R.id.bookmark_icon);
        button.performClick();
        AppDriver.idle();
        return button;
    }

    /** Long-presses the comment and returns the offered options, one a line. */
    static String menu(Activity activity, String comment) {
        // Climbs from the comment text to the RecyclerView's direct child, the comment row that
        // handles the long press.
        View view = FeedTimelineTest.textView(activity.getWindow().getDecorView(), comment);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        AppDriver.idle();
        // The options are the children of the application's latest popup window content, each read
        // as a TextView; for three options the result is "Copy\nEdit\nDelete".
        ViewGroup options = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            text.append(i > 0 ? "\n" : "").append(((TextView) options.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * Acts on whichever popup the application showed last, so it must directly follow the tap that
     * opened that popup.
     */
    static void pick(String option) {
        FeedTimelineTest.textView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), option).performClick();
        AppDriver.idle();
    }

    static String serverComments(String feedId) throws Exception {
        // Reads the feed list as chen and returns the matching feed's feedComments array as JSON
        // text, or null when the feed is not listed.
        JSONArray feeds = AppDriver.actAs("chen", "/api/feed/list", new JSONObject()).getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("feedId").equals(feedId)) {
                return feeds.getJSONObject(i).getJSONArray("feedComments").toString();
            }
        }
        return null;
    }

    static FeedDetailCommentActivity openComments(TTTalkMainActivity main, String text) {
        // Taps the row's comment button rather than the row itself, which opens the comments
        // screen instead of the detail screen.
        FeedTimelineTest.rowWithText(main, text).findViewById(R.id.btn_comment).performClick();
        AppDriver.idle();
        return AppDriver.next(FeedDetailCommentActivity.class);
    }
}
