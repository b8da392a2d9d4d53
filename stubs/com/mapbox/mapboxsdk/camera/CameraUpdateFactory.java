// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. Each update computes the camera it leads to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps zoom, bearing, tilt and padding; moves the target. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /** A null latLng keeps the current target. */
    public static CameraUpdate newLatLngPadding(final LatLng latLng, final double left, final double top,
                                                final double right, final double bottom) {
        return map -> {
            CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition())
                    .padding(left, top, right, bottom);
            if (latLng != null) {
                builder.target(latLng);
            }
            return builder.build();
        };
    }

    /** The camera that fits the bounds into the view minus the padding (MapboxMap.getCameraForLatLngBounds). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop,
                                               final int paddingRight, final int paddingBottom) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
