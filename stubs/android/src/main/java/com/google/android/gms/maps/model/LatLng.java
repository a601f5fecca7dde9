/*
 * Stand-in for the Google Maps SDK's coordinate pair (see GoogleMap, the plain map view).
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
