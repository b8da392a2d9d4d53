// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. A style is loaded at once; its sources are kept
// in a map and nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;
import java.util.Map;

public class Style {
    private final Map<String, Source> sources = new HashMap<>();

    public void addSource(Source source) {
        // A repeated id replaces the source here; the SDK throws instead.
        sources.put(source.getId(), source);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
