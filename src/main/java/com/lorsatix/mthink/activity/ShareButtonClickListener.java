/*
 * Picks what the share button does from the internal and external share feature flags. With both
 * on, it offers a picker with the two choices. With internal off, it opens the share screen
 * directly, passing the feed's share object when it has one. With only internal on, it opens the
 * feed taken from the content store.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent;

import config.AppConfig;
import picker.OptionPicker;

class ShareButtonClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final TTTalkContent.CalendarEvent feed;

    ShareButtonClickListener(FeedListAdapter adapter, TTTalkContent.CalendarEvent feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override
    public void onClick(View view) {
        // Only feeds in state 0 react.
        if (this.feed.state != 0) {
            return;
        }
        TTTalkContent.FeedShare wrapper;

        //내부공유, 외부 공유 사용이면..
        if (AppConfig.AppFeatures.isInternalShareEnabled() && AppConfig.AppFeatures.isExternalShareEnabled()) {
            // The two labels are Korean for internal share (id 0) and external share (id 1);
            // ShareMenuListener matches on these ids.
            OptionPicker picker = new OptionPicker(this.adapter.fragment.activity);
            picker.addItem(new OptionPicker.OptionItem(0, "내부공유"));
            picker.addItem(new OptionPicker.OptionItem(1, "외부공유"));
            picker.setOnSelectListener(new ShareMenuListener(this));
            picker.show(this.adapter.fragment.anchorView);
        }
        //내부공유를 사용하지 않으면 공유 화면으로 바로 연결
        else if(AppConfig.AppFeatures.isInternalShareEnabled()==false) {
            // This branch runs whenever internal share is off, whatever the external flag says;
            // only when both are off does the adapter hide the share area.
            if (this.feed.hasShare()) {
                wrapper = this.feed.getShare();
                // A feed that already carries a share passes that object; otherwise the screen
                // gets the feed type and id.
                FeedShareActivity.startWithShareObject(this.adapter.fragment.activity, this.adapter.fragment.groupId, this.feed.feedId, wrapper);
            } else {
                FeedShareActivity.start(this.adapter.fragment.activity, this.adapter.fragment.groupId, this.feed.feedType, this.feed.feedId);
            }
        }
        //내부공유 외부공유 메뉴 안보이게 함
        else if(AppConfig.AppFeatures.isInternalShareEnabled() && AppConfig.AppFeatures.isExternalShareEnabled() == false) {
            //외부공유 : false, 내부공유 : true 일경우 피드 내용 보기고정으로 연결한다~
            TTTalkContent.CalendarEvent feed = this.adapter.fragment.contentStore.getFeed(this.feed.feedType, this.feed.feedId) ;
            // The feed is looked up again by type and id in the content store, and a miss does
            // nothing.
            if (feed != null) {
                this.adapter.fragment.openFeed(feed);
            }
        }
    }
}
