// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. The map keeps its camera: moves, eases and animations set
// it at once, then call the camera listeners of the MapView and the callback. Nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class MapboxMap {
    /** Tiles of 512 px, as the SDK uses. */
    private static final double TILE_SIZE = 512;

    private final MapView mapView;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;
    private double maxZoom = 25.5;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Null until setStyle. */
    public Style getStyle() {
        return style;
    }

    /** The style loads at once: getStyle() is set and the callback is called before this returns. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        // The uri is ignored, and every call gives a new, empty Style, whereas the SDK loads the
        // style the uri names.
        style = new Style();
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, false, callback);
    }

    public void easeCamera(CameraUpdate update) {
        applyCamera(update, true, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored, and the callback never gets onCancel here because each change
        // ends before the next starts. The SDK cancels an unfinished animation when another camera
        // change begins.
        applyCamera(update, true, callback);
    }

    /**
     * The camera that shows the bounds, centred (in Mercator space), at the largest zoom at which they fit
     * into the view minus the padding {left, top, right, bottom}. An unlaid view counts as 512 x 512 px.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = mercatorX(bounds.getLonWest());
        double east = mercatorX(bounds.getLonEast());
        double north = mercatorY(bounds.getLatNorth());
        double south = mercatorY(bounds.getLatSouth());
        int viewWidth = mapView.getWidth() > 0 ? mapView.getWidth() : (int) TILE_SIZE;
        int viewHeight = mapView.getHeight() > 0 ? mapView.getHeight() : (int) TILE_SIZE;
        double width = Math.max(1, viewWidth - padding[0] - padding[2]);
        double height = Math.max(1, viewHeight - padding[1] - padding[3]);
        double spanX = Math.abs(east - west);
        double spanY = Math.abs(south - north);
        double zoom = maxZoom;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(width / (spanX * TILE_SIZE)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(height / (spanY * TILE_SIZE)));
        }
        LatLng center = new LatLng(latitude((north + south) / 2), (bounds.getLonWest() + bounds.getLonEast()) / 2);
        return new CameraPosition(center, zoom);
    }

    /** Nothing is drawn: the line keeps its points. */
    public Polyline addPolyline(PolylineOptions polylineOptions) {
        return polylineOptions.getPolyline();
    }

    /**
     * Does nothing, because addPolyline put nothing on the map; the SDK removes the line from the
     * map.
     */
    public void removePolyline(Polyline polyline) {
    }

    private void applyCamera(CameraUpdate update, boolean animated, CancelableCallback callback) {
        CameraPosition next = update.getCameraPosition(this);
        cameraPosition = new CameraPosition(next.target, Math.max(0, Math.min(maxZoom, next.zoom)));
        mapView.onCameraChanged(animated);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** 0..1 from west to east. */
    private static double mercatorX(double lon) {
        return (lon + 180) / 360;
    }

    /** 0..1 from north to south. */
    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * mercatorY)));
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
