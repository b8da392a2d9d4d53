/*
 * Draws and animates a taxi map on a Mapbox MapView: address markers, an order route that grows
 * along its length, a looping predlag route, a trip track with a moving oriented marker, smoothly
 * gliding car markers, and camera fits around all of these. Public setters store the new data in
 * fields and then start or retarget main-thread runnables, which re-post themselves every frame
 * until they finish, the data changes, the view is destroyed, or release() sets the released flag.
 * Every drawn feature goes through the MapSourceManager. fitCamera reads the same fields
 * (markerPoints, polyline, addressPoints, routePoints), so callers set data first and fit
 * afterwards.
 */
package lime.taxi.key.lib.ngui.utils

import android.graphics.RectF
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.mapbox.turf.TurfMeasurement

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.orderprogress.OnMapCameraUpdate
import lime.taxi.key.lib.ngui.utils.maps.MapIconProvider
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.Logger
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.AutoInfo

/**
 * All state lives in plain fields and is read by runnables posted to the main looper, so every
 * public method is expected to run on the main thread.
 */
class MapWithMarkersHelper(private val mapView: MapView) {
    private val logger = Logger.getInstance()
    private val tag = "mapHelper"
    /**
     * Replaced by setMarkerPoint; only fitCamera reads it, to include the tracked marker in the
     * camera bounds.
     */
    private var markerPoints: List<LatLng> = mutableListOf()
    /**
     * The last address list handed to setAddressMarkers or setSingleAddressMarker; its first point
     * is also the start of the connector line drawn in setTripTrack.
     */
    private var addressPoints: List<Point>? = mutableListOf()

    /**
     * Delay before the first frame of the route animation and the first address-marker attempt,
     * and the retry interval while the map style is not loaded yet.
     */
    private val addMarkerDelay: Long = 500
    /**
     * Shared empty geometries, used to blank a line source or the predlag point without building
     * new objects each time.
     */
    private val featuresLineStringEmpty by lazy {
        Feature.fromGeometry(LineString.fromLngLats(mutableListOf<Point>()))
    }
    private val featureMultyPointEmpty by lazy {
        Feature.fromGeometry(MultiPoint.fromLngLats(mutableListOf<Point>()))
    }

    /**
     * If a marker's lastUpdate is older than this many milliseconds, setMarkerPoint restarts it at
     * the new position with zero speed instead of gliding from the old one.
     */
    private val markerTimeoutMs = 30000

    //АВТО -----

    // Интервал обновления позиции авто.
    private var autosDelay = 10L

    // Коэффициент сглаживания скорости (0...1)
    private var smoothFactor = 0.03

    // Коэффициент перевода смещения маркера в скорость.
    private var offsetSpeedFactor = 1f / 12000f

    // Шаг поворота маркеров авто.
    private val autoRotationStep = 1.0f

    // Минимальное смещение чтобы начать считать направление.
    private val minRotateDistance = 10

    // Данные маркеров авто по idx.
    private val markerDataMap = hashMapOf<Int, MarkerAutoData>()

    // Массив авто, последнее известное положение
    private var autoInfos: List<AutoInfo> = mutableListOf()

    // Запущенные задачи движения маркеров.
    private var autosRunnable: AnimationAutosRunnable? = null

    // Длительность анимации поездки.
    private val tripDuration = 1000L

    // Количество кадров анимации поездки.
    private val tripFrameRate = 60

    // Шаг поворота маркера поездки.
    private val rotationStep = 7f

    // Массив точек поездки
    private var tripTrack: List<lime.taxi.taxiclient.webAPIv2.Point> = mutableListOf()

    // ПОЛИЛИНИЯ -------

    // Холдер с полилинией, необходимо для вычиления камеры.
    private var polyline: Polyline? = null

    // ЗАКАЗ ---------

    // Длительность анимации маршрута.
    private val pathDuration = 1500L
    // Необходимо для закрытия экрана.
    private var released = false
    // Количество кадров анимации маршрута.
    private val frameRate = 90
    // Текущие точки маршрут
    private var routePoints: List<LatLng> = mutableListOf()
    // Начальная и конечная точки.
    private var routeEndpoints: List<Point> = mutableListOf()

    // Длительность анимации предлагаемого маршрута.
    private val predlagStepDuration = 750L
    // Количество кадров анимации предлагаемого маршрута.
    private val predlagFrameRate = 45
    // Точки предлагаемого маршрута.
    private var predlagPoints: List<LatLng> = mutableListOf()

    // Время начала анимации маршрута.
    private var pathStartTime = 0L
    // The route draw that runs now; a new route stops it.
    private var pathRunnable: Runnable? = null
    // Длительность анимации исчезновения предлагаемого маршрута.
    private val fullPathDuration = 1500L
    // Количество кадров исчезновения предлагаемого маршрута.
    private val fullPathFrames = 90L

    //КАРТА ---------
    private val handler = Handler(Looper.getMainLooper())
    private var cameraUpdateListener: OnMapCameraUpdate? = null
    /**
     * Extra padding in pixels, added on top of the dp-scaled mapPadding by getMapTopPadding and
     * getMapBottomPadding.
     */
    private var extraBottomPadding = 0
    private var extraTopPadding = 0

    //Список имаджей маркеров для маркеров.
    val iconProvider = MapIconProvider(mapView.context)
    /**
     * Owns every map source and icon layer; all feature updates in this class go through it.
     */
    private val sourceManager = MapSourceManager(mapView, iconProvider)


    /**
     * Runs while the object is being built, so sources start empty and no car data is left over;
     * fields declared below this block are not initialized yet at this point.
     */
    init {
        cleanAllSource()
    }
    private var style: Style? = null

