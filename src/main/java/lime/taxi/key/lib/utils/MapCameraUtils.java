/*
 * Helpers for Mapbox views. setup locks the camera to a flat, north-up view; setupPadding adds an
 * optional compass and places the corner marks; updatePadding can be called again when the bottom
 * panel's height changes; destroyMapView guards against a second onDestroy.
 */
package lime.taxi.key.lib.utils;

import android.content.res.Resources;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.UiSettings;

/**
 * Common map setup: a flat, north-up map whose logo and attribution stay above the screen's
 * bottom panel.
 */
public final class MapCameraUtils {
    /** Gap (dp) between the map's corner marks and the screen edges. */
    private static final int MARGIN_DP = 8;

    private MapCameraUtils() {
    }

    /**
     * Turns off rotation, tilt and the compass.
     */
    public static void setup(UiSettings uiSettings) {
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    /**
     * setup(), then shows the compass when asked and places the corner marks above bottomDp.
     */
    public static void setupPadding(UiSettings uiSettings, boolean compassEnabled, int bottomDp) {
        setup(uiSettings);
        // setup has just turned the compass off, so this line decides whether it shows.
        uiSettings.setCompassEnabled(compassEnabled);
        updatePadding(uiSettings, compassEnabled, bottomDp);
    }

    /**
     * Moves the logo and attribution above a bottom panel of bottomDp (dp); with the compass
     * shown, it keeps the top margin.
     */
    public static void updatePadding(UiSettings uiSettings, boolean compassEnabled, int bottomDp) {
        int margin = px(MARGIN_DP);
        // For example, at density 2 with bottomDp 100: margin is 16 px and bottom is 200 + 16 =
        // 216 px, and the attribution starts 96 dp (192 px) from the left.
        int bottom = px(bottomDp) + margin;
        uiSettings.setLogoMargins(margin, 0, 0, bottom);
        uiSettings.setAttributionMargins(px(MARGIN_DP * 12), 0, 0, bottom);
        // With the compass hidden, its margins are left as they were.
        if (compassEnabled) {
            uiSettings.setCompassMargins(0, margin, margin, 0);
        }
    }

    /**
     * Ends the map view's life (its onDestroy), once.
     */
    public static void destroyMapView(MapView mapView) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onDestroy();
        }
    }

    private static int px(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px. It uses the
        // system display metrics, not an activity's.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
