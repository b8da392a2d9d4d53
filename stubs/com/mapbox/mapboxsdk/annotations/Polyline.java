// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. Kept by MapboxMap; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    Polyline(List<LatLng> points, int color, float width) {
        this.points = new ArrayList<>(points);
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
