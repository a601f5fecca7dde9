/*
 * Reads the JSON object's "list" array and appends one SearchPlace per element to places. A parse
 * error marks the response failed and is logged, and the same instance is returned.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import logging.Logger;

/** The places whose name matches a search: id, name and address of each. */
public class PlaceSearchResponse extends BaseResponse {

    public ArrayList<TTTalkContent.SearchPlace> places = new ArrayList<TTTalkContent.SearchPlace>();

    @Override
    public PlaceSearchResponse parse(String content) {
        try {
            JSONArray list = new JSONObject(content).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject place = list.getJSONObject(i);
                // placeId is required, because getString throws. Name and address fall back to
                // empty strings through optString. A bad element stops the loop, but places
                // already added stay in the list.
                places.add(new TTTalkContent.SearchPlace(place.getString("placeId"), place.optString("name"), place.optString("address")));
            }
        } catch (Exception e) {
            markFailed(e);
            Logger.error("PlaceSearchResponse", "parse - Exception=" + e.getMessage(), e);
        }
        return this;
    }
}