    /**
     * Returns the cached style. When nothing is cached yet, it only asks for the map
     * asynchronously and returns null, so the first call usually gives null and the caller must
     * retry later, as AddAddressMarkerRunnable does.
     */
    private fun loadStyle(): Style? {
        if (style == null) {
            mapView.getMapAsync { mapboxMap -> style = mapboxMap.style }
        }
        return style
    }

    /**
     * Converts the fixed dp padding in mapPadding to pixels with the session's density, building a
     * new RectF on each call.
     */
    private fun computeScaledPadding(): RectF {
        val session = Session.getInstance()
        return RectF(
            session.dpToPx(mapPadding.left),
            session.dpToPx(mapPadding.top),
            session.dpToPx(mapPadding.right),
            session.dpToPx(mapPadding.bottom)
        )
    }

    /**
     * Reflects point through center: with center (10, 20) and point (11, 22) the result is (9,
     * 18). buildBounds uses this to keep center in the middle of the bounds.
     */
    private fun mirrorPoint(center: LatLng, point: LatLng): LatLng {
        val latDiff = center.latitude - point.latitude
        val lngDiff = center.longitude - point.longitude
        val mirroredLat = center.latitude + latDiff
        val mirroredLng = center.longitude + lngDiff
        return LatLng(mirroredLat, mirroredLng)
    }

    /**
     * Addresses without a geoPoint are dropped, so the result can be shorter than the input.
     */
    private fun toPoints(addresses: List<Address>): List<Point> {
        val points = ArrayList<Point>()
        for (address in addresses) {
            val point = address.geoPoint
            if (point != null) {
                points.add(taxiPointToPoint(point))
            }
        }
        return points
    }

    /**
     * Keeps the first and last address as they are and moves each middle address to the nearest
     * vertex of the route, measured in meters with Turf. Routes are not split into segments, so
     * the result is always an existing route vertex. With two or fewer geocoded addresses, or no
     * route, the points come back unchanged.
     */
    fun snapPointsToRoute(addresses: List<Address>, routePoints: List<LatLng>?): List<Point> {
        val addressPoints = toPoints(addresses)
        if (addressPoints.size <= 2 || routePoints == null || routePoints.isEmpty()) {
            return addressPoints
        }

        val snapped = mutableListOf<Point>()
        for (point in addressPoints) {
            // Compared by reference, so only the exact first and last objects of the list are kept
            // in place.
            if (point === addressPoints.first() || point === addressPoints.last()) {
                snapped.add(point)
                continue
            }
            var closest = latLngToPoint(routePoints.first())
            var minDist = Double.MAX_VALUE
            for (route in routePoints) {
                val routePoint = latLngToPoint(route)
                val dist = TurfMeasurement.distance(point, routePoint, "meters")
                // The first route vertex always resets the search, so each address starts from a
                // clean minimum.
                if (dist < minDist || route === routePoints.first()) {
                    minDist = dist
                    closest = routePoint
                }
            }
            snapped.add(closest)
        }
        return snapped
    }

    fun setExtraBottomPadding(value: Int) {
        extraBottomPadding = value
    }

    fun setExtraTopPadding(value: Int) {
        extraTopPadding = value
    }

    /**
     * Value in pixels, used as the bottom inset in every camera update of this class.
     */
    fun getMapBottomPadding(): Int {
        return computeScaledPadding().bottom.toInt() + extraBottomPadding
    }

    fun getMapTopPadding(): Int {
        return computeScaledPadding().top.toInt() + extraTopPadding
    }

    /**
     * Draws the order route as a line that grows from start to end over pathDuration, at about 16
     * ms per frame (1500 / 90 in Long math). One instance belongs to one route; startPathAnimation
     * cancels the previous instance before posting a new one.
     */
    inner class AnimationPathTimerRunnable : Runnable {
        override fun run() {
            if (mapView.isDestroyed || released) {
                return
            }
            // The first frame records the start time and draws only the connector from the first
            // endpoint to the route start; the second connector is added once the line is
            // complete.
            if (pathStartTime == 0L) {
                pathStartTime = System.currentTimeMillis()
                updateEndpointFeatures(true)
            }
            // The cumulative-distance table is built once per runnable, and the camera is fitted
            // to the new route at the same moment.
            if (listCoordsOrderPath.isEmpty()) {
                buildOrderPath()
                fitCamera()
            }

            try {
                val elapsed = System.currentTimeMillis() - pathStartTime
                val progress = elapsed.toFloat() / pathDuration
                val points = mutableListOf<Point>()

                // Past the end of the animation, the full route is drawn and this runnable does
                // not post itself again.
                if (progress > 1f) {
                    for (point in routePoints) {
                        points.add(latLngToPoint(point))
                    }
                    updateEndpointFeatures(false)
                } else {
                    for (i in 0..listCoordsOrderPath.size - 2) {
                        val current = listCoordsOrderPath[i]
                        val next = listCoordsOrderPath[i + 1]
                        // Finds the segment whose percent range contains progress, copies all
                        // vertices before it, and adds a point part way along it. Example:
                        // segments of 300 m and 700 m give percents 0, 0.3 and 1.0; at progress
                        // 0.5 the second segment is chosen and the tip lies 700 × (0.2 / 0.7) =
                        // 200 m past the middle vertex.
                        if (progress > current.percent && progress <= next.percent) {
                            // indexOf finds the current entry, and the route vertex at that index
                            // shares its position, because table entry k holds route vertex k.
                            val sublist = routePoints.subList(0, listCoordsOrderPath.indexOf(current) + 1)
                            for (latLng in sublist) {
                                points.add(latLngToPoint(latLng))
                            }
                            val from = latLngToPoint(current.latLng)
                            val to = latLngToPoint(next.latLng)
                            val distance = (next.distance - current.distance) *
                                    ((progress - current.percent) / (next.percent - current.percent))
                            val interpolated = TurfMeasurement.destination(
                                from,
                                distance.toDouble(),
                                TurfMeasurement.bearing(from, to),
                                "meters"
                            )
                            points.add(interpolated)
                            break
                        }
                    }
                }

                val feature = Feature.fromGeometry(LineString.fromLngLats(points))
                sourceManager.updatePathFeature(feature)

                // Re-posting stops as soon as progress passes 1, so the final full-route frame is
                // drawn exactly once.
                if (progress <= 1f) {
                    mapView.postDelayed(this, pathDuration / frameRate)
                }
            } catch (_: IndexOutOfBoundsException) {
            }
        }

        private val listCoordsOrderPath = ArrayList<LatLngOrderPath>()

        /**
         * Entry k holds vertex k, its cumulative distance in meters and that distance as a
         * fraction of the total length; entry 0 is always (first, 0, 0). A route with one vertex
         * gives just that one entry.
         */
        private fun buildOrderPath() {
            if (routePoints.isEmpty()) {
                return
            }
            var totalDistance = 0f
            listCoordsOrderPath.add(LatLngOrderPath(routePoints.first(), 0f, 0f))
            val totalLength = computeTotalLength()

            for (i in 0..routePoints.size - 2) {
                val from = routePoints[i]
                val to = routePoints[i + 1]
                val segmentDistance = TurfMeasurement.distance(
                    latLngToPoint(from),
                    latLngToPoint(to),
                    "meters"
                ).toFloat()
                totalDistance += segmentDistance
                val percent = totalDistance / totalLength
                listCoordsOrderPath.add(LatLngOrderPath(to, percent, totalDistance))
            }
        }

        private fun computeTotalLength(): Float {
            var length = 0f
            for (i in 0..routePoints.size - 2) {
                val from = routePoints[i]
                val to = routePoints[i + 1]
                val segment = TurfMeasurement.distance(
                    latLngToPoint(from),
                    latLngToPoint(to),
                    "meters"
                ).toFloat()
                length += segment
            }
            return length
        }
    }

