/*
 * Hosts a one-page-at-a-time stack whose first page is a menu fragment of the type passed in the
 * launching intent. getLayoutId creates the pane manager, and onCreate uses it right after
 * super.onCreate, so it depends on that call having already happened. Back presses, both from the
 * system and from the menu's own back button, close the activity when one page is left and
 * otherwise pop the top page, but only while that page reports refresh enabled.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.chat.ChannelManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

public class ExtendMenuActivity extends TTTalkActivity
{
    private PaneManager navigator = null;
    /**
     * Stays 10 when the launching intent has no menu type extra.
     */
    private int menuType = 10;

    public static void start(Activity activity, int type)
    {
        Intent intent = new Intent(activity, ExtendMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra key is spelled exactly as onCreate reads it; the two must stay identical.
        intent.putExtra("tttalk_fragment_extnend_menu_type", type);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    protected int getLayoutId()
    {
        // navigator is first assigned here, not in onCreate, so any code that runs earlier sees
        // null.
        navigator = new OnePaneManager(this);
        return navigator.getLayoutId();
    }

    @Override
    public int getInvalidId()
    {
        return 160;
    }

    @Override
    public void onPreload()
    {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // With only the root page left, the activity itself closes, through onPreload posted to
        // the UI thread.
        if(navigator.isSinglePage())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPreload();
                }
            });
        }
		else
        {
            final TalkFragment topFragment = navigator.topPage();
            // A top page without refresh enabled makes back a no-op.
            if (topFragment != null && topFragment.isRefreshEnabled())
            {
                // When load-more is enabled and the page position is not 2, the pop is posted to
                // the main handler and runs later; otherwise it runs at once.
                if(topFragment.isLoadMoreEnabled() && topFragment.getPosition() != 2)
                {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            navigator.popDefault();
                        }
                    });
                }
				else
                {
                    navigator.popDefault();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        menuType = intent.getIntExtra("tttalk_fragment_extnend_menu_type"
                , 10);
        navigator.bindViews();
        ChannelManager.attach(this);
        //
        ExtendMenuFragment menuListFragment = ExtendMenuFragment.newInstance(menuType);
        // The menu's back button goes through onBackPressed, so it obeys the same single-page and
        // refresh rules.
        menuListFragment.setBackListener(new ExtendMenuFragment.ExtendMenuBackListener() {
            @Override
            public void onBackClick(ExtendMenuFragment fragment) {
                onBackPressed();
            }
        });
        // The menu becomes the root page, pushed with zero for both animation ids.
        navigator.pushPage(menuListFragment, 0, 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
