/*
 * Hosts a FeedDetailFragment in a one-page navigator that slides in from the bottom and opens at a
 * feed's comments. The fragment's callbacks open a hashtag screen, push a comment edit page over
 * the detail, or close the screen. Back pops the top page while more than one page is shown, and
 * otherwise finishes with the matching slide down.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

/**
 * Opens a feed at its comments, with the comment input ready, from a list's comment button.
 */
public class FeedDetailCommentActivity extends TTTalkActivity
{
    private PaneManager navigator = null;

    public static void startComment(Activity activity, String groupId, int feedType, String feedId)
    {
        Intent intent = new Intent(activity, FeedDetailCommentActivity.class);
        // CLEAR_TOP removes the activities above an existing instance of this screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        intent.putExtra("tttalk_fragment_feed_type", feedType);
        activity.startActivity(intent);
        // This slide-in is reversed by the slide-to-bottom in onPreload.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public int getInvalidId()
    {
        return 41;
    }

    @Override
    protected int getLayoutId()
    {
        // navigator is only created here, so onCreate and onBackPressed rely on getLayoutId having
        // run first.
        navigator = new OnePaneManager(this);
        return navigator.getLayoutId();
    }

    @Override
    public void onPreload()
    {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    public void onBackPressed()
    {
        // With one page left the screen closes; otherwise the top page, such as the comment edit
        // page, is popped.
        if (navigator.isSinglePage())
            onPreload();
        else
            navigator.popDefault();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navigator.bindViews();
        Intent intent = getIntent();
        FeedDetailFragment fragment = FeedDetailFragment.newLastPositionInstance(
                intent.getIntExtra("tttalk_fragment_feed_type", 0), intent.getStringExtra("tttalk_fragment_feed_id"), null);
        // The group id is added to the arguments afterwards because this factory stores a null
        // group.
        fragment.getArguments().putString("tttalk_fragment_group_id", intent.getStringExtra("tttalk_fragment_group_id"));
        fragment.setFeedListener(new FeedDetailFragment.FeedListener() {
            @Override
            public void onHashTagClick(FeedDetailFragment fragment, String tag)
            {
                FeedHashTagActivity.startWithHashtag(FeedDetailCommentActivity.this, tag);
            }

            @Override
            public void onCommentEdit(final FeedDetailFragment fragment, String commentId)
            {
                FeedCommentEditFragment editFragment = FeedCommentEditFragment.newInstance(fragment.getGroupId(), commentId);
                editFragment.setListener(new FeedCommentEditFragment.CommentEditListener() {
                    @Override
                    public void onClose(FeedCommentEditFragment editFragment)
                    {
                        onBackPressed();
                    }

                    @Override
                    public void onError(FeedCommentEditFragment editFragment, TTTalkContent.FeedComment comment)
                    {
                        // The edit page is popped first, and then the detail page shows the
                        // returned comment.
                        onBackPressed();
                        fragment.updateComment(comment);
                    }
                });
                navigator.pushPage(editFragment, R.anim.slide_from_bottom, R.anim.hold);
            }

            @Override
            public void onClose(FeedDetailFragment fragment)
            {
                onPreload();
            }
        });
        // The first page is pushed with no animation, since the activity itself slides in.
        navigator.pushPage(fragment, 0, 0);
    }
}
