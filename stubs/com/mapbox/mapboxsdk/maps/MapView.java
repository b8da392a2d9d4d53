// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. A plain FrameLayout: nothing is drawn; it owns one
// MapboxMap, answers getMapAsync at once (the map is ready from the start) and reports camera changes to its
// listeners.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIsChangingListener> cameraIsChangingListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lifecycle calls do nothing here; in the SDK they start, pause and release the map's
     * renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** getMapAsync answers no more after this. */
    public void onDestroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Answers with the one MapboxMap at once, as the SDK does for a ready map: with no renderer, style or tiles to
     * wait for, this map is ready from the start. None after onDestroy.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (!destroyed) {
            callback.onMapReady(mapboxMap);
        }
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    public void removeOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.remove(listener);
    }

    public void addOnCameraIsChangingListener(OnCameraIsChangingListener listener) {
        cameraIsChangingListeners.add(listener);
    }

    public void removeOnCameraIsChangingListener(OnCameraIsChangingListener listener) {
        cameraIsChangingListeners.remove(listener);
    }

    /** Called by MapboxMap after every camera change. */
    void onCameraChanged(boolean animated) {
        for (OnCameraIsChangingListener listener : cameraIsChangingListeners) {
            listener.onCameraIsChanging();
        }
        for (OnCameraDidChangeListener listener : cameraDidChangeListeners) {
            listener.onCameraDidChange(animated);
        }
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public interface OnCameraIsChangingListener {
        void onCameraIsChanging();
    }
}
