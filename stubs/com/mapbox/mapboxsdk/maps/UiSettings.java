// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. Nothing is drawn, so the settings have no effect.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
    }
}
