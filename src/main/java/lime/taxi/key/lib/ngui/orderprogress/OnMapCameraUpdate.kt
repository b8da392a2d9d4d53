/*
 * One-method callback the map helper uses to animate an order screen's camera to a point.
 */
package lime.taxi.key.lib.ngui.orderprogress

import lime.taxi.taxiclient.webAPIv2.Point

/**
 * Moves the camera of an order screen to a point of the trip (MapWithMarkersHelper calls it while the
 * car moves).
 */
interface OnMapCameraUpdate {
    fun animateTo(point: Point, durationMs: Int, flag: Boolean)
}
