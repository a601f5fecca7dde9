/*
 * Shows one poll's detail page inside a one-pane page stack. It can be started from just an id or
 * from a full poll object. Both launchers send a TTTalkContent.Poll parcelable. onCreate unpacks
 * it, with the optional group id, into a PollDetailPage whose listener pushes subjective answer
 * pages and routes close to onBackPressed. Back pops pushed pages, and once only the detail page
 * remains it finishes the activity.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class PollDetailActivity extends TTTalkActivity {

    private PaneManager pageHelper = null;

    private String groupId = null;
    private TTTalkContent.Poll poll = null;

    public static void launchById(Activity activity, String pollId) {
        // The id is wrapped in an otherwise empty Poll so that onCreate has a single path. The
        // detail page then receives a poll with only pollId set, and no group id.
        TTTalkContent.Poll poll = new TTTalkContent.Poll();
        poll.pollId = pollId;

        Intent intent = new Intent(activity, PollDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_poll", poll);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    public static void launchWithPoll(Activity activity, String groupId, TTTalkContent.Poll poll) {
        Intent intent = new Intent(activity, PollDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_poll", poll);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public int getInvalidId() {
        return 131;
    }

    @Override
    public String getScreenName() {
        // The group id, which is null when started through launchById.
        return groupId;
    }

    @Override
    public void onPreload() {
        finish();
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // The only place pageHelper is assigned; onCreate and onBackPressed rely on it having run.
        pageHelper = new OnePaneManager(this);
        return pageHelper.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // When only the detail page is left, back finishes the activity. Otherwise a pop happens
        // only if the top page reports isRefreshEnabled, and it is deferred to the main handler
        // when load-more is on and the position is not 2.
        if (pageHelper.isSinglePage()) {
            TalkFragment topPage = pageHelper.topPage();
            if (topPage != null) {
                topPage.isLoadMoreEnabled();
            }

            onPreload();
        } else {
            TalkFragment topPage = pageHelper.topPage();
            if (topPage != null && topPage.isRefreshEnabled()) {
                if (topPage.isLoadMoreEnabled() && topPage.getPosition() != 2) {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageHelper.popDefault();
                        }
                    });
                } else {
                    pageHelper.popDefault();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageHelper.bindViews();

        Intent intent = getIntent();
        groupId = intent.getStringExtra("tttalk_fragment_group_id");
        poll = intent.getParcelableExtra("tttalk_fragment_poll");

        PollDetailPage fragment = PollDetailPage.newInstance(groupId, poll);
        fragment.setListener(new PollDetailPage.PollDetailListener() {
            @Override
            public void onShowSubjectiveMore(String groupId, TTTalkContent.Poll poll, TTTalkContent.Poll.PollOption option) {
                // The subjective page is built from the poll id plus the chosen option's name and
                // answer texts.
                PollSubjectiveFragment fragment = PollSubjectiveFragment.newInstanceWithList(groupId, poll.pollId, option.name, option.getTexts());
                fragment.setListener(new PollSubjectiveFragment.OnSubjectiveClickListener() {
                    @Override
                    public void onSubjectiveClick(PollSubjectiveFragment view) {
                        onBackPressed();
                    }
                });
                // Pushed with slide animations; its click goes through onBackPressed, popping back
                // to the detail page.
                pageHelper.pushPage(fragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            @Override
            public void onPreviewSubmit(PollDetailPage view) {
            }

            @Override
            public void onPollClosed(PollDetailPage view) {
                onBackPressed();
            }
        });
        // The detail page is the root and appears without animation.
        pageHelper.pushPage(fragment, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
