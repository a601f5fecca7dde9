/*
 * Shows either a channel list or one channel's detail through a one-pane page navigator. onCreate
 * opens only the detail when the intent carries a channel id, and otherwise pushes the list. The
 * list's listener turns a close into back, an open into a result plus finish, and a subscribe into
 * a pushed detail page. A detail's subscribe or unsubscribe updates the list beneath it and then
 * goes back.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.chat.ChannelManager;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

/**
 * Hosts the channel pages: the channel list (launchByType) or one channel's detail (launch).
 * Opening a subscribed channel from the list returns it to the main screen as
 * "tttalk_fragment_channel" (request code 1).
 */
public class ChannelActivity extends TTTalkActivity
{
    /**
     * Created only in getLayoutId. onCreate and onBackPressed use it without a null check, so
     * getLayoutId must have run before them.
     */
    private PaneManager navigator = null;

    /** Type 1 opens the channel list. */
    public static void launchByType(Activity activity, int type)
    {
        Intent intent = new Intent(activity, ChannelActivity.class);
        intent.putExtra("tttalk_fragment_channel_type", type);
        // Started for a result so the caller receives the channel chosen from the list.
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /** Opens the detail of one channel. */
    public static void launch(Activity activity, String channelId)
    {
        Intent intent = new Intent(activity, ChannelActivity.class);
        intent.putExtra("tttalk_fragment_channel_id", channelId);
        // Started without a result. A detail opened this way has no list beneath it.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    protected int getLayoutId()
    {
        navigator = new OnePaneManager(this);
        return navigator.getLayoutId();
    }

    @Override
    public int getInvalidId()
    {
        return 170;
    }

    @Override
    public void onPreload()
    {
        // Finishes with the reverse slide of the one used to open.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // On the last page the activity closes. Otherwise only the top page is popped.
        if (navigator.isSinglePage()) {
            onPreload();
        } else {
            navigator.popDefault();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navigator.bindViews();
        ChannelManager.attach(this);
        // When the id is present the detail is the only page and no list is pushed, so back from
        // it finishes the activity.
        String channelId = getIntent().getStringExtra("tttalk_fragment_channel_id");
        if (channelId != null) {
            openDetail(channelId, 0, 0);
            return;
        }
        ChannelListFragment listFragment = ChannelListFragment.newInstance();
        listFragment.setListener(new ChannelListFragment.ChannelListener() {
            @Override
            public void onClose(ChannelListFragment fragment) {
                onBackPressed();
            }

            @Override
            public void onChannelOpened(ChannelListFragment fragment, Channel channel) {
                // Puts the chosen channel into the result, then finishes so the caller gets
                // RESULT_OK.
                Intent result = new Intent();
                result.putExtra("tttalk_fragment_channel", channel);
                setResult(RESULT_OK, result);
                onPreload();
            }

            @Override
            public void onChannelSubscribe(ChannelListFragment fragment, Channel channel) {
                // The detail is pushed over the list, so the list stays beneath it for
                // showSubscribed.
                openDetail(channel.channelId, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
        });
        navigator.pushPage(listFragment, 0, 0);
    }

    private void openDetail(String channelId, int enter, int exit)
    {
        ChannelDetailFragment detail = ChannelDetailFragment.newInstance(channelId);
        detail.setListener(new ChannelDetailFragment.OnChannelActionListener() {
            @Override
            public void onSubscribe(ChannelDetailFragment fragment, String channelId) {
                showSubscribed(channelId, true);
            }

            @Override
            public void onUnsubscribe(ChannelDetailFragment fragment, String channelId) {
                showSubscribed(channelId, false);
            }

            @Override
            public void onBack(ChannelDetailFragment fragment) {
                onBackPressed();
            }
        });
        navigator.pushPage(detail, enter, exit);
    }

    /** The list below the detail shows the new state; the detail closes. */
    private void showSubscribed(String channelId, boolean subscribed)
    {
        // Reads the page at index 1, which is the list when the detail was pushed over it. When
        // that page is anything else, the detail just goes back.
        PageFragment list = navigator.pageAt(1);
        if (list instanceof ChannelListFragment) {
            ((ChannelListFragment) list).setSubscribed(channelId, subscribed);
        }
        // Pops the detail, or finishes the activity when the detail is the only page.
        onBackPressed();
    }
}
