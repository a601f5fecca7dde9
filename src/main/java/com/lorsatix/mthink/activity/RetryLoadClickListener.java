/*
 * Sends a failed feed post again. If the request queue is not already sending this feed's row, it
 * disables the row's dismiss and retry buttons. Then, when a message is stored for the row, it
 * posts that message again for the fragment's group.
 */
package com.lorsatix.mthink.activity;

import android.text.TextUtils;
import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent;

import api.UrlBuilder;

class RetryLoadClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final TTTalkContent.CalendarEvent feed;
    final FeedListFragment.FeedViewHolder holder;

    RetryLoadClickListener(FeedListAdapter adapter, TTTalkContent.CalendarEvent feed, FeedListFragment.FeedViewHolder holder) {
        this.adapter = adapter;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // A non-null entry means a send for this rowId is already in flight, so another tap does
        // nothing.
        if (this.adapter.fragment.requestQueue.getSendingFeed(this.feed.rowId) == null) {
            this.holder.dismissButton.setEnabled(false);
            this.holder.retryButton.setEnabled(false);
            String msg = this.adapter.fragment.contentStore.getFeedMessage(this.feed.rowId);
            // With no stored message nothing is sent, and both buttons stay disabled.
            if (!TextUtils.isEmpty(msg)) {
                this.adapter.fragment.requestQueue.sendFeedPostInternal(this.adapter.fragment.activity, this.adapter.fragment.groupId, new UrlBuilder.FeedPost(this.feed, msg), true);
            }
        }
    }
}