    /**
     * First half of a repeating predlag cycle: it grows the line into sourceId over
     * predlagStepDuration (750 ms, about 16 ms per frame), then hands over to
     * AnimationOrderPredlagPathFullTimerRunnable, which in turn starts a new instance of this
     * class on the next source id.
     */
    inner class AnimationOrderPredlagPathTimerRunnable(
        private val points: List<LatLng>,
        private val sourceId: String?
    ) : Runnable {
        override fun run() {
            // Lists are compared by content. When setPredlagRoute stores a different route, or
            // clears it, every queued frame of the older cycle ends here.
            if (points != predlagPoints) {
                return
            }
            if (mapView.isDestroyed || released) {
                return
            }

            val offsetId = sourceId
            // The first frame of each cycle puts the predlag point marker on the last route vertex
            // with azimuth 0.
            if (predlagStartTime == 0L) {
                predlagStartTime = System.currentTimeMillis()
                val point = MultiPoint.fromLngLats(mutableListOf<Point>().also { list ->
                    if (points.isNotEmpty()) {
                        list.add(latLngToPoint(points.last()))
                    }
                })
                val properties = JsonObject()
                properties.addProperty("azimuth", 0)
                val featurePoint = Feature.fromGeometry(point, properties)
                sourceManager.setPredlagPoint(featurePoint)
            }
            if (listCoordsPredlagAutoPath.isEmpty()) {
                buildOrderPath()
            }

            try {
                val elapsed = System.currentTimeMillis() - predlagStartTime
                val progress = elapsed.toFloat() / predlagStepDuration
                val partial = mutableListOf<Point>()

                // When growth is done, the next source is emptied and the fade stage starts;
                // fullPathStartTime is reset so the fade measures its own time.
                if (progress > 1f) {
                    fullPathStartTime = 0L
                    sourceManager.updateRouteFrame(
                        sourceManager.nextSourceId(offsetId),
                        ArrayList<Point>(),
                        1f
                    )
                    handler.post(
                        AnimationOrderPredlagPathFullTimerRunnable(points, offsetId)
                    )
                } else {
                    for (i in 0..listCoordsPredlagAutoPath.size - 2) {
                        val current = listCoordsPredlagAutoPath[i]
                        val next = listCoordsPredlagAutoPath[i + 1]
                        // The same segment lookup and interpolation as in the order route
                        // animation, using this runnable's own distance table.
                        if (progress > current.percent && progress <= next.percent) {
                            val slice = points.subList(0, listCoordsPredlagAutoPath.indexOf(current) + 1)
                            for (point in slice) {
                                partial.add(latLngToPoint(point))
                            }
                            val fromPoint = latLngToPoint(current.latLng)
                            val toPoint = latLngToPoint(next.latLng)
                            val distance = (next.distance - current.distance) *
                                    ((progress - current.percent) / (next.percent - current.percent))
                            val interpolated = TurfMeasurement.destination(
                                fromPoint,
                                distance.toDouble(),
                                TurfMeasurement.bearing(fromPoint, toPoint),
                                "meters"
                            )
                            partial.add(interpolated)
                            break
                        }
                    }
                }

                // Only frames still in progress write the partial line; after growth, the fade
                // stage takes over sourceId.
                if (progress <= 1f) {
                    val features = Feature.fromGeometry(LineString.fromLngLats(partial))
                    sourceManager.updateSource(features, offsetId)
                    handler.postDelayed(this, predlagStepDuration / predlagFrameRate)
                }
            } catch (_: IndexOutOfBoundsException) {
            }
        }

        private val listCoordsPredlagAutoPath = ArrayList<LatLngOrderPath>()

        private fun buildOrderPath() {
            if (points.isEmpty()) {
                return
            }
            var total = 0f
            listCoordsPredlagAutoPath.add(LatLngOrderPath(points.first(), 0f, 0f))
            val totalLength = computeTotalLength()

            for (i in 0..points.size - 2) {
                val from = points[i]
                val to = points[i + 1]
                val segment = TurfMeasurement.distance(
                    latLngToPoint(from),
                    latLngToPoint(to),
                    "meters"
                ).toFloat()
                total += segment
                val percent = total / totalLength
                listCoordsPredlagAutoPath.add(LatLngOrderPath(to, percent, total))
            }
        }

        private fun computeTotalLength(): Float {
            var length = 0f
            for (i in 0..points.size - 2) {
                val from = points[i]
                val to = points[i + 1]
                val segment = TurfMeasurement.distance(
                    latLngToPoint(from),
                    latLngToPoint(to),
                    "meters"
                ).toFloat()
                length += segment
            }
            return length
        }
    }

