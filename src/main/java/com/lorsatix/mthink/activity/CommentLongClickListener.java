/*
 * Builds the long-press menu for a comment row in the feed detail list. Copy is always offered;
 * edit and delete appear only when the current user sent the comment. The choice goes to a
 * CommentMenuListener that holds this comment.
 */
package com.lorsatix.mthink.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import picker.OptionPicker;

class CommentLongClickListener implements ParallaxRecyclerAdapter.OnItemLongClickListener {
    final FeedDetailFragment fragment;

    CommentLongClickListener(FeedDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder holder) {
        if (holder == null) {
            return;
        }
        // The cast assumes every holder passed here is a CommentViewHolder; a holder with no bound
        // comment gets no menu.
        TTTalkContent.FeedComment comment = ((FeedDetailFragment.CommentViewHolder) holder).comment;
        if (comment == null) {
            return;
        }
        OptionPicker picker = new OptionPicker(this.fragment.activity);
        picker.addItem(new OptionPicker.OptionItem(R.string.action_copy));
        // userId is the receiver, so a comment with a null senderId just gets no edit or delete
        // items.
        if (this.fragment.userId.equals(comment.senderId)) {
            picker.addItem(new OptionPicker.OptionItem(R.string.action_edit));
            picker.addItem(new OptionPicker.OptionItem(R.string.action_delete));
        }

        picker.setOnSelectListener(new CommentMenuListener(this, comment));
        picker.show(holder.itemView, 5);
    }
}
