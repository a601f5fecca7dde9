/*
 * Lists the feeds tagged with one hashtag in a translucent single-pane stack, where the user can
 * open feed details and further hashtags. The two listeners refer to each other: the list listener
 * pushes detail pages that use feedListener, plus new hashtag lists, and feedListener pushes
 * hashtag lists that use the list listener. Comment clicks leave for a separate activity. Back
 * closes the activity on the last page and pops otherwise, both only while the top page reports
 * refresh enabled.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import logging.Logger;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class FeedHashTagActivity extends TTTalkActivity
{
    private PaneManager navigator = null;
    private String hashtag = null;
    /**
     * Set on every hashtag list page; the callbacks with empty bodies make those clicks do nothing
     * on this screen.
     */
    private FeedListFragment.GroupDetailListener hashTagListener = new FeedListFragment.GroupDetailListener() {
        @Override
        public void onUserClick(FeedListFragment fragment, String uid)
        {

        }

        @Override
        public void onFeedClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent chatData)
        {
            // The detail page is built from the clicked event's feed type and id plus the hashtag
            // of the list it came from.
            FeedDetailFragment feedDetailFragment = FeedDetailFragment.newHashTagInstance(chatData.feedType
                    , chatData.feedId, fragment.getHashTag());
            feedDetailFragment.setFeedListener(feedListener);
            // Detail pages stack on the list, so back returns to the same hashtag list.
            navigator.pushPage(feedDetailFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onGroupClick(FeedListFragment fragment, String gid)
        {

        }

        @Override
        public void onClose(FeedListFragment fragment)
        {
            FeedHashTagActivity.this.onBackPressed();
        }

        @Override
        public void onMenuClick(FeedListFragment fragment)
        {

        }

        @Override
        public void onLinkClick(FeedListFragment fragment, String hashtag)
        {

        }

        @Override
        public void onMentionClick(FeedListFragment fragment, String hashtag)
        {

        }

        @Override
        public void onPhoneClick(FeedListFragment fragment, String hashtag)
        {

        }

        @Override
        public void onEmailClick(FeedListFragment fragment, String hashtag)
        {

        }

        @Override
        public void onCommentClick(FeedListFragment fragment, String gid, TTTalkContent.CalendarEvent chatData)
        {
            // Comments open in another activity rather than on this stack.
            FeedDetailCommentActivity.startComment(FeedHashTagActivity.this, gid, chatData.feedType, chatData.feedId);
        }

        @Override
        public void onImageClick(FeedListFragment fragment, String hashtag) {

        }

        @Override
        public void onHashTagClick(FeedListFragment fragment, String hashtag)
        {
            // A nested hashtag pushes another list page, so back walks through earlier tags in
            // reverse order.
            FeedListFragment hashTagFragment = FeedListFragment.newInstance(hashtag);
            hashTagFragment.setListener(hashTagListener);
            navigator.pushPage(hashTagFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }
    };

    /**
     * Used by detail pages pushed from a list; comment editing is ignored here.
     */
    private FeedDetailFragment.FeedListener feedListener = new FeedDetailFragment.FeedListener() {
        @Override
        public void onHashTagClick(FeedDetailFragment fragment, String tag)
        {
            FeedListFragment hashTagFragment = FeedListFragment.newInstance(tag);
            hashTagFragment.setListener(hashTagListener);
            navigator.pushPage(hashTagFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onCommentEdit(FeedDetailFragment fragment, String commentId)
        {

        }

        @Override
        public void onClose(FeedDetailFragment fragment)
        {
            FeedHashTagActivity.this.onBackPressed();
        }
    };

    /**
     * The hashtag travels as an extra; onCreate shows nothing when it is missing or empty.
     */
    public static void startWithHashtag(Activity activity, String hashtag)
    {
        Intent intent = new Intent(activity, FeedHashTagActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_hashtag", hashtag);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public int getInvalidId()
    {
        return 150;
    }

    @Override
    public void onPreload()
    {
        finish();
        // The exit zooms in and slides right, reversing the entry transition set in
        // startWithHashtag.
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId()
    {
        // Both the theme and the pane manager are made translucent before the layout id is
        // returned.
        super.setTheme(R.style.Theme_Translucent);
        navigator = new OnePaneManager(this);
        navigator.setTranslucent(true);
        return navigator.getLayoutId();
    }

    @Override
    public void onBackPressed()
    {
        if(navigator.isSinglePage())
        {
            final TalkFragment topFragment = navigator.topPage();
            if(topFragment.isRefreshEnabled())
            {
                // The activity closes only when the last page reports refresh enabled.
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
        navigator.bindViews();
        //
        Intent intent = getIntent();
        hashtag = intent.getStringExtra("tttalk_fragment_hashtag");
        // When the hashtag is missing, the activity stays open with an empty page stack after
        // logging.
        if(TextUtils.isEmpty(hashtag))
        {
            Logger.error("FeedHashTagActivity", "onCreate - [NAVER GET HERE] hashtag is null !!!!");
            return;
        }
        //
        FeedListFragment hashTagFragment = FeedListFragment.newInstance(hashtag);
        hashTagFragment.setListener(hashTagListener);
        // The first list is the root page, pushed with zero for both animation ids.
        navigator.pushPage(hashTagFragment, 0, 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
