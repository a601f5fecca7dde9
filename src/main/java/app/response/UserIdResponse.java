/*
 * Reads a user id from a JSON reply and reports failure when it is missing.
 */
package app.response;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdResponse extends BaseResponse {
    private String userId;

    @Override
    public boolean isFailed() {
        // Also failed when userId is null or empty, which covers a malformed body, since parse
        // only prints that error without calling markFailed.
        return super.isFailed() || TextUtils.isEmpty(this.userId);
    }

    @Override
    public UserIdResponse parse(final String responseBody) {
        try {
            JSONObject data = new JSONObject(responseBody);
            this.userId = data.optString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
