// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. Settings are kept; nothing is drawn.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    /** left, top, right, bottom in pixels. */
    private final int[] logoMargins = new int[4];
    private final int[] attributionMargins = new int[4];
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        set(logoMargins, left, top, right, bottom);
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        set(attributionMargins, left, top, right, bottom);
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        set(compassMargins, left, top, right, bottom);
    }

    private static void set(int[] margins, int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }
}
