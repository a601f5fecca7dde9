/*
 * Stand-in for the Google Maps SDK's camera: the centre of the map and its zoom level (see
 * GoogleMap, the plain map view).
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
