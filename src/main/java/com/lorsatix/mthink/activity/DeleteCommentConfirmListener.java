/*
 * Reacts to the delete confirmation dialog. On the positive button it shows a loading dialog and
 * sends the comment delete request for the current user. Any button then closes the confirmation
 * dialog.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import api.UrlBuilder;

class DeleteCommentConfirmListener implements DialogHelper.ConfirmListener {
    final CommentMenuListener menuListener;

    DeleteCommentConfirmListener(CommentMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int action) {
        // -1 is DialogInterface.BUTTON_POSITIVE; the other buttons only dismiss.
        if (action == -1) {
            LoadingDialog loadingDialog = LoadingDialogs.create(this.menuListener.longClickListener.fragment.activity);
            // The loading dialog cannot be cancelled, so it stays up until DeleteCommentCallback
            // dismisses it on success or failure.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            UrlBuilder.requestCommentDelete(this.menuListener.longClickListener.fragment.activity, 0, this.menuListener.longClickListener.fragment.userId, this.menuListener.comment.commentId, new DeleteCommentCallback(this, loadingDialog));
        }

        dialog.dismiss();
    }
}
