/*
 * Acts on the share picker opened by ShareButtonClickListener. Id 0 opens the share screen, with
 * the feed's share object when it has one; id 1 looks the feed up in the content store and opens
 * it. The picker is dismissed after any choice, including an unmatched id.
 */
package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.store.TTTalkContent;

import picker.OptionPicker;

class ShareMenuListener implements OptionPicker.OptionSelectListener {
    final ShareButtonClickListener shareListener;

    ShareMenuListener(ShareButtonClickListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public void onSelected(OptionPicker picker, OptionPicker.OptionItem option) {
        // These ids come from the OptionItems built in ShareButtonClickListener, not from string
        // resources.
        if(option.id == 0) {
            //내부 공유
            if (this.shareListener.feed.hasShare()) {
                TTTalkContent.FeedShare wrapper = this.shareListener.feed.getShare();
                FeedShareActivity.startWithShareObject(this.shareListener.adapter.fragment.activity, this.shareListener.adapter.fragment.groupId, this.shareListener.feed.feedId, wrapper);
            } else {
                FeedShareActivity.start(this.shareListener.adapter.fragment.activity, this.shareListener.adapter.fragment.groupId, this.shareListener.feed.feedType, this.shareListener.feed.feedId);
            }
        } else if(option.id == 1) {
            TTTalkContent.CalendarEvent feed = this.shareListener.adapter.fragment.contentStore.getFeed(this.shareListener.feed.feedType, this.shareListener.feed.feedId);
            // A feed missing from the content store is ignored.
            if (feed != null) {
                this.shareListener.adapter.fragment.openFeed(feed);
            }
        }

        picker.dismiss();
    }
}
