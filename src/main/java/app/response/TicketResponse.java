/*
 * Reads a ticket string from a JSON reply.
 */
package app.response;

import logging.Logger;

import org.json.JSONObject;

public class TicketResponse extends BaseResponse {
    public String ticket;

    @Override
    public TicketResponse parse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            String status = json.optString("status");
            // An absent ticket gives an empty string; only a malformed body marks the response
            // failed and leaves ticket null.
            this.ticket = json.optString("ticket");
            return this;
        } catch (Exception e) {
            markFailed(e);
            Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
        }

        return this;
    }
}
