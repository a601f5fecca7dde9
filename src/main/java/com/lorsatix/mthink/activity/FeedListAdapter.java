/*
 * Creates view holders for the feed list and fills each row from the fragment's feedItems. The
 * fragment's fields (inflater, stores, request manager, user id, line config) are shared state
 * read on every bind. onBindViewHolder sets the sharer header, sender, date, recipients, pin and
 * menu buttons, text, likes, unread badge, attachments and send state. It then attaches new like,
 * share, comment, dismiss and retry listeners that carry this row's feed. Holders are reused, so
 * most branches set visibility both ways; otherwise a recycled row would keep parts of the
 * previous feed.
 */
package com.lorsatix.mthink.activity;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import java.util.List;

import config.AppConfig;
import api.UrlBuilder;
import logging.Logger;
import app.settings.SettingsStore2;
import util.StringFormatter;

class FeedListAdapter implements ParallaxRecyclerAdapter.AdapterDelegate {
    /**
     * Owning fragment; the listeners built here also reach all their state through this reference.
     */
    final FeedListFragment fragment;

    FeedListAdapter(FeedListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is ignored, so every row uses item_list_feed; inflating with a null parent
        // means the root's layout params are not resolved against the RecyclerView.
        RecyclerView.ViewHolder holder = new FeedListFragment.FeedViewHolder(this.fragment.inflater.inflate(R.layout.item_list_feed, null));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast assumes every entry in feedItems is a CalendarEvent; position indexes the same
        // list that getItemCount sizes.
        TTTalkContent.CalendarEvent feed = (TTTalkContent.CalendarEvent) this.fragment.feedItems.get(position);
        FeedListFragment.FeedViewHolder feedViewHolder = (FeedListFragment.FeedViewHolder) viewHolder;
        feedViewHolder.setBindingHelper(this.fragment.bindingHelper);
        // The holder keeps the feed it shows, which is replaced on every rebind.
        feedViewHolder.feed = feed;
        Resources resources = this.fragment.getResources();
        // feedType 2 is the only type that shows the share header, with the sharer's own name,
        // date and thumbnail; for other types the header is hidden.
        if (feed.feedType == 2) {
            TTTalkContent.FeedShare wrapper;
            if (feed.hasShare()) {
                wrapper = feed.getShare();
                if (!TextUtils.isEmpty(wrapper.senderName)) {
                    // The real name is shown only when the feature is on and the share's feedType
                    // is not 1. Then the contact's user name and real name are combined, and the
                    // stored sender name is the fallback when the sender is not in the contact
                    // store.
                    if (!AppConfig.AppFeatures.isShowRealName() || wrapper.feedType == 1) {
                        feedViewHolder.shareSenderName.setText(wrapper.senderName);
                    } else {
                        TTTalkContent.ContactInfo contact = this.fragment.contentStore.getUser(wrapper.senderId);
                        if (contact != null) {
                            feedViewHolder.shareSenderName.setText(StringFormatter.formatName(contact.userName, contact.realName));
                        } else {
                            feedViewHolder.shareSenderName.setText(wrapper.senderName);
                        }
                    }
                } else {
                    feedViewHolder.shareSenderName.setText(R.string.user_unknown);
                }
                feedViewHolder.shareDate.setText(StringFormatter.formatRelativeTime(this.fragment.activity, wrapper.timeStamp, true));
                ImageLoader.loadUserThumb(this.fragment.requestManager, UrlBuilder.getThumbUrl(wrapper.thumbUrl), feedViewHolder.shareThumb);
            } else {
                // A type 2 feed with no share data shows the unknown-user text, a relative time
                // built from 0L and a thumbnail load with a null URL.
                feedViewHolder.shareSenderName.setText(R.string.user_unknown);
                feedViewHolder.shareDate.setText(StringFormatter.formatRelativeTime(this.fragment.activity, 0L, true));
                ImageLoader.loadUserThumb(this.fragment.requestManager, null, feedViewHolder.shareThumb);
            }
            feedViewHolder.setSenderInfoVisible(true);
        } else {
            feedViewHolder.setSenderInfoVisible(false);
        }
        // The sender name falls back to the unknown-user string when getDisplayName is empty.
        feedViewHolder.senderName.setText(!TextUtils.isEmpty(feed.getDisplayName()) ? feed.getDisplayName() : resources.getString(R.string.user_unknown));
        // Whether the date is relative follows fragment.showRelativeDate, while the share date
        // above always passes true.
        feedViewHolder.dateText.setText(StringFormatter.formatRelativeTime(this.fragment.activity, feed.createDate, this.fragment.showRelativeDate));
        ImageLoader.loadUserThumb(this.fragment.requestManager, UrlBuilder.getThumbUrl(feed.thumbUrl), feedViewHolder.feedThumbView);
        // recipients is read with no null check, so every feed must carry a non-null list.
        int recptCount = feed.recipients.size();
        // feedType 1 shows the channel section instead of recipients, and the like row and comment
        // button follow whether the sender has comments enabled.
        if (feed.feedType == 1) {
            // The section text comes from SettingsStore2 for the activity, so it is the same for
            // every type 1 feed.
            feedViewHolder.recipientText.setText(SettingsStore2.getInstance(this.fragment.activity).getChannelSection());
            if (this.fragment.contentStore.isCommentEnabled(feed.senderId)) {
                feedViewHolder.likeRow.setVisibility(View.VISIBLE);
                feedViewHolder.commentButton.setEnabled(true);
            } else {
                feedViewHolder.likeRow.setVisibility(View.GONE);
                feedViewHolder.commentButton.setEnabled(false);
            }
        } else {
            // All other types always show the like row and enable comments.
            feedViewHolder.likeRow.setVisibility(View.VISIBLE);
            feedViewHolder.commentButton.setEnabled(true);
            String recptInfo;
            // Example: a first recipient named Team with recptCount 3 fills recipient_display_name
            // with Team and 2; with recptCount 1 the row shows just Team.
            if (recptCount > 0) {
                TTTalkContent.FeedRecipient firstRecpt = feed.getPrimaryRecipient();
                if (!TextUtils.isEmpty(firstRecpt.recipientName)) {
                    recptInfo = firstRecpt.recipientName;
                } else {
                    recptInfo = resources.getString(R.string.user_unknown);
                }
                // Only recipientType 0 is looked up by id, and this lookup uses the ContentStore
                // singleton rather than fragment.contentStore; a miss keeps the stored or unknown
                // name.
                if (AppConfig.AppFeatures.isShowRealName() && firstRecpt.recipientType == 0) {
                    TTTalkContent.ContactInfo recpt = TTTalkContent.ContentStore.getInstance().getUser(firstRecpt.recipientId);
                    if (recpt != null) {
                        recptInfo = StringFormatter.formatName(recpt.userName, recpt.realName);
                    }
                }
                if (recptCount == 1) {
                    feedViewHolder.recipientText.setText(recptInfo);
                } else {
                    feedViewHolder.recipientText.setText(resources.getString(R.string.recipient_display_name, recptInfo, recptCount - 1));
                }
            } else {
                // With no recipients the text is cleared and a warning is logged; the bind goes
                // on.
                feedViewHolder.recipientText.setText("");
                Logger.warn("FeedListFragment", "onBindViewHolder - recpts is 0");
            }
        }

        // Pinned feeds show the pin icon and hide the menu. INVISIBLE keeps the space, so the row
        // layout does not shift. Unpinned muted feeds hide the menu, and a type 0 feed also hides
        // it when the current user sent it.
        if (feed.pinned) {
            feedViewHolder.pinnedIcon.setVisibility(View.VISIBLE);
            feedViewHolder.menuButton.setVisibility(View.INVISIBLE);
        } else {
            feedViewHolder.pinnedIcon.setVisibility(View.INVISIBLE);
            if (feed.feedType == 0) {
                if (this.fragment.userId.equals(feed.senderId)) {
                    feedViewHolder.menuButton.setVisibility(View.INVISIBLE);
                } else {
                    feedViewHolder.menuButton.setVisibility(feed.muted ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                feedViewHolder.menuButton.setVisibility(feed.muted ? View.INVISIBLE : View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(feed.title)) {
            feedViewHolder.subjectText.setVisibility(View.VISIBLE);
            feedViewHolder.subjectText.setText(feed.title);
        } else {
            feedViewHolder.subjectText.setVisibility(View.GONE);
        }

        // An empty summary sets "" explicitly so a recycled row does not keep the old text.
        if (!TextUtils.isEmpty(feed.sumupText)) {
            feedViewHolder.contentText.setText(feed.sumupText);
        } else {
            feedViewHolder.contentText.setText("");
        }
        // Hashtag linking takes only the view, so it has to run after the text is set; the preview
        // line limit comes from the fragment's lineConfig.
        this.fragment.linkHashTags(feedViewHolder.contentText);
        feedViewHolder.contentText.setMaxLines(this.fragment.lineConfig.getPreviewLines());

        // Hidden feeds drop the whole like bar; the others bind the like summary and likers
        // through the fragment's name lookup.
        if (!feed.isHidden()) {
            feedViewHolder.likeBar.setVisibility(View.VISIBLE);
            feedViewHolder.bindLikes(feed.getLikeSummary(), feed.likers, this.fragment.likeNameLookup);
        } else {
            feedViewHolder.likeBar.setVisibility(View.GONE);
        }
        // The badge and the count text are toggled together.
        if (feed.hasUnreadCount()) {
            feedViewHolder.unreadBadge.setVisibility(View.VISIBLE);
            feedViewHolder.unreadCountText.setVisibility(View.VISIBLE);
            feedViewHolder.unreadCountText.setText(Integer.toString(feed.getUnreadCount()));
        } else {
            feedViewHolder.unreadBadge.setVisibility(View.GONE);
            feedViewHolder.unreadCountText.setVisibility(View.GONE);
        }

        // The notice and bookmark icons use GONE, so hidden icons take no space.
        feedViewHolder.noticeIcon.setVisibility(feed.isNoticeFeed() ? View.VISIBLE : View.GONE);
        feedViewHolder.bookmarkIcon.setVisibility(feed.bookmark ? View.VISIBLE : View.GONE);

        if (feed.hasImages()) {
            feedViewHolder.attachmentContainer.setVisibility(View.VISIBLE);
            List<TTTalkContent.FeedAttachImage> imgList = feed.getImages();
            int attachmentCount = feed.getAttachmentCount();
            TTTalkContent.FeedAttachVideo video;
            // A single image or video shows alone; files and a place add no second slot, which
            // needs two of them. Content type 30 loads the display path and shows the video badge.
            // Other types load the display URL.
            if (imgList.size() == 1) {
                feedViewHolder.secondContainer.setVisibility(View.GONE);
                TTTalkContent.FeedAttachImage img = imgList.get(0);
                if (img.getContentType() == 30) {
                    ImageLoader.loadNoTransform(this.fragment.requestManager, img.getDisplayPath(), feedViewHolder.mainImageView);
                    feedViewHolder.videoBadge.setVisibility(View.VISIBLE);
                } else {
                    ImageLoader.loadNoTransform(this.fragment.requestManager, img.getDisplayUrl(), feedViewHolder.mainImageView);
                    feedViewHolder.videoBadge.setVisibility(View.GONE);
                }
                feedViewHolder.attachmentContainer.setTag(imgList.get(0));
            } else {
                // With more than one image, the second slot is shown. The slot tags record which
                // attachment each slot holds.
                feedViewHolder.secondContainer.setVisibility(View.VISIBLE);
                video = feed.getVideo();
                if (video != null) {
                    // When getPhotoImage returns null, the second slot is loaded with a null path.
                    TTTalkContent.FeedAttachImage img = feed.getPhotoImage();
                    ImageLoader.loadNoTransform(this.fragment.requestManager, video.getDisplayPath(), feedViewHolder.mainImageView);
                    if (img != null) {
                        ImageLoader.loadChatThumb(this.fragment.requestManager, img.getDisplayPath(), feedViewHolder.secondImageView);
                    } else {
                        ImageLoader.loadChatThumb(this.fragment.requestManager, null, feedViewHolder.secondImageView);
                    }
                    // Example: an attachment count of 4 shows "+3", which counts everything except
                    // the main slot.
                    feedViewHolder.moreCountText.setText(String.format("+%s", new Object[]{Integer.valueOf(attachmentCount - 1)}));
                    feedViewHolder.videoBadge.setVisibility(View.VISIBLE);
                    // If the video is not first in imgList, index 0 fills the second slot;
                    // otherwise index 1 does. indexOf returns -1 when the video is not in the
                    // list, which also takes the else path.
                    if (imgList.indexOf(video) > 0) {
                        feedViewHolder.attachmentContainer.setTag(video);
                        feedViewHolder.secondContainer.setTag(imgList.get(0));
                    } else {
                        feedViewHolder.attachmentContainer.setTag(video);
                        feedViewHolder.secondContainer.setTag(imgList.get(1));
                    }
                } else {
                    // Without a video, the main slot shows the first image by display URL and the
                    // second slot shows the second image as a thumb by display path.
                    ImageLoader.loadNoTransform(this.fragment.requestManager, imgList.get(0).getDisplayUrl(), feedViewHolder.mainImageView);
                    ImageLoader.loadChatThumb(this.fragment.requestManager, imgList.get(1).getDisplayPath(), feedViewHolder.secondImageView);
                    feedViewHolder.moreCountText.setText(String.format("+%s", new Object[]{Integer.valueOf(attachmentCount - 1)}));
                    // INVISIBLE here keeps the badge's space, while the single-image path uses
                    // GONE.
                    feedViewHolder.videoBadge.setVisibility(View.INVISIBLE);
                    feedViewHolder.attachmentContainer.setTag(imgList.get(0));
                    feedViewHolder.secondContainer.setTag(imgList.get(1));
                }
            }
        } else {
            feedViewHolder.attachmentContainer.setVisibility(View.GONE);
        }
        // LikeButtonClickListener changes only the holder and not the feed, so a rebind before its
        // request finishes draws from the feed's stored like, likes and comments.
        feedViewHolder.setLikeState(resources, feed.like, feed.likes);
        feedViewHolder.setCommentCount(resources, feed.comments);
        // States 0 and 3 draw normally, 1 shows sending with progressValue, and 2 shows failed;
        // any other value leaves the holder's earlier send state as it was.
        if (feed.state == 0 || feed.state == 3) {
            feedViewHolder.setFailedState(false);
        } else if (feed.state == 1) {
            feedViewHolder.setSendState(true, feed.progressValue);
        } else if (feed.state == 2) {
            feedViewHolder.setFailedState(true);
        }
        //외부공유, 내부공유 둘다 사용하지 않음.
        if(AppConfig.AppFeatures.isExternalShareEnabled() == false && AppConfig.AppFeatures.isInternalShareEnabled() == false) {
            // Nothing in this method shows shareArea again, so the share area stays in whatever
            // state the holder already had when either feature is on.
            feedViewHolder.shareArea.setVisibility(View.GONE);
            feedViewHolder.shareButton.setEnabled(false);
        }

        // New listeners are set on every bind, replacing those of the holder's previous feed; like
        // and retry also get the holder so they can redraw the row.
        feedViewHolder.likeButton.setOnClickListener(new LikeButtonClickListener(this, feed, feedViewHolder));
        feedViewHolder.shareButton.setOnClickListener(new ShareButtonClickListener(this, feed));
        feedViewHolder.commentButton.setOnClickListener(new ActionButtonClickListener(this, feed));
        feedViewHolder.dismissButton.setOnClickListener(new DismissButtonClickListener(this, feed));
        feedViewHolder.retryButton.setOnClickListener(new RetryLoadClickListener(this, feed, feedViewHolder));
    }

    @Override
    public int getItemCount() {
        // The row count is the size of feedItems, the same list onBindViewHolder indexes.
        return this.fragment.feedItems.size();
    }
}
