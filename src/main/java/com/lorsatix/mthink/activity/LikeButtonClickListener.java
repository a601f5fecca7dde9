/*
 * Toggles a feed's like from its list row. It first redraws the row in the new state, then sends a
 * like or unlike request and stores it in the fragment's pendingRequest. LikeCallback or
 * UnlikeCallback saves the result on success or redraws the old state on failure.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent;

import api.HttpTaskUtil;
import api.UrlBuilder;

class LikeButtonClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final TTTalkContent.CalendarEvent feed;
    final FeedListFragment.FeedViewHolder holder;

    LikeButtonClickListener(FeedListAdapter adapter, TTTalkContent.CalendarEvent feed, FeedListFragment.FeedViewHolder holder) {
        this.adapter = adapter;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored when the feed is not in state 0 or the fragment's last like request is
        // still running; because pendingRequest belongs to the fragment, one like request at a
        // time runs across all rows.
        if (this.feed.state == 0 && !HttpTaskUtil.isRunning(this.adapter.fragment.pendingRequest)) {
            // feed.like is not changed here; it still holds the saved state, and the callbacks
            // decide whether it changes.
            if (this.feed.like) {
                this.holder.showUnlikeState(this.adapter.fragment.activity.getResources());
                this.adapter.fragment.pendingRequest = UrlBuilder.requestFeedUnlike(this.adapter.fragment.activity, 0, this.adapter.fragment.userId, this.feed.feedId, new UnlikeCallback(this));
                return;
            }
            this.holder.showLikeState(this.adapter.fragment.activity.getResources());
            this.adapter.fragment.pendingRequest = UrlBuilder.requestFeedLike(this.adapter.fragment.activity, 0, this.adapter.fragment.userId, this.feed.feedId, new LikeCallback(this));
        }
    }
}
