/*
 * Finishes an unlike request sent by LikeButtonClickListener, whose row already shows the unliked
 * state. On a reply that is not failed and is marked success, the feed is marked unliked and the
 * local store gets the same state. On any other reply, or a request failure, the row is set back
 * to liked and an error dialog is shown. Exceptions in either path are logged, not thrown.
 */
package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.khu.R;

import dialog.DialogHelper;
import api.RequestCallback;
import logging.Logger;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;

class UnlikeCallback implements RequestCallback {
    final LikeButtonClickListener likeListener;

    UnlikeCallback(LikeButtonClickListener likeListener) {
        this.likeListener = likeListener;
    }

    @Override
    public void onFailure(int requestId, int responseCode, ErrorResponse errorResponse) {
        try {
            // The row is set back before the dialog is built, so it is restored even if building
            // the dialog throws, for example on a null errorResponse.
            this.likeListener.holder.showLikeState(this.likeListener.adapter.fragment.activity.getResources());
            DialogHelper.create(this.likeListener.adapter.fragment.activity, 0xFF000000L, errorResponse.message, null).show();
        } catch (Exception e) {
            Logger.error("FeedListFragment", "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onSuccess(int requestId, String content, BaseResponse response) {
        try {
            ResponseStatus result = (ResponseStatus) response;
            // Both checks must pass; a status that is neither failed nor success is treated as an
            // invalid response here.
            if (!result.isFailed() && result.isSuccess()) {
                // The unliked state is saved on the feed and in the local store, with the count
                // one lower.
                this.likeListener.feed.setLike(this.likeListener.adapter.fragment.activity, false, this.likeListener.feed.likes - 1);
                // feed.likes is read again after setLike, so the store gets whatever count the
                // feed now holds, with liked set to false.
                this.likeListener.adapter.fragment.localStore.updateLikeState(this.likeListener.feed.feedId, false, this.likeListener.feed.likes);
            } else {
                this.likeListener.holder.showLikeState(this.likeListener.adapter.fragment.activity.getResources());
                DialogHelper.create(this.likeListener.adapter.fragment.activity, 0xFF000000L, R.string.error_network_invalid_reponse, null).show();
            }
        } catch (Exception e) {
            Logger.error("FeedListFragment", "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onStart(int requestId, String method) {
    }

    @Override
    public BaseResponse parseResponse(int requestId, String method, String content) {
        // Parsed as ResponseStatus so that onSuccess can cast the result.
        return BaseResponse.parseAs(ResponseStatus.class, content);
    }
}