    /**
     * Second half of the predlag cycle: it redraws the whole route in sourceId with falling
     * opacity, then resets predlagStartTime and posts a fresh growth runnable for the next source
     * id, so the cycle goes on until predlagPoints changes or the view stops.
     */
    inner class AnimationOrderPredlagPathFullTimerRunnable(
        private val points: List<LatLng>,
        private val sourceId: String?
    ) : Runnable {
        override fun run() {
            if (points != predlagPoints) {
                return
            }
            if (mapView.isDestroyed || released) {
                return
            }
            if (fullPathStartTime == 0L) {
                fullPathStartTime = System.currentTimeMillis()
            }

            val progress = (System.currentTimeMillis() - fullPathStartTime).toFloat() / fullPathDuration
            val mapped = mutableListOf<Point>()
            for (point in points) {
                mapped.add(latLngToPoint(point))
            }

            // Opacity falls linearly with progress but never below 0.2: progress 0.5 gives 0.5,
            // and progress 0.9 gives 0.2.
            val opacity = max(1.0 - progress, 0.2)
            sourceManager.updateRouteFrame(sourceId, mapped, opacity.toFloat())

            if (progress < 1) {
                handler.postDelayed(this, fullPathDuration / fullPathFrames)
            } else {
                predlagStartTime = 0L
                handler.post(
                    AnimationOrderPredlagPathTimerRunnable(points, sourceManager.nextSourceId(sourceId))
                )
            }
        }
    }

    /**
     * Stores the route for fitCamera and the runnable, and removes any pending frame of the
     * previous route draw before posting the new one after addMarkerDelay.
     */
    private fun startPathAnimation(points: List<LatLng>, endpoints: List<Point>) {
        routePoints = points
        routeEndpoints = endpoints
        pathStartTime = 0L
        mapView.removeCallbacks(pathRunnable)
        val runnable = AnimationPathTimerRunnable()
        pathRunnable = runnable
        mapView.postDelayed(runnable, addMarkerDelay)
    }

    /**
     * Each call empties the source after the one the new cycle starts on, so a line left there by
     * the old cycle is cleared.
     */
    private fun startPredlagAnimation(points: List<LatLng>) {
        predlagPoints = points
        predlagStartTime = 0L
        val sourceId = sourceManager.nextSourceId(null)
        sourceManager.updateSource(featuresLineStringEmpty, sourceManager.nextSourceId(sourceId))
        val runnable = AnimationOrderPredlagPathTimerRunnable(predlagPoints, sourceId)
        handler.post(runnable)
    }

    /**
     * Resetting tripStartTime makes the next runnable treat its first frame as the start; the
     * runnable is posted only after the map is ready.
     */
    private fun startTripAnimation(withoutAnim: Boolean) {
        logger.debug("$tag runAnimationTripTimer start withOutAnim $withoutAnim")
        tripStartTime = 0L
        mapView.getMapAsync {
            val runnable = AnimationTripTimerRunnable(withoutAnim)
            mapView.post(runnable)
        }
    }

    /**
     * Moves the trip marker from the second-to-last track point to the last one over tripDuration
     * (1000 ms, about 16 ms per frame), drawing the track behind it. In instant mode it jumps
     * straight to the end in one frame.
     */
    inner class AnimationTripTimerRunnable(
        private val instant: Boolean
    ) : Runnable {
        override fun run() {
            if (mapView.isDestroyed || released) {
                return
            }

            val track = ArrayList(tripTrack)
            if (track.isEmpty()) {
                return
            }

            // The first frame starts a camera move to the newest point: 1 ms when instant,
            // otherwise 2000 ms.
            if (tripStartTime == 0L) {
                logger.debug("$tag AnimationTripTimerRunnable start")
                cameraUpdateListener?.animateTo(track.last(), if (instant) 1 else 2000, false)
                tripStartTime = System.currentTimeMillis()
            }

            val progress = (System.currentTimeMillis() - tripStartTime).toDouble() / tripDuration
            val tripLine = mutableListOf<Point>()
            // Every point except those equal to the last becomes the drawn line; the animated
            // marker position is appended later as the line's tip.
            for (point in track) {
                if (point != track.last()) {
                    tripLine.add(taxiPointToPoint(point))
                }
            }

            var current = taxiPointToPoint(track.last())
            if (progress >= 1.0 || instant) {
                // In instant mode the bearing is rebuilt from each segment added since the
                // previous run; only segments longer than minRotateDistance meters change it, so
                // short jitter keeps the old heading.
                if (instant) {
                    var i = lastCalculatedRotateTripPointPosition
                    while (i < track.size - 1) {
                        val from = taxiPointToPoint(track[i])
                        val to = taxiPointToPoint(track[i + 1])
                        val distance = TurfMeasurement.distance(from, to, "meters")
                        if (distance > minRotateDistance) {
                            currentRotation = TurfMeasurement.bearing(from, to).toFloat()
                        }
                        i++
                    }
                }
                logger.debug("$tag AnimationTripTimerRunnable finish")
            } else {
                val from = taxiPointToPoint(track[track.size - 2])
                val to = taxiPointToPoint(track.last())
                // Ease-in-out: the factor 0.5 + 0.5 × sin((p − 0.5)π) is 0 at p = 0, 0.5 at p =
                // 0.5 and 1 at p = 1. Turf's distance defaults to kilometers, which matches the
                // units passed to destination.
                val distance = TurfMeasurement.distance(from, to) * (0.5 + 0.5 * sin((progress - 0.5) * Math.PI))
                current = TurfMeasurement.destination(from, distance, TurfMeasurement.bearing(from, to), "kilometers")
                if (distance != 0.0) {
                    currentRotation = computeRotation(currentRotation, from, to, rotationStep)
                }
            }

            updateAzimuthFeature(current, currentRotation)
            tripLine.add(current)

            val feature = Feature.fromGeometry(LineString.fromLngLats(tripLine))
            sourceManager.updateTripLine(feature)

            // Remembers how much of the track has been handled, so the next instant run turns only
            // through new segments.
            lastCalculatedRotateTripPointPosition = track.size - 1
            if (progress < 1.0 && !instant) {
                mapView.postDelayed(this, tripDuration / tripFrameRate)
            }
        }
    }

