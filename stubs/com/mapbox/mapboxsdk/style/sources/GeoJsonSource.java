// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names. The data is kept in memory; nothing is drawn.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {
    private FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<Feature>());

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(Feature feature) {
        featureCollection = FeatureCollection.fromFeature(feature);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
    }

    /** The features last set; the filter (a style expression in the SDK) is not supported here and must be null. */
    public List<Feature> querySourceFeatures(Object filter) {
        List<Feature> features = featureCollection.features();
        return features == null ? new ArrayList<Feature>() : new ArrayList<>(features);
    }
}
