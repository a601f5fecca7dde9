/*
 * Stand-in for the Google Maps SDK's map-ready callback, under the package name the app imports
 * (see GoogleMap, the plain map view).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
