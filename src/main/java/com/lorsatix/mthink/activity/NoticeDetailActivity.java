/*
 * Shows one notice inside a one-pane page stack. The static launchers put the notice id, and
 * optionally a title, into the intent. onCreate reads them back, builds a NoticeDetailFragment and
 * pushes it as the root page. Back presses either pop a pushed page or close the activity.
 * pageHelper is assigned only in getLayoutId, and onCreate uses it straight after super.onCreate,
 * so getLayoutId must already have run by then.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class NoticeDetailActivity extends TTTalkActivity {
    private PaneManager pageHelper = null;

    public static void launchById(Activity activity, String noticeId) {
        Intent intent = new Intent(activity, NoticeDetailActivity.class);
        // CLEAR_TOP removes any activities above an existing NoticeDetailActivity in the task
        // instead of stacking another copy over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_id", noticeId);
        activity.startActivity(intent);
        // The transition has to be set right after startActivity so that it applies to this
        // launch.
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    /**
     * Same as launchById plus a title extra; launchById leaves the title absent, so onCreate then
     * reads null for it.
     */
    public static void launchWithTitle(Activity activity, String noticeId, String title) {
        Intent intent = new Intent(activity, NoticeDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_id", noticeId);
        intent.putExtra("tttalk_fragment_notice_title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public int getInvalidId() { return 121; }

    @Override
    public void onPreload() {
        finish();
        // Plays the reverse of the launch animation pair.
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // This is the only place pageHelper is assigned, so onBackPressed and onCreate depend on
        // it having run.
        pageHelper = new OnePaneManager(this);
        return pageHelper.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // With only the root notice page left, back closes the activity. Otherwise the top page is
        // popped only when it reports isRefreshEnabled; if that is false, back does nothing.
        if (pageHelper.isSinglePage()) {
            TalkFragment topPage = pageHelper.topPage();
            if (topPage != null) {
                topPage.isLoadMoreEnabled();
            }

            onPreload();
        } else {
            TalkFragment topPage = pageHelper.topPage();
            if (topPage != null && topPage.isRefreshEnabled()) {
                // When load-more is enabled and the position is not 2, the pop is posted to the
                // main handler, so it runs after the current message instead of inline.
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
        String noticeId = intent.getStringExtra("tttalk_fragment_notice_id");
        String title = intent.getStringExtra("tttalk_fragment_notice_title");
        NoticeDetailFragment fragment = NoticeDetailFragment.newInstance(noticeId, title);
        // Closing and deleting both go through onBackPressed, so a deleted notice leaves the
        // screen exactly as a back press would.
        fragment.setListener(new NoticeDetailFragment.NoticeDetailCallback() {

            @Override
            public void onClose(NoticeDetailFragment fragment) {
                onBackPressed();
            }

            @Override
            public void onDeleted(String noticeId) {
                onBackPressed();
            }
        });

        // Animation ids of 0 make the root page appear without a transition.
        pageHelper.pushPage(fragment, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
