// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. Each update computes the camera it leads to; nothing is
// drawn, so padding has no effect.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps the zoom; moves the target. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> new CameraPosition(latLng, map.getCameraPosition().zoom);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition(latLng, zoom);
    }

    /** A null latLng keeps the current camera. */
    public static CameraUpdate newLatLngPadding(final LatLng latLng, final double left, final double top,
                                                final double right, final double bottom) {
        return map -> latLng == null ? map.getCameraPosition() : new CameraPosition(latLng, map.getCameraPosition().zoom);
    }

    /** The camera that fits the bounds into the view minus the padding (MapboxMap.getCameraForLatLngBounds). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop,
                                               final int paddingRight, final int paddingBottom) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
