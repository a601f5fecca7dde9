/*
 * Parses an organization reply into a member list and the organization itself, delegating field
 * parsing to OrganizationMember.parse and Organization.parse.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationResponse extends BaseResponse {

    private static String TAG = "ResponseOrganization";

    public TTTalkContent.Organization organization;
    /**
     * Created empty in the constructor, so it is never null; parse appends to it.
     */
    public ArrayList<TTTalkContent.OrganizationMember> members;

    public OrganizationResponse() {
        super();
        TTTalkContent.ContentStore.getInstance();
        members = new ArrayList<TTTalkContent.OrganizationMember>();
    }

    @Override
    public OrganizationResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            // Members are parsed before data, so a failure in the member list leaves organization
            // unset.
            JSONArray membersJson = json.optJSONArray("list");
            if (membersJson != null) {
                for (int index = 0; index < membersJson.length(); index++) {
                    JSONObject memberJson = membersJson.getJSONObject(index);

                    TTTalkContent.OrganizationMember member = new TTTalkContent.OrganizationMember();
                    member.parse(memberJson);

                    this.members.add(member);
                }
            }

            TTTalkContent.Organization organization = new TTTalkContent.Organization();
            JSONObject orgJson = json.optJSONObject("data");
            if (orgJson != null) {
                organization.parse(orgJson);
                // organization stays null when the body has no data object, so null means that
                // object was absent or parsing failed before reaching it.
                this.organization = organization;
            }

        } catch (Exception e) {
            // Errors are logged and the response is marked failed; members may hold a partial
            // list after a failure.
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }
}
