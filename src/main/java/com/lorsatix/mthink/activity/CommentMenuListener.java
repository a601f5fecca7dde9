/*
 * Runs the option picked from a comment's long-press menu and tells options apart by the string
 * resource id each item was built with. Copy puts the rendered comment on the system clipboard.
 * Edit hands the comment id to the fragment's edit listener. Delete opens a confirmation dialog
 * whose listener sends the delete request.
 */
package com.lorsatix.mthink.activity;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import dialog.DialogHelper;
import logging.Logger;
import picker.OptionPicker;

class CommentMenuListener implements OptionPicker.OptionSelectListener {
    final CommentLongClickListener longClickListener;
    final TTTalkContent.FeedComment comment;

    CommentMenuListener(CommentLongClickListener longClickListener, TTTalkContent.FeedComment comment) {
        this.longClickListener = longClickListener;
        this.comment = comment;
    }

    @Override
    public void onSelected(OptionPicker picker, OptionPicker.OptionItem option) {
        if (Logger.enabled) {
            Logger.debug("FeedDetailFragment", "onSelected - LongClicked");
        }

        if(option.id == R.string.action_copy) {
            // "clipboard" is the value of Context.CLIPBOARD_SERVICE; the clip gets the text
            // returned by getRenderedComment.
            ClipboardManager clipboard = (ClipboardManager) this.longClickListener.fragment.activity.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("Text label", this.comment.getRenderedComment());
            clipboard.setPrimaryClip(clip);
        } else if(option.id == R.string.action_edit) {
            if (this.longClickListener.fragment.editListener != null) {
                this.longClickListener.fragment.editListener.onCommentEdit(this.longClickListener.fragment, this.comment.commentId);
            }
        } else if(option.id == R.string.action_delete) {
            // Nothing is deleted here: the comment goes only after the dialog's positive button is
            // pressed and the server reply does not report failure.
            DialogHelper.create(this.longClickListener.fragment.activity, 0xFF0000FFL, R.string.message_delete_question, new DeleteCommentConfirmListener(this)).show();
        }
    }
}
