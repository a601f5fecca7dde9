/*
 * Handles the server reply to a comment delete request sent from the confirm dialog. The loading
 * dialog is closed first in both outcomes. A failure shows the error message in a dialog. A reply
 * not marked failed deletes the comment record, removes it from the detail list, updates the shown
 * comment count and reports the new count to the fragment's count listener.
 */
package com.lorsatix.mthink.activity;

import dialog.DialogHelper;
import dialog.LoadingDialog;
import api.RequestCallback;
import logging.Logger;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;

class DeleteCommentCallback implements RequestCallback {
    final DeleteCommentConfirmListener confirmListener;
    final LoadingDialog loadingDialog;

    DeleteCommentCallback(DeleteCommentConfirmListener confirmListener, LoadingDialog loadingDialog) {
        this.confirmListener = confirmListener;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onFailure(int taskId, int errorCode, ErrorResponse error) {
        this.loadingDialog.dismiss();

        try {
            // The dialog is built inside try, so an exception here, for example from a null error,
            // is only logged as a warning and not thrown to the caller.
            DialogHelper.create(this.confirmListener.menuListener.longClickListener.fragment.activity, 0xFF000000L, error.message, null).show();
        } catch (Exception e) {
            Logger.warn("FeedDetailFragment", "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
        }
    }

    @Override
    public void onSuccess(int taskId, String method, BaseResponse response) {
        this.loadingDialog.dismiss();
        ResponseStatus result = (ResponseStatus) response;
        if (!result.isFailed()) {
            // Steps run in order: the stored record is deleted through the activity, the adapter
            // drops the item and redraws, and only then is the count read.
            this.confirmListener.menuListener.comment.delete(this.confirmListener.menuListener.longClickListener.fragment.activity);
            this.confirmListener.menuListener.longClickListener.fragment.commentAdapter.removeItem(this.confirmListener.menuListener.comment);
            this.confirmListener.menuListener.longClickListener.fragment.commentAdapter.notifyDataSetChanged();
            // The count is read from fragment.comments after removeItem. It goes to the header
            // through updateCommentCount and, with kind code 2, the feed id and the row id, to the
            // count listener.
            int commentCount = this.confirmListener.menuListener.longClickListener.fragment.comments.size();
            this.confirmListener.menuListener.longClickListener.fragment.updateCommentCount(commentCount);
            this.confirmListener.menuListener.longClickListener.fragment.countListener.onCountChanged(2, confirmListener.menuListener.longClickListener.fragment.feedId, confirmListener.menuListener.longClickListener.fragment.feed.rowId, commentCount);
        }
    }

    @Override
    public void onStart(int taskId, String method) {

    }

    @Override
    public BaseResponse parseResponse(int taskId, String method, String content) {
        // Only a status is parsed, and onSuccess checks nothing but isFailed.
        return BaseResponse.parseAs(ResponseStatus.class, content);
    }
}
