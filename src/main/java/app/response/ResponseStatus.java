/*
 * Reads the reply's "status" field as a string. isSuccess is true only when that string equals
 * "200", and hasError is its negation.
 */
package app.response;

import org.json.JSONObject;

import logging.Logger;

public class ResponseStatus extends BaseResponse {

    private static String SUCCESS_CODE = "200";
    private String status;

    public boolean isSuccess() {
        // A null status, left when parse never ran or failed before the assignment, counts as not
        // successful.
        return (this.status != null && SUCCESS_CODE.equals(this.status))? true : false;
    }

    public boolean hasError() {
        return !isSuccess();
    }

    public ResponseStatus parse(String content) {
        try {
            JSONObject jsonObj = new JSONObject(content);
            this.status = jsonObj.optString("status");
        }
        catch (Exception ex) { super.markFailed(ex); Logger.error("ResponseError","parse - Exception="+ex.getMessage(), ex); }

        return this;
    }

}
