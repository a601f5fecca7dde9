package app.response;

import org.json.JSONObject;

import logging.Logger;

/** A page the server names for the in-app browser: its title and URL. */
public class WebPageResponse extends BaseResponse {

    public String title;
    public String url;

    @Override
    public WebPageResponse parse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            title = json.optString("title");
            url = json.getString("url");
        } catch (Exception e) {
            markFailed(e);
            Logger.error("WebPageResponse", "parse - Exception=" + e.getMessage(), e);
        }
        return this;
    }
}
