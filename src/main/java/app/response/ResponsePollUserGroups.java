/*
 * Collects the "userGrpId" of each entry in the reply's "list" array, in order, into a list that
 * getUserGroupIds returns directly. Entries without that key add an empty string. Exceptions are
 * logged and recorded through markFailed, and ids added before the failure are kept.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ResponsePollUserGroups extends PollItemParser {

    /**
     * Appended to on each parse and never cleared, so repeated calls accumulate ids.
     */
    private ArrayList<String> userGroupIds = new ArrayList<>();

    public ArrayList<String> getUserGroupIds() {
        return this.userGroupIds;
    }

    public ResponsePollUserGroups parse(String response) {

        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonList = jsonObj.optJSONArray("list");
            TTTalkContent.ContentStore appStore = TTTalkContent.ContentStore.getInstance();
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject userGroup = jsonList.getJSONObject(i);
                String id = userGroup.optString("userGrpId");
                this.userGroupIds.add(id);
            }
        }
        catch(Exception ex) { Logger.error("ResponsePollDetail","parse - Exception="+ex.getMessage(), ex); super.markFailed(ex);; }

        return this;
    }

}
