package lime.taxi.key.lib.utils;

import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Shorthand for a Mapbox camera update that fits bounds with the same padding on all four sides.
 */
public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A camera update that fits bounds into the map with padding px on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding);
    }
}
