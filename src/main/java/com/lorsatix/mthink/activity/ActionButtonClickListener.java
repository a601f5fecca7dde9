/*
 * Forwards a tap on a feed row's comment button to the fragment's group detail listener, passing
 * the fragment, its group id and the feed bound to this row.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent;

class ActionButtonClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final TTTalkContent.CalendarEvent feed;

    ActionButtonClickListener(FeedListAdapter adapter, TTTalkContent.CalendarEvent feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override
    public void onClick(View view) {
        // Only state 0 reacts; the sending (1) and failed (2) states the adapter draws, and any
        // other value, ignore the tap.
        if (this.feed.state != 0) {
            return;
        }
        if (this.adapter.fragment.groupDetailListener != null) {
            this.adapter.fragment.groupDetailListener.onCommentClick(this.adapter.fragment, this.adapter.fragment.groupId, this.feed);
        }
    }
}
