/*
 * Parses a JSON agreement reply and keeps only the strAgreeDisplayYn flag as displayAgreeYn. The
 * reply counts as failed when parsing threw or that flag is missing or empty.
 */
package app.response;

import android.text.TextUtils;

import org.json.JSONObject;

import logging.Logger;

public class AgreementResponse extends BaseResponse {

    public String displayAgreeYn;


    @Override
    public boolean isFailed() {
        // optString with a null fallback leaves displayAgreeYn null for a missing key, and
        // TextUtils.isEmpty reports both null and "" as failed.
        return super.isFailed() || TextUtils.isEmpty(displayAgreeYn);
    }

    @Override
    public AgreementResponse parse(String jsonData) {
        try {

            JSONObject jo = new JSONObject(jsonData);

            String agreement = jo.optString("strAgreeYn", null);
            displayAgreeYn = jo.optString("strAgreeDisplayYn", null);

            String userNo = jo.optString("userNo", null);
            String loginAccnt = jo.optString("loginAccnt", null);

            String userType = jo.optString("userType", null);
            String userId = jo.optString("userId", null);

        } catch (Exception e) {
            Logger.error("ResponseLogin", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
