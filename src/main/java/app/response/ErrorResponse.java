/*
 * Holds a server error as a numeric code, a user-facing message and an optional link. Messages
 * come from buildErrorMessage, which maps known codes to localized string resources, so for those
 * codes any message the server sent is ignored. Only unlisted codes use the server's message,
 * falling back to the generic runtime text prefixed with the code. The code-only constructor
 * builds the message at once, while parse fills all three fields from a JSON body.
 */
package app.response;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;

import logging.Logger;

import org.json.JSONObject;

public class ErrorResponse extends BaseResponse {
    /**
     * -1 marks an unknown code, set by the no-argument constructor and by parse when the body has
     * no numeric code.
     */
    public int code;
    public String message;
    public String link;

    /**
     * Only code is set; message and link stay null until parse runs.
     */
    public ErrorResponse() {
        super();
        this.code = -1;
    }

    public ErrorResponse(final int code) {
        super();
        this.code = code;
        this.message = getErrorMessage(code);
    }

    private String getErrorMessage(int code) {
        return buildErrorMessage(code, null);
    }

    private String formatMessage(int code, final String message) {
        // Example: code 50000 and text T give "[50000]", then a newline, then T.
        String formatted = String.format("[%d]\n%s", code, message);
        return formatted;
    }

    @Override
    public ErrorResponse parse(final String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);

            this.code = json.optInt("code", -1);
            // Passing null as the fallback keeps an absent message null, which buildErrorMessage
            // treats as empty.
            String message = json.optString("message", null);
            this.message = buildErrorMessage(this.code, message);
            // An absent link yields an empty string rather than null.
            this.link = json.optString("link");
        } catch (Exception e) {
            // On a malformed body code and message keep their earlier values, -1 and null for a
            // response built with the no-argument constructor.
            markFailed(e);
            Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
        }

        return this;
    }

    private String buildErrorMessage(int code, final String serverMessage) {
        // Requires TTTalkApplication.appContext to be set before any message is built, including from
        // the code-only constructor.
        Resources resources = TTTalkApplication.appContext.getResources();

        switch (code) {
            // Several codes share one message; for example 1002 and 1003 both map to the
            // network-unavailable text.
            case 1002:
            case 1003:
                return resources.getString(R.string.error_network_not_available);

            case 40000:
            case 1001:
                return resources.getString(R.string.error_network_bad_request);

            case 40101:
                return resources.getString(R.string.error_network_invalid_id_or_password);

            case 40102:
                return resources.getString(R.string.error_network_device_already_registed);

            case 40003:
                return resources.getString(R.string.error_network_device_limited_count);

            // 50000 is the only listed code whose text gets the code prefix.
            case 50000:
                return formatMessage(code, resources.getString(R.string.error_network_server_runtime));

            case 40038:
            case 40033:
                return resources.getString(R.string.error_network_group_closed);

            case 40006:
                return resources.getString(R.string.error_network_chatt_not_install_mthink);

            case 20400:
                return resources.getString(R.string.error_empty_data);

            case 40106:
                return resources.getString(R.string.error_app_ver_update_notice);

            case 40024:
                return resources.getString(R.string.error_app_ver_format_app);

            case 50003:
                return resources.getString(R.string.error_app_ver_format_server);

            case 40025:
                return resources.getString(R.string.error_network_feed_deleted);

            case 40047:
                return resources.getString(R.string.error_notice_deleted_error);

            case 40026:
                return resources.getString(R.string.error_poll_deleted_error);

            case 40027:
                return resources.getString(R.string.error_poll_finished_error);

            case 40028:
                return resources.getString(R.string.error_poll_vote_already_error);

            case 40030:
                return resources.getString(R.string.error_poll_delete_not_allowed_error);

            case 40031:
                return resources.getString(R.string.error_poll_stop_not_allowed_error);

            case 40032:
                return resources.getString(R.string.error_poll_vote_not_allowed_error);

            case 40048:
                return resources.getString(R.string.error_network_request_aleady_response);

            case 40034:
                return resources.getString(R.string.error_network_user_leaved);

            case 40045:
                return resources.getString(R.string.error_password_confirm);

            case 40046:
                return resources.getString(R.string.error_password_formate);

            case 40109:
                return resources.getString(R.string.error_password_oldpassword);

            case 40110:
                return resources.getString(R.string.error_password_fail);

            case 40061:
                return resources.getString(R.string.error_delete_all_fail);
            case 40050:
                return resources.getString(R.string.error_join_workgroup);

            // Unlisted codes show the server message when it is non-empty; otherwise the generic
            // runtime text with the code prefix, so code 1007 with no message gives "[1007]" plus
            // that text.
            default:
                return TextUtils.isEmpty(serverMessage) == false
                        ? serverMessage
                        : (code == -1 || code == 1007
                        ? formatMessage(code, resources.getString(R.string.error_network_server_runtime))
                        : formatMessage(code, resources.getString(R.string.error_network_server_runtime)))
                ;
        }
    }
}
