/*
 * Reads the SSO id and URL from the data object of a JSON reply.
 */
package app.response;

import logging.Logger;

import org.json.JSONObject;

public class SsoResponse extends BaseResponse {

    public String ssoId;
    public String ssoUrl;

    @Override
    public SsoResponse parse(final String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // getJSONObject throws when data is absent or not an object, so such a reply is marked
            // failed with both fields left null.
            JSONObject data = json.getJSONObject("data");
            if (data == null) {
                return this;
            }
            ssoId = data.optString("ssoid", null);
            ssoUrl = data.optString("ssoUrl", null);
            String method = data.optString("method", null);
            return this;
        } catch (Exception e) {
            markFailed(e);
            Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
        }

        return this;
    }
}
