/*
 * Parses the reply to an outside invitation into a status code and a GroupMembers batch, which
 * callers can read as a room or a group or write out with apply. Errors in parse or apply are
 * logged and mark the response failed.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.GroupMembers;

import org.json.JSONObject;

import logging.Logger;

/**
 * 외부초청을 위한 응답 클래스 구현
 */
public class InviteOutsiderResponse extends BaseResponse {

    private final GroupMembers batch = new GroupMembers();

    /**
     * Taken from the reply's "status", or 0 when absent, and that value decides whether the batch
     * is filled.
     */
    private int status;

    public void apply(Context c) {
        try {
            // Applies whatever the batch holds, which is empty unless parse filled it.
            batch.apply(c);

        } catch (Exception e) {
            Logger.error("ResponseInviteOutsider", "applyBatch - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
    }

    public ChatRoom getGroupInfo() {
        // Returns the batch's chatRoom field as filled by fromJsonString.
        return batch.chatRoom;
    }


    public Group getBatch() {
        // The batch itself is returned as a Group, so changes made through it also change what
        // apply writes.
        return batch;
    }

    @Override
    public InviteOutsiderResponse parse(String jsonData) {
        try {

            JSONObject jo = new JSONObject(jsonData);

            setStatus(jo.optInt("status", 0));

            // the batch is parsed only when the status is not 200
            if (getStatus() != 200)
                batch.fromJsonString(jsonData);

        } catch (Exception e) {
            Logger.error("ResponseInviteOutsider", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