    /**
     * Retries every addMarkerDelay until loadStyle reports a loaded style, then hands all address
     * points to the source manager at once.
     */
    inner class AddAddressMarkerRunnable(private val featurePoints: List<Point>) : Runnable {
        override fun run() {
            if (mapView.isDestroyed || released) {
                return
            }
            // The first call to loadStyle usually returns null because it only starts the
            // asynchronous lookup, so at least one retry is normal.
            if (loadStyle() == null) {
                mapView.postDelayed(this, addMarkerDelay)
                return
            }
            sourceManager.setAddressFeatures(featurePoints)
        }
    }

    /**
     * Runs for as long as the map lives: every autosDelay ms it moves each car marker a little
     * toward its last reported coordinate and turns it toward that point by at most one step.
     * updateAutos creates the single instance and later only swaps its list.
     */
    inner class AnimationAutosRunnable(private var points: List<AutoInfo>) : Runnable {

        fun setAutoInfos(newPoints: List<AutoInfo>) {
            points = newPoints
        }

        override fun run() {
            // Stops when updateAutos has stored a different list than this runnable holds. Because
            // updateAutos swaps the list right away, this normally passes, and the loop keeps
            // running.
            if (autoInfos != points || mapView.isDestroyed || released) {
                return
            }
            val features = mutableListOf<Feature>()
            for (autoInfo in points) {
                // Cars without stored motion data are skipped, for example those whose first
                // report had no coordinate.
                val data = markerDataMap[autoInfo.idx] ?: continue
                val currentTime = System.currentTimeMillis()
                // The time step is clamped to 1–100 ms, so a late frame cannot make a marker jump
                // far.
                val dt = max(1L, min(100L, currentTime - data.timestamp)).toDouble()

                val targetLat = autoInfo.coord.lat - data.position.latitude
                val targetLon = autoInfo.coord.lon - data.position.longitude

                // Speed in degrees per millisecond grows with the remaining offset: 0.012° left
                // gives 0.012 / 12000 = 1e-6.
                val targetLatSpeed = (targetLat * offsetSpeedFactor)
                val targetLonSpeed = (targetLon * offsetSpeedFactor)

                // Exponential smoothing: 3% new target speed and 97% old speed. Starting from rest
                // with that 1e-6 target, the speed becomes 3e-8 °/ms, so a 10 ms frame moves the
                // marker 3e-7°.
                val currentLatSpeed = targetLatSpeed * smoothFactor + data.latSpeed * (1 - smoothFactor)
                val currentLonSpeed = targetLonSpeed * smoothFactor + data.lonSpeed * (1 - smoothFactor)

                val newLat = data.position.latitude + currentLatSpeed * dt
                val newLon = data.position.longitude + currentLonSpeed * dt
                val newPosition = LatLng(newLat, newLon)

                val currentRotation = data.bearing
                // Turns toward the reported coordinate, not the smoothed one, by at most
                // autoRotationStep degrees per frame; within minRotateDistance meters the bearing
                // does not change.
                val expectedRotation = computeRotation(
                    currentRotation,
                    latLngToPoint(data.position),
                    taxiPointToPoint(autoInfo.coord),
                    autoRotationStep
                )

                markerDataMap[autoInfo.idx] = MarkerAutoData(
                    position = newPosition,
                    bearing = expectedRotation,
                    timestamp = currentTime,
                    latSpeed = currentLatSpeed.toFloat(),
                    lonSpeed = currentLonSpeed.toFloat(),
                    lastUpdate = data.lastUpdate
                )

                val properties = JsonObject()
                properties.addProperty("azimuth", expectedRotation)
                features.add(Feature.fromGeometry(Point.fromLngLat(newLon, newLat), properties))
            }
            sourceManager.updateAutoFeatures(features)
            mapView.postDelayed(this, autosDelay)
        }
    }

    fun getCameraUpdateListener(): OnMapCameraUpdate? {
        return cameraUpdateListener
    }

    fun setCameraUpdateListener(cameraUpdate: OnMapCameraUpdate) {
        this.cameraUpdateListener = cameraUpdate
    }

