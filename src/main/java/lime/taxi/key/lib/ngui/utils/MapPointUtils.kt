/*
 * Converts the app's two point types to GeoJSON points in longitude-first order; for example, lat
 * 55.7 and lon 37.6 become [37.6, 55.7].
 */
package lime.taxi.key.lib.ngui.utils

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * A web API point as a GeoJSON point (longitude first).
 */
fun taxiPointToPoint(point: lime.taxi.taxiclient.webAPIv2.Point): Point {
    return Point.fromLngLat(point.lon, point.lat)
}

/**
 * A map coordinate as a GeoJSON point (longitude first).
 */
fun latLngToPoint(latLng: LatLng): Point {
    return Point.fromLngLat(latLng.longitude, latLng.latitude)
}
