/*
 * Keeps one FeatureCollection per map source id in memory and pushes all of them to the map style
 * after each change. Every public setter replaces a whole collection through put(), which stores
 * it and calls flush(). flush() coalesces calls until the map callback runs, then creates any
 * missing GeoJsonSources and sets every collection on its source. reset() empties all sources,
 * including the two alternating suggested-route sources, and clears the address icon.
 */
package lime.taxi.key.lib.ngui.utils

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import lime.taxi.key.lib.ngui.utils.maps.MapIconProvider

/**
 * Owns the GeoJSON sources of the map screens: the order route and its animation frames, the suggested
 * route (drawn alternately into SOURCE_IDS), the trip line, the address markers, the cars and the trip car.
 * The features are kept here and copied into the map style's sources once the style is loaded.
 */
class MapSourceManager(private val mapView: MapView, private val iconProvider: MapIconProvider) {

    /**
     * LinkedHashMap keeps insertion order, so sources are added to the style in the order their
     * ids were first put. After reset() that order is the ALL_IDS order.
     */
    private val collections = LinkedHashMap<String, FeatureCollection>()
    private var addressIcon: Int? = null
    /**
     * True while a getMapAsync callback is pending. Further changes then only update collections,
     * and the pending callback picks them up.
     */
    private var flushPosted = false

    fun reset() {
        for (id in ALL_IDS) {
            collections[id] = FeatureCollection.fromFeatures(emptyList<Feature>())
        }
        addressIcon = null
        flush()
    }

    fun updatePathFeature(feature: Feature) = put(PATH_ID, listOf(feature))

    fun setPredlagPoint(feature: Feature) = put(PREDLAG_POINT_ID, listOf(feature))

    /**
     * One frame of the suggested route in sourceId; opacity goes to the feature's "opacity" property.
     */
    fun updateRouteFrame(sourceId: String?, points: List<Point>, opacity: Float) {
        val id = sourceId ?: return
        val feature = Feature.fromGeometry(LineString.fromLngLats(points))
        feature.addNumberProperty("opacity", opacity)
        put(id, listOf(feature))
    }

    /**
     * The source after sourceId in SOURCE_IDS, wrapping round; the first one for null or an unknown id.
     */
    fun nextSourceId(sourceId: String?): String {
        // indexOf gives -1 for null or an unknown id, so the result is index 0. For
        // "predlag-route-1" (index 1) it is (1 + 1) % 2 = 0.
        val index = SOURCE_IDS.indexOf(sourceId)
        return SOURCE_IDS[(index + 1) % SOURCE_IDS.size]
    }

    fun updateSource(feature: Feature, sourceId: String?) {
        val id = sourceId ?: return
        put(id, listOf(feature))
    }

    fun updateTripLine(feature: Feature) = put(TRIP_ID, listOf(feature))

    fun setAddressFeatures(points: List<Point>) = put(ADDRESS_ID, points.map { addressFeature(it) })

    fun updateAutoFeatures(features: List<Feature>) = put(AUTOS_ID, features)

    /**
     * The drawable of the single address marker; null keeps the default marker.
     */
    fun setAddressIcon(iconRes: Int?) {
        // This does not flush. The icon only goes into address features built afterwards by
        // setAddressPoint or setAddressFeatures.
        addressIcon = iconRes
    }

    fun setAddressPoint(point: Point) = put(ADDRESS_ID, listOf(addressFeature(point)))

    fun setFeatures(features: List<Feature>) = put(LINES_ID, features)

    fun setAzimuthFeature(feature: Feature) = put(AZIMUTH_ID, listOf(feature))

    private fun addressFeature(point: Point): Feature {
        val feature = Feature.fromGeometry(point)
        // The drawable id is stored as a numeric "icon" property. With no icon set, the feature
        // has no such property.
        addressIcon?.let { feature.addNumberProperty("icon", it) }
        return feature
    }

    private fun put(id: String, features: List<Feature>) {
        collections[id] = FeatureCollection.fromFeatures(features)
        flush()
    }

    /**
     * Copies every collection into the style's sources on the next map callback; nothing is copied while
     * the map has no style yet (the next update tries again).
     */
    private fun flush() {
        if (flushPosted) return
        flushPosted = true
        mapView.getMapAsync { mapboxMap ->
            flushPosted = false
            // flushPosted is cleared before the style check, so a run with no style yet does not
            // stop the next update from posting again.
            val style = mapboxMap.style ?: return@getMapAsync
            for ((id, collection) in collections) {
                // A source the style does not have yet is created and added under the same id
                // before its collection is set.
                val source = style.getSourceAs<GeoJsonSource>(id) ?: GeoJsonSource(id).also { style.addSource(it) }
                source.setGeoJson(collection)
            }
        }
    }

    companion object {
        private const val PATH_ID = "order-path"
        private const val PREDLAG_POINT_ID = "predlag-point"
        private const val TRIP_ID = "trip-line"
        private const val ADDRESS_ID = "addresses"
        private const val AUTOS_ID = "autos"
        private const val LINES_ID = "lines"
        private const val AZIMUTH_ID = "trip-auto"

        /**
         * The suggested-route sources, used in turn so one fades while the next is drawn.
         */
        val SOURCE_IDS: List<String> = listOf("predlag-route-0", "predlag-route-1")

        private val ALL_IDS = listOf(PATH_ID, PREDLAG_POINT_ID, TRIP_ID, ADDRESS_ID, AUTOS_ID, LINES_ID, AZIMUTH_ID) + SOURCE_IDS
    }
}