    /**
     * Shows exactly one address marker with the given icon and replaces addressPoints, so
     * fitCamera and the trip connector use this point.
     */
    fun setSingleAddressMarker(point: Point, iconRes: Int?) {
        addressPoints = listOf(point)
        sourceManager.setAddressIcon(iconRes)
        sourceManager.setAddressPoint(point)
    }

    /**
     * Builds the list fitCamera uses for this marker: when the car's data is fresh it holds the
     * smoothed position and the new point, otherwise just the new point. A null latLng clears it.
     * The tracked car's lastUpdate is refreshed here, and stale data is restarted at latLng.
     */
    fun setMarkerPoint(latLng: LatLng?, idx: Int) {
        val list = ArrayList<LatLng>()
        if (latLng != null) {
            if (markerPoints.isNotEmpty()) {
                val data = markerDataMap[idx]
                if (data != null) {
                    // Past markerTimeoutMs the car restarts at rest at the new position and keeps
                    // its bearing, and its old position is left out of the camera bounds.
                    if (System.currentTimeMillis() - data.lastUpdate > markerTimeoutMs) {
                        markerDataMap[idx] = MarkerAutoData(
                            position = latLng,
                            bearing = data.bearing,
                            timestamp = System.currentTimeMillis(),
                            latSpeed = 0f,
                            lonSpeed = 0f,
                            lastUpdate = System.currentTimeMillis()
                        )
                    } else {
                        data.lastUpdate = System.currentTimeMillis()
                        list.add(data.position)
                    }
                }
            }
            list.add(latLng)
        }
        markerPoints = list
    }

    /**
     * Runs once the map is ready: removes the previous polyline and draws the new one in the app's
     * black colour; null or empty input only removes it.
     */
    fun drawPolyline(points: List<LatLng>?) {
        mapView.getMapAsync { mapboxMap ->
            if (polyline != null) {
                mapboxMap.removePolyline(polyline!!)
                polyline = null
            }
            if (points != null && points.isNotEmpty()) {
                polyline = mapboxMap.addPolyline(
                    PolylineOptions()
                        .addAll(points)
                        .width(polylineWidth)
                        .color(ContextCompat.getColor(mapView.context, R.color.app_black))
                )
            }
        }
    }

    /**
     * With force false, an address list equal to the current one is ignored and false is returned.
     * Otherwise the markers are drawn after addMarkerDelay and the camera is refitted at once,
     * which already includes the new points because addressPoints is set first.
     */
    fun setAddressMarkers(list: List<Point>, force: Boolean = true): Boolean {
        if (!force && addressPoints == list) {
            return false
        }
        addressPoints = list
        mapView.postDelayed(AddAddressMarkerRunnable(list), addMarkerDelay)
        fitCamera()
        return true
    }
    /**
     * Drops stored motion data for cars that are missing from the new list or that now arrive
     * without a coordinate, then hands the list to updateAutos, which creates data for new cars.
     */
    fun setAutoInfos(list: List<AutoInfo>) {
        val outdateData = ArrayList(markerDataMap.toList())
        val snapshot = ArrayList(outdateData)
        for (autoInfo in list) {
            for (data in snapshot) {
                if (autoInfo.idx == data.first) {
                    // A matching car with a null coord is kept in outdateData and so loses its
                    // stored data below.
                    if (autoInfo.coord != null) {
                        outdateData.remove(data)
                    }
                    break
                }
            }
        }
        for (data in outdateData) {
            markerDataMap.remove(data.first)
        }
        updateAutos(list)
    }
    /**
     * Stores a copy of the new track and shows it: one point places the marker and pans to it, two
     * or more start the animation. It also links the first address to the start of the trip.
     */
    fun setTripTrack(path: List<lime.taxi.taxiclient.webAPIv2.Point>) {
        // An unchanged track only re-centers the camera on its last point over 2000 ms.
        if (tripTrack == path) {
            path.lastOrNull()?.let { cameraUpdateListener?.animateTo(it, 2000, false) }
            return
        }
        // More than one new point at once, for example growing from 3 to 6, is treated as a
        // catch-up and drawn without animation.
        val withoutAnim = path.size - tripTrack.size > 1
        tripTrack = ArrayList(path)
        val track = ArrayList(tripTrack)
        if (track.isEmpty()) {
            return
        }
        if (track.size == 1) {

            val point = track[0]
            updateAzimuthFeature(taxiPointToPoint(point), currentRotation)
            cameraUpdateListener?.animateTo(point, 2000, false)
            logger.debug("$tag showTripAutoMarker + $point")
        } else {
            startTripAnimation(withoutAnim)
        }
        // The connector joins the first address to the first trip point and replaces any features
        // set through setFeatures before.
        val points = addressPoints
        if (!points.isNullOrEmpty()) {
            val feature = buildLine(points.first(), taxiPointToPoint(tripTrack.first()))
            sourceManager.setFeatures(listOf(feature))
        }
    }
    /**
     * Returns true only when a different non-null route starts a new growth animation; an equal or
     * null route returns false.
     */
    fun setRoute(points: List<LatLng>?, endpointTrackFeatures: List<Point>): Boolean {
        if (points == null) {
            return false
        }
        if (points != routePoints) {
            startPathAnimation(points, endpointTrackFeatures)
            return true
        }
        return false
    }
    /**
     * An empty route stops any running cycle, because the runnables compare against predlagPoints,
     * and it blanks every predlag source and the end marker. A new route starts a fresh cycle; an
     * equal one is ignored.
     */
    fun setPredlagRoute(points: List<LatLng>) {
        if (points.isEmpty()) {
            predlagPoints = points
            for (id in MapSourceManager.SOURCE_IDS) {
                sourceManager.updateSource(featuresLineStringEmpty, id)
            }
            sourceManager.setPredlagPoint(featureMultyPointEmpty)
            return
        }
        if (points != predlagPoints) {
            startPredlagAnimation(points)
        }
    }

