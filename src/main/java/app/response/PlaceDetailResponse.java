/*
 * Reads latitude and longitude from a JSON object into public fields. A parse error marks the
 * response failed and is logged, and the same instance is returned either way.
 */
package app.response;

import org.json.JSONObject;

import logging.Logger;

/** Where a place found by the place search lies. */
public class PlaceDetailResponse extends BaseResponse {

    public double latitude;
    public double longitude;

    @Override
    public PlaceDetailResponse parse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // getDouble throws when a key is missing. If longitude is absent, latitude still keeps
            // its parsed value.
            latitude = json.getDouble("latitude");
            longitude = json.getDouble("longitude");
        } catch (Exception e) {
            markFailed(e);
            Logger.error("PlaceDetailResponse", "parse - Exception=" + e.getMessage(), e);
        }
        return this;
    }
}
