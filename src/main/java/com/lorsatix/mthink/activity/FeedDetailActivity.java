/*
 * Shows one feed in a translucent single-pane page stack and picks the FeedDetailFragment factory
 * from intent extras set by the static start methods. onCreate checks the title flag first, then
 * group id, non-empty search text and the last-position flag, in that order. One shared listener
 * opens hashtags in FeedHashTagActivity, pushes a comment editor over the detail page and sends
 * close events to back handling. Back closes the activity on the last page and pops otherwise, in
 * both cases only while the top page reports refresh enabled. onResume records the feed id in the
 * session as the active feed.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class FeedDetailActivity extends TTTalkActivity
{
    private PaneManager navigator = null;
    private Session tracker = null;
    private boolean titleShown = false;
    //
    private String groupId = null;
    private String feedId = null;
    /**
     * Attached to every detail fragment that onCreate creates, so all of them share the same
     * hashtag, edit and close handling.
     */
    private FeedDetailFragment.FeedListener listener = new FeedDetailFragment.FeedListener() {
        @Override
        public void onHashTagClick(FeedDetailFragment fragment, String tag)
        {
            // CLICK HASH TAG
            FeedHashTagActivity.startWithHashtag(FeedDetailActivity.this, tag);
        }

        @Override
        public void onCommentEdit(final FeedDetailFragment fragment, String commentId)
        {
            // The editor takes its group id from the detail fragment, which is null for feeds
            // opened without a group.
            FeedCommentEditFragment commentEditFragment = FeedCommentEditFragment.newInstance(
                    fragment.getGroupId(), commentId);
            commentEditFragment.setListener(new FeedCommentEditFragment.CommentEditListener() {
                @Override
                public void onClose(FeedCommentEditFragment editFragment) {
                    // Closing the editor pops it off the stack through the normal back rules.
                    FeedDetailActivity.this.onBackPressed();
                }

                @Override
                public void onError(FeedCommentEditFragment editFragment, TTTalkContent.FeedComment comment) {
                    // The editor is popped first; the comment is then handed back to the detail
                    // fragment that opened the editor.
                    onBackPressed();
                    fragment.updateComment(comment);
                }
            });
            // The editor slides up from the bottom while the detail page beneath it holds still.
            navigator.pushPage(commentEditFragment, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onClose(FeedDetailFragment fragment)
        {
            FeedDetailActivity.this.onBackPressed();
        }
    };

    // COMMENT FEED
    public static  void startWithComment(Activity activity, int feedType, String feedId, String commentId)
    {
        // Sets the same extras as startAtComment but adds a transition; with no group id or search
        // text and last-position true, onCreate builds newLastPositionInstance with this comment
        // id.
        Intent intent = new Intent(activity, FeedDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_title_has", true);
        intent.putExtra("tttalk_fragment_position_last", true);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        intent.putExtra("tttalk_fragment_feed_comment_id", commentId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    // FEED DETAIL
    public static void startFeed(Activity activity, int feedType, String feedId)
    {
        // A null group id makes onCreate skip the group branch; with no search text and
        // last-position false it ends in FeedDetailFragment.newInstance.
        startInGroup(activity, null, feedType , feedId);
    }

    // READ IN GROUP
    public static void startInGroup(Activity activity, String groupId, int feedType, String feedId)
    {
        // A non-null groupId selects newInstanceInGroup; a null one behaves exactly like
        // startFeed.
        Intent intent = new Intent(activity, FeedDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_title_has", true);
        intent.putExtra("tttalk_fragment_position_last", false);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    /**
     * No comment id extra is set, so onCreate passes a null comment id to newLastPositionInstance;
     * no transition override is applied here.
     */
    public static void startAtLast(Activity activity, int feedType, String feedId)
    {
        Intent intent = new Intent(activity, FeedDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_title_has", true);
        intent.putExtra("tttalk_fragment_position_last", true);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        activity.startActivity(intent);
    }

    /**
     * Takes the same branch as startWithComment but keeps the default activity transition.
     */
    public static void startAtComment(Activity activity, int feedType, String feedId, String commentId)
    {
        Intent intent = new Intent(activity, FeedDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_title_has", true);
        intent.putExtra("tttalk_fragment_position_last", true);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        intent.putExtra("tttalk_fragment_feed_comment_id", commentId);
        activity.startActivity(intent);
    }

    /**
     * Search text wins over the last-position flag; an empty or null text falls through to
     * newInstance, because last-position is false here.
     */
    public static void startSearch(Activity activity, int feedType, String feedId, String text)
    {
        Intent intent = new Intent(activity, FeedDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_title_has", true);
        intent.putExtra("tttalk_fragment_position_last", false);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        intent.putExtra("tttalk_fragment_search", text);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public int getInvalidId()
    {
        return 40;
    }

    @Override
    public void onPreload()
    {
        finish();
        // The exit mirrors the entry: titled screens zoom back in and slide right, while an intent
        // whose title extra is set to false leaves with a slide to the bottom.
        if(titleShown)
            overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
        else
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    public String getScreenName() {
        // The group id is null for feeds opened without a group, so the screen name is null then.
        return groupId;
    }

    @Override
    protected int getLayoutId()
    {
        // The translucent theme is set before the pane manager is created and the layout id is
        // returned.
        super.setTheme(R.style.Theme_Translucent);
        navigator = new OnePaneManager(this);
        return navigator.getLayoutId();
    }

    /**
     * True only when the added top page reports invalid id 1 and, cast to FeedDetailFragment, has
     * a group id equal to gid; gid must be non-null because equals is called on it.
     */
    public boolean isShowing(String gid)
    {
        TalkFragment talkFragment = navigator.topPage();
        if(talkFragment != null && talkFragment.isAdded())
        {
            if (talkFragment.getInvalidId() == 1)
            {
                if (gid.equals(((FeedDetailFragment) talkFragment).getGroupId()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // On the last page the activity closes; otherwise the top page is popped, and in both
        // cases only when it reports refresh enabled.
        if(navigator.isSinglePage())
        {
            final TalkFragment topFragment = navigator.topPage();
            if(topFragment.isRefreshEnabled())
            {
                topFragment.isLoadMoreEnabled();
                onPreload();
            }
        }
		else
        {
            final TalkFragment topFragment = navigator.topPage();
            if (topFragment != null && topFragment.isRefreshEnabled())
            {
                topFragment.isLoadMoreEnabled();
                navigator.popDefault();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // The orientation request goes through the override below, so on Android 8.0 (API 26)
            // nothing is applied; any exception is swallowed and creation goes on.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception e)
        {
        }
        // navigator was created by getLayoutId during super.onCreate and must exist before
        // bindViews.
        navigator.bindViews();
        //
        tracker = Session.getInstance(this);
        //
        Intent intent = getIntent();
        // feedType falls back to 0 and the title flag to true when the extras are missing.
        int feedType = intent.getIntExtra("tttalk_fragment_feed_type", 0);
        feedId = intent.getStringExtra("tttalk_fragment_feed_id");
        titleShown = intent.getBooleanExtra("tttalk_fragment_title_has", true);
        //
        groupId = intent.getStringExtra("tttalk_fragment_group_id");
        // Untitled screens always use newInstanceWithoutTitle; titled ones test group id, then
        // non-empty search text, then the last-position flag, with newInstance as the fallback.
        if(titleShown)
        {
            if(groupId != null)
            {
                FeedDetailFragment feedDetailFragment = FeedDetailFragment.newInstanceInGroup(groupId, feedType, feedId);
                feedDetailFragment.setFeedListener(listener);
                navigator.pushPage(feedDetailFragment, 0, 0);
            }
			else
            {
                String search = intent.getStringExtra("tttalk_fragment_search");
                if(!TextUtils.isEmpty(search))
                {
                    FeedDetailFragment feedDetailFragment = FeedDetailFragment.newSearchInstance(feedType, feedId, search);
                    feedDetailFragment.setFeedListener(listener);
                    navigator.pushPage(feedDetailFragment, 0, 0);
                }
				else
                {
                    if (intent.getBooleanExtra("tttalk_fragment_position_last", false))
                    {
                        String commentId = intent.getStringExtra("tttalk_fragment_feed_comment_id");
                        FeedDetailFragment feedDetailFragment = FeedDetailFragment.newLastPositionInstance(feedType, feedId, commentId);
                        feedDetailFragment.setFeedListener(listener);
                        navigator.pushPage(feedDetailFragment, 0, 0);
                    }
					else
                    {
                        FeedDetailFragment feedDetailFragment = FeedDetailFragment.newInstance(feedType, feedId);
                        feedDetailFragment.setFeedListener(listener);
                        navigator.pushPage(feedDetailFragment, 0, 0);
                    }
                }
            }
        }
		else
        {
            // The group id is passed even when it is null.
            FeedDetailFragment feedDetailFragment = FeedDetailFragment.newInstanceWithoutTitle(groupId, feedType, feedId);
            feedDetailFragment.setFeedListener(listener);
            navigator.pushPage(feedDetailFragment, 0, 0);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // tracker is set in onCreate, which runs before any onResume; this marks the feed as
        // active each time the screen returns to the front.
        tracker.setActiveFeed(feedId);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        // Orientation requests are dropped only on API level 26 (Build.VERSION_CODES.O) and passed
        // to the superclass on every other level.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            super.setRequestedOrientation(requestedOrientation);
    }
}