    /**
     * Centers on center with the same left, top, right and bottom insets as the other camera fits;
     * a duration of 0 or less moves at once, otherwise the move is animated.
     */
    fun moveCamera(
        mapboxMap: MapboxMap,
        center: LatLng?,
        callback: MapboxMap.CancelableCallback?,
        duration: Int = 0
    ) {
        val cameraUpdate = CameraUpdateFactory.newLatLngPadding(
            center,
            computeScaledPadding().left.toDouble(),
            getMapTopPadding().toDouble(),
            computeScaledPadding().right.toDouble(),
            getMapBottomPadding().toDouble()
        )
        if (duration > 0) {
            mapboxMap.animateCamera(cameraUpdate, duration, callback)
        } else {
            mapboxMap.moveCamera(cameraUpdate, callback)
        }
    }

    fun showLine(start: Point, end: Point) {
        val feature = buildLine(start, end)
        sourceManager.setFeatures(listOf(feature))
    }

    /**
     * Chooses the shorter way around for bearings in −180..180. From −170 to 170 the signs differ
     * and 170 + 170 ≥ 180, so the result is LEFT (−170 → −180/180 → 170); from 170 to −170 it is
     * RIGHT.
     */
    private fun resolveDirection(target: Float, current: Float): DirectionRotation {
        return when {
            target < 0 && current < 0 || target > 0 && current > 0 -> {
                when {
                    target > current -> DirectionRotation.RIGHT
                    else -> DirectionRotation.LEFT
                }

            }
            target < current -> if (abs(target) + current > 180) DirectionRotation.RIGHT else DirectionRotation.LEFT
            else -> if (target + abs(current) < 180) DirectionRotation.RIGHT else DirectionRotation.LEFT
        }
    }
    /**
     * Moves rotation one delta toward the bearing from current to coord, wrapping into −180..180.
     * If the points are within minRotateDistance meters, res stays equal to rotation, the band
     * test below passes, and rotation comes back unchanged.
     */
    private fun computeRotation(rotation: Float, current: Point, coord: Point, delta: Float): Float {
        var res = rotation
        var rotationDirection: DirectionRotation = DirectionRotation.LEFT
        if (TurfMeasurement.distance(current, coord, "meters")  > minRotateDistance) {
            res = TurfMeasurement.bearing(current, coord).toFloat()
            rotationDirection = resolveDirection(res, rotation)
        }

        // When rotation is already within delta of the target, the target bearing itself is
        // returned, so the marker settles exactly on it.
        if (rotation > res - delta && rotation < res + delta) {

        } else if (rotationDirection != DirectionRotation.RIGHT) {
            res = rotation - delta
            // Wraps after the step: 180 + 1 gives 181, which becomes −179.
            if (res > 180) {
                res -= 360
            }
            if (res < -180) {
                res += 360
            }
        } else {
            res = rotation + delta
            if (res > 180) {
                res -= 360
            }
            if (res < -180) {
                res += 360
            }
        }
        return res
    }

    private fun clearAutos() {
        updateAutos(emptyList())
    }

    private fun updateAzimuthFeature(point: Point, rotation: Float) {
        val properties = JsonObject()
        properties.addProperty("azimuth", rotation)
        val feature = Feature.fromGeometry(point, properties)
        sourceManager.setAzimuthFeature(feature)
    }

    private var currentRotation = 0f
    private var lastCalculatedRotateTripPointPosition = 0
    private var tripStartTime = 0L
    private var predlagStartTime = 0L
    private var fullPathStartTime = 0L
    private enum class DirectionRotation {
        LEFT,
        RIGHT
    }

    /**
     * Ignores a list equal to the current one. New cars start at their reported position and
     * rotation with zero speed, and the single car runnable is created on the first call and
     * reused afterwards.
     */
    private fun updateAutos(autos: List<AutoInfo>) {
        if (autoInfos == autos) {
            return
        }
        autoInfos = autos
        autos.forEach {
            val data = markerDataMap[it.idx]
            if (data == null && it.coord != null) {
                markerDataMap[it.idx] = MarkerAutoData(
                    position = LatLng(it.coord.lat, it.coord.lon),
                    bearing = it.rotate,
                    timestamp = System.currentTimeMillis(),
                    latSpeed = 0f,
                    lonSpeed = 0f,
                    lastUpdate = System.currentTimeMillis()
                )
            }
        }
        // Only one AnimationAutosRunnable is ever posted; later calls only swap the list it reads,
        // which keeps its identity check passing.
        if (autosRunnable == null) {
            autosRunnable = AnimationAutosRunnable(autos)
            autosRunnable?.let {
                mapView.postDelayed(it, autosDelay)
            }
        } else {
            autosRunnable?.setAutoInfos(autos)
        }
    }

    /**
     * Connects the first endpoint to the route start, and when drawing is false also the last
     * endpoint to the route end. With fewer than two endpoints, no route, or equal first and last
     * endpoints, the features are cleared instead.
     */
    private fun updateEndpointFeatures(drawing: Boolean = false) {
        val endpointFeatures = mutableListOf<Feature>()
        if (routeEndpoints.size > 1 && routePoints.isNotEmpty() &&
            routeEndpoints.first().coordinates() != routeEndpoints.last().coordinates()
        ) {
            val toRoute = latLngToPoint(routePoints.first())
            endpointFeatures.add(buildLine(routeEndpoints.first(), toRoute))
            if (!drawing) {
                val toRouteEnd = latLngToPoint(routePoints.last())
                endpointFeatures.add(buildLine(routeEndpoints.last(), toRouteEnd))
            }
        }
        sourceManager.setFeatures(endpointFeatures)
    }

