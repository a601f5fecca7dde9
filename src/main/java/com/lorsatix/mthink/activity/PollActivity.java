/*
 * Hosts either a poll list or a single poll's detail inside a one-pane page stack. onCreate reads
 * tttalk_fragment_id: 29, which both launchers set, pushes a PollListFragment for the group id
 * (null outside a group). 27 pushes a PollDetailPage built from a parcelable poll extra, and any
 * other value leaves the stack empty. The list listener starts separate activities for composing
 * and for detail. The detail listener pushes subjective answer pages onto this activity's own
 * stack. isGroupPoll is set in onCreate from whether a group id was passed, and it picks an exit
 * animation that reverses the launcher that was used.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class PollActivity extends TTTalkActivity {

    /**
     * Assigned only in getLayoutId, which must run before onCreate calls bindViews.
     */
    private PaneManager ui = null;

    private boolean isGroupPoll = false;
    private String groupId = null;

    /**
     * Writing a poll and opening one start new activities rather than pushing pages here;
     * selecting a null poll is ignored.
     */
    private PollListFragment.OnPollActionListener composeListener = new PollListFragment.OnPollActionListener() {
        @Override
        public void onWritePollRequested(PollListFragment view, String createUrl) {
            PollComposeActivity.launch(PollActivity.this, createUrl);
        }

        @Override
        public void onPollSelected(PollListFragment view, String category, TTTalkContent.Poll poll) {
            if (poll != null) {
                PollDetailActivity.launchWithPoll(PollActivity.this, category, poll);
            }
        }

        @Override
        public void onCloseRequested(PollListFragment view) {
            onBackPressed();
        }
    };

    /**
     * Only the detail page set up in the 27 branch of onCreate uses this listener.
     */
    private PollDetailPage.PollDetailListener detailListener = new PollDetailPage.PollDetailListener() {
        @Override
        public void onShowSubjectiveMore(String groupId, TTTalkContent.Poll poll, TTTalkContent.Poll.PollOption option) {
            // The subjective page gets the question's answers, as in PollDetailActivity.
            PollSubjectiveFragment fragment = PollSubjectiveFragment.newInstanceWithList(groupId, poll.pollId, option.name, option.getTexts());
            fragment.setListener(new PollSubjectiveFragment.OnSubjectiveClickListener() {
                @Override
                public void onSubjectiveClick(PollSubjectiveFragment view) {
                    onBackPressed();
                }
            });
            // The subjective page goes on top of the detail page, and its click routes to
            // onBackPressed, which pops back to the detail.
            ui.pushPage(fragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onPreviewSubmit(PollDetailPage view) {
        }

        @Override
        public void onPollClosed(PollDetailPage view) {
            onBackPressed();
        }
    };

    private void adjustSoftInput() {
        // Keeps the keyboard hidden and the window resizing for it; onBackPressed calls this
        // before every pop.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, PollActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 29 selects the list branch in onCreate.
        intent.putExtra("tttalk_fragment_id", 29);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void launchForGroup(Activity activity, String groupId) {
        Intent intent = new Intent(activity, PollActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 29);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        activity.startActivity(intent);
        // A group launch slides up from the bottom; onPreload reverses it with slide_to_bottom
        // when isGroupPoll is set.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public int getInvalidId() {
        return 130;
    }

    @Override
    public String getScreenName() {
        // The group id, or null when no group was passed.
        return groupId;
    }

    @Override
    public void onPreload() {
        finish();
        if (isGroupPoll) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected int getLayoutId() {
        ui = new OnePaneManager(this);
        return ui.getLayoutId();
    }

    /**
     * True only when the top page is the list (id 29) showing category 0. It needs at least one
     * page on the stack.
     */
    public boolean isRootPollList() {
        TalkFragment topPage = ui.topPage();
        if (topPage.getInvalidId() == 29) {
            return ((PollListFragment) topPage).getCategory() == 0;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (ui.isSinglePage()) {
            // Closing from the last page goes through runOnUiThread, which runs immediately when
            // already called on the UI thread and otherwise posts to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPreload();
                }
            });
        } else {
            TalkFragment topPage = ui.topPage();
            if (topPage != null && topPage.isRefreshEnabled()) {
                adjustSoftInput();
                if (topPage.isLoadMoreEnabled() && topPage.getPosition() != 2) {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ui.popDefault();
                        }
                    });
                } else {
                    ui.popDefault();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui.bindViews();

        Intent intent = getIntent();
        int fragmentId = intent.getIntExtra("tttalk_fragment_id", -1);
        groupId = intent.getStringExtra("tttalk_fragment_group_id");
        // launch never sets the group extra, so a plain launch gives isGroupPoll false and the
        // side-slide exit.
        isGroupPoll = (groupId != null);
        if (fragmentId == 27) {
            TTTalkContent.Poll poll = intent.getParcelableExtra("tttalk_fragment_poll");
            // Without a poll extra, the 27 branch pushes nothing.
            if (poll != null) {
                PollDetailPage fragment = PollDetailPage.newInstance(groupId, poll);
                fragment.setListener(detailListener);
                ui.pushPage(fragment, 0, 0);
            }
        } else if (fragmentId == 29) {
            PollListFragment fragment = PollListFragment.newInstanceForGroup(groupId);
            fragment.setListener(composeListener);
            ui.pushPage(fragment, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
