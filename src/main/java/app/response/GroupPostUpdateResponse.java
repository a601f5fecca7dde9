/*
 * Wraps a GroupMembers batch for a group post update. The constructor seeds the batch from the
 * request, parse fills it from the reply, and apply writes it through a Context. Failures in parse
 * or apply are logged and mark the response failed.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent.GroupMembers;

import api.UrlBuilder.GroupPostRequest;

import logging.Logger;

public class GroupPostUpdateResponse extends BaseResponse {

    private final GroupMembers batch = new GroupMembers();

    /**
     * Each id returned by getGroupIds is added as an allowed user, and the request's groupId is
     * copied, before parse can replace it from the reply.
     */
    public GroupPostUpdateResponse(GroupPostRequest r) {
        String[] groups = r.getGroupIds();
        for (String id : groups) {
            batch.addAllowedUser(id);
        }
        batch.groupId = r.groupId;
    }

    /**
     * Writes whatever the batch holds, so it is meant to run after parse; an exception here marks
     * the response failed instead of propagating.
     */
    public void apply(Context c) {
        try {

            batch.apply(c);

        } catch (Exception e) {
            Logger.error("ResponseGroupPostUpdate", "applyBatch - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
    }

    /** The reply's group: the request's, or the one the server made for a request without one. */
    public String getGroupId() {
        return batch.groupId;
    }

    @Override
    public GroupPostUpdateResponse parse(String jsonData) {
        try {

            batch.fromJsonString(jsonData);

        } catch (Exception e) {
            Logger.error("ResponseGroupPostUpdate", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
