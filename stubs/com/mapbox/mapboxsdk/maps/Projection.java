// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names.
package com.mapbox.mapboxsdk.maps;

public class Projection {
    private final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /** Ground metres shown by one pixel at the latitude for the current zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        return 78271.517 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, mapboxMap.getCameraPosition().zoom);
    }
}
