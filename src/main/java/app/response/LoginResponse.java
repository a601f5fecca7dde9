/*
 * Parses a login result code and message, counting the login as successful only when rtnCode is
 * exactly "success".
 */
package app.response;

import org.json.JSONObject;

import logging.Logger;

public class LoginResponse extends BaseResponse {


    public boolean success = false;

    public String rtnCode;

    public String message;


    @Override
    public boolean isFailed() {
        // A reply that parsed without errors but lacks a "success" code still reports failed.
        return super.isFailed() || !success;
    }

    @Override
    public LoginResponse parse(String jsonData) {
        try {

            JSONObject jo = new JSONObject(jsonData);

            // A missing rtnCode falls back to "fail", so success stays false.
            rtnCode = jo.optString("rtnCode", "fail");
            message = jo.optString("msg", null);

            success = rtnCode.equals("success");

        } catch (Exception e) {
            Logger.error("ResponseLogin", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
