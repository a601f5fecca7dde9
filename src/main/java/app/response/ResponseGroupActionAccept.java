/*
 * Turns a group-accept reply into a GroupMembers batch and later applies it using a Context. parse
 * must run before applyBatch, because applyBatch writes whatever the batch currently holds.
 * Exceptions in both steps go to markFailed, so a single failure state covers both.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent;

import logging.Logger;

/**
 * Parsing is delegated to a GroupMembers, and applying it is a separate step.
 */
public class ResponseGroupActionAccept extends BaseResponse {

    /**
     * Created with the response and reused by every call, so the getters return this same object
     * before and after parsing.
     */
    private final TTTalkContent.GroupMembers batch = new TTTalkContent.GroupMembers();

    public ResponseGroupActionAccept() {    }

    public void applyBatch(Context context_) {
        try {
            this.batch.apply(context_);
        }
        catch (Exception ex) { Logger.error("ResponseGroupActionAccept","applyBatch - Exception="+ex.getMessage(), ex); super.markFailed(ex); }
    }

    /**
     * Read straight from the batch, so it reflects only what parse has loaded into it.
     */
    public TTTalkContent.ChatRoom getGroupInfo() {
        return this.batch.chatRoom;
    }

    /**
     * Returns the same GroupMembers instance as a Group. Changes made through it alter what
     * applyBatch later applies.
     */
    public TTTalkContent.Group getBatch() {
        return this.batch;
    }

    public ResponseGroupActionAccept parse(String response) {

        try {
            this.batch.fromJsonString(response);
        }
        catch (Exception ex) { Logger.error("ResponseGroupActionAccept","parse - Exception="+ex.getMessage(), ex); super.markFailed(ex);; }

        return this;
    }

}
