/*
 * Discards a feed row: removes the feed from the fragment's local store for the current group,
 * deletes the feed record through the activity, then asks the fragment's feed remover to drop it
 * from the list.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent;

class DismissButtonClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final TTTalkContent.CalendarEvent feed;

    DismissButtonClickListener(FeedListAdapter adapter, TTTalkContent.CalendarEvent feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override
    public void onClick(View view) {
        this.adapter.fragment.localStore.removeFeed(this.adapter.fragment.groupId, this.feed);
        this.feed.delete(this.adapter.fragment.activity);
        this.adapter.fragment.feedRemover.removeFeed(this.feed);
    }
}
