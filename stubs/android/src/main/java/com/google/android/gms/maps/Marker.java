/*
 * Stand-in for the Google Maps SDK's marker on a map (see GoogleMap, the plain map view).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public class Marker {
    final MarkerOptions options;
    private final GoogleMap map;
    boolean infoWindowShown;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    /** Shows the marker's title above it. */
    public void showInfoWindow() {
        infoWindowShown = true;
        map.invalidate();
    }
}