    private fun buildLine(start: Point, end: Point): Feature {
        return Feature.fromGeometry(LineString.fromLngLats(listOf(start, end)))
    }

    /**
     * Adds each point and its mirror image around center, so the resulting bounds are centered on
     * center and contain every point.
     */
    private fun buildBounds(center: LatLng, points: List<LatLng>): LatLngBounds {
        val bb = LatLngBounds.Builder()
        bb.include(center)
        for (point in points) {
            bb.include(point)
            bb.include(mirrorPoint(center, point))
        }
        return bb.build()
    }

    fun fitDistrict() {
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.moveCamera(MapUtils.newLatLngBounds(boundsFromDistricts(), 0))
        }
    }

    /**
     * With marks, animates to bounds centered on location over predlagStepDuration (750 ms);
     * without marks, centers on location over 600 ms.
     */
    fun fitBounds(
        location: LatLng,
        marks: List<LatLng>
    ) {
        mapView.getMapAsync { mapboxMap ->
            if (marks.isNotEmpty()) {
                mapboxMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        buildBounds(location, marks),
                        computeScaledPadding().left.toInt(),
                        getMapTopPadding(),
                        computeScaledPadding().right.toInt(),
                        getMapBottomPadding()
                    ),
                    predlagStepDuration.toInt()
                )
            } else {
                moveCamera(
                    mapboxMap,
                    location,
                    object : MapboxMap.CancelableCallback {
                        override fun onFinish() = Unit
                        override fun onCancel() {
                            animateSearchingStateCamera()
                        }
                    },
                    600
                )
            }
        }
    }

    fun animateSearchingStateCamera() {
        mapView.getMapAsync { }
    }

    /**
     * Очищает все источники карты и маркеры авто.
     */
    fun cleanAllSource() {
        predlagPoints = emptyList()
        sourceManager.reset()
        clearAutos()
        mapView.getMapAsync { }
    }

    fun clearTripTrack() {
        tripTrack = emptyList()
    }

    /**
     * Every runnable checks this flag on each frame and stops re-posting once it is set; nothing
     * clears it.
     */
    fun release() {
        released = true
    }

    /**
     * One row of a route's distance table: percent is the cumulative distance as a fraction 0..1
     * of the route length, and distance is the cumulative length in meters.
     */
    inner class LatLngOrderPath(
        val latLng: LatLng,
        val percent: Float,
        val distance: Float
    )

    /**
     * Smoothed motion state for one car; the fields are immutable, so the runnable replaces the
     * whole object each frame. lastUpdate is the one mutable field, refreshed by setMarkerPoint.
     */
    inner class MarkerAutoData(
        val position: LatLng,
        val bearing: Float,
        val timestamp: Long,
        val latSpeed: Float,
        val lonSpeed: Float,
        var lastUpdate: Long
    )

    /**
     * Gathers the tracked marker, polyline, address and route points once the map is ready. None
     * gives the district bounds, one gives zoom 16 centered on it, and more give padded bounds;
     * duration 0 or less moves without animation.
     */
    fun fitCamera(duration: Int = 600) {
        mapView.getMapAsync { mapboxMap ->
            val boundsMarkers = mutableListOf<LatLng>()
            if (markerPoints.size > 0) {
                boundsMarkers.addAll(markerPoints)
            }
            if (polyline != null) {
                boundsMarkers.addAll(polyline!!.points)
            }
            val points = addressPoints
            if (points != null) {
                for (point in points) {
                    boundsMarkers.add(LatLng(point.latitude(), point.longitude()))
                }
            }
            for (route in routePoints) {
                boundsMarkers.add(route)
            }
            val update = when {
                boundsMarkers.isEmpty() -> MapUtils.newLatLngBounds(boundsFromDistricts(), 0)
                boundsMarkers.size == 1 -> CameraUpdateFactory.newLatLngZoom(boundsMarkers.get(0), 16.0)
                else -> {
                    val builder = LatLngBounds.Builder()
                    for (marker in boundsMarkers) {
                        builder.include(marker)
                    }
                    CameraUpdateFactory.newLatLngBounds(
                        builder.build(),
                        computeScaledPadding().left.toInt(),
                        getMapTopPadding(),
                        computeScaledPadding().right.toInt(),
                        getMapBottomPadding()
                    )
                }
            }

            if (duration > 0) {
                mapboxMap.animateCamera(update, duration)
            } else {
                mapboxMap.moveCamera(update)
            }
        }
    }

    companion object {
        private var polylineWidth = 5f
        private val mapPadding = RectF(30f, 45f, 30f, 30f)

        // Границы района из настроек.
        fun boundsFromDistricts(): LatLngBounds {
            val district = Session.getInstance().settings.currentConfig.districtInfo
            val b = LatLngBounds.Builder()
            b.include(LatLng(district.bound_latsw, district.bound_lonsw))
            b.include(LatLng(district.bound_latne, district.bound_lonne))
            return b.build()
        }

        /**
         * Returns log2(min(width, height) / 3200 × 4e7 × cos(latitude) / distance), capped at
         * maxZoom. Example: a shorter side of 1080 px at latitude 0 and 1000 m gives log2(13500) ≈
         * 13.7. A distance of 0 makes the log infinite, so maxZoom is returned.
         */
        fun computeZoomLevel(map: MapView, maxZoom: Float, distance: Double, latitude: Double): Float {
            return min(
                (ln(
                    min(map.width.toDouble(), map.height.toDouble())
                            / 3200.0
                            * 4.0E7
                            * cos(latitude * Math.PI / 180)
                            / distance
                ) / ln(2.0)),
                maxZoom.toDouble()
            ).toFloat()
        }
    }

}
