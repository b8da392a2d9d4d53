/*
 * Fragment where the user picks the pickup address on a map, and from there can set a destination,
 * open the address search or confirm the order's addresses. Map touches and camera-idle events
 * start a 300 ms debounced nearest-address lookup. Location detection runs as background tasks,
 * and their results come back through onTaskFinished, where each is matched against the latest
 * request id so stale results are dropped. showAddress is the single point that updates
 * selectedAddress, the order's from address, the address widget and the fade animations. The
 * confirm buttons clear the extra addresses and then either open the main screen or go through the
 * comment search. Companion fields keep the open-search state across fragment instances.
 */
package lime.taxi.key.lib.ngui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.frmfrommap.*

import lime.taxi.key.id181.R
import lime.taxi.key.lib.comm.ClientAgreeLicense
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.dao.Settings
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.DisplayAddress
import lime.taxi.key.lib.ngui.address.HistoryAddressRec
import lime.taxi.key.lib.ngui.address.IAddressListItem
import lime.taxi.key.lib.ngui.address.LimeAddress
import lime.taxi.key.lib.ngui.address.LimePlaceAddress
import lime.taxi.key.lib.ngui.address.MapAddress
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.address.adapter.LastAddressToTipsListAdapter
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider
import lime.taxi.key.lib.ngui.suggest.SearchModeOne
import lime.taxi.key.lib.ngui.suggest.comment.IFrmAddressCommentParrent
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment
import lime.taxi.key.lib.ngui.utils.AlertUtils
import lime.taxi.key.lib.ngui.utils.DialogBtnData
import lime.taxi.key.lib.ngui.utils.LocationSettings
import lime.taxi.key.lib.ngui.utils.MapWithMarkersHelper
import lime.taxi.key.lib.ngui.utils.RuntimePermissionUtils
import lime.taxi.key.lib.ngui.utils.SnackbarUtils
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget
import lime.taxi.key.lib.service.orders.OrderManager
import lime.taxi.key.lib.service.orders.OrderContext
import lime.taxi.key.lib.service.tasks.AgreeLicenseTask
import lime.taxi.key.lib.service.tasks.CheckDistrictTask
import lime.taxi.key.lib.service.tasks.DetectLocationTask
import lime.taxi.key.lib.service.tasks.LastAddressesTask
import lime.taxi.key.lib.service.tasks.NearestAddressTask
import lime.taxi.key.lib.service.tasks.SearchAddressTask
import lime.taxi.key.lib.utils.MapCameraUtils
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.DistrictInfo
import lime.taxi.taxiclient.webAPIv2.SerializedEmptyAddress

/**
 * Implements IFrmAddressCommentParrent so that a frmAddressComment opened from navigateToSearch
 * can call back onAddressCommentFinished.
 */
class frmFromMap : AbstractBaseMapFragment(), IFrmAddressCommentParrent {
    private var mapboxMap: MapboxMap? = null
    /**
     * Ident of the address currently being edited; navigateToSearch and submitAddress set it, and
     * the EventUpdateDisplay handler reads it.
     */
    private var currentIdent: String? = null
    /**
     * Holds only the 3000 ms detection retries, so onPause and onStop can drop them with
     * removeCallbacksAndMessages(null).
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True only after the user lifts a finger from the map; requestNearestAddress consumes it, and
     * every camera move made by code sets it false so that move does not start another lookup.
     */
    private var cameraPending = false
    /**
     * -999 means no request yet; runTask overwrites these ids, and onTaskFinished acts only on a
     * result whose request code equals the latest id, so older tasks of the same type are ignored.
     */
    private var pendingDetectId = -999
    private var pendingNearestId = -999
    private var pendingSearchId = -999
    /**
     * Once true, detection stops retrying and ignores late results; a map touch, any real address
     * shown and a stored pickup found in onStart all set it.
     */
    private var addressResolved = false

    private var markersHelper: MapWithMarkersHelper? = null
    /**
     * Cached flag for whether a destination is required; null until the order's cost estimate
     * provides it, and reset in onViewCreated.
     */
    private var requireAddressTo: Boolean? = null
    private lateinit var orderRefId: String
    /**
     * Map bottom padding: the bottom panel height plus 10, recomputed on every read.
     */
    private val bottomInset: Int get() = getBottomPanelHeight() + 10
    /**
     * Fetched on every access, so it always reflects the order the manager is composing now
     * (switchToOrder in onResume changes it).
     */
    private val orderData get() = session.orderManager.getComposingOrder()

    private var locationManager: LocationManager? = null

    private lateinit var addressInfoWidget: AddressInfoFrmFromMapWidget
    private lateinit var currentFromMapIcon: ImageView

    /**
     * Lazy because it needs activity!!, which is only non-null while the fragment is attached.
     */
    private val locationSettings by lazy { LocationSettings(activity!!, this) }
    private val addressProvider by lazy { session.settings.addressProvider }
    private var shownAddress: Address? = null
    /**
     * Tapping a recent address sets it as the destination through setAddressAndRedirect.
     */
    private val lastAddressAdapter = LastAddressToTipsListAdapter(::setAddressAndRedirect)

    /**
     * The fade most recently started; showAddress and onDestroyView end it before anything else
     * touches currentFromMap.
     */
    private var addressAnimator: ValueAnimator? = null

    /**
     * Reference to the car list last drawn, compared by identity in updateNearestAutos.
     */
    private var nearestAutos: List<AutoInfo>? = null

    /**
     * Stays NULL_ADDRESS whenever no usable pickup is shown; confirmAddress and
     * setAddressAndRedirect refuse to proceed in that state.
     */
    private var selectedAddress: Address = Address.NULL_ADDRESS

    /**
     * Lazy, so both idents are fixed at first use to idents 1 and 2 of the order composed at that
     * moment.
     */
    private val identFrom by lazy {
        orderData.getNthIdent(1)
    }
    private val identTo by lazy {
        orderData.getNthIdent(2)
    }

    /**
     * Camera idle may schedule a lookup; camera movement cancels a scheduled one so that it runs
     * only after the map settles.
     */
    private val mapIdleListener = MapView.OnCameraDidChangeListener { onMapIdle() }
    private val mapMoveListener = MapView.OnCameraIsChangingListener { removeDebounceCallbacks() }

    /**
     * Widget placeholders: an empty item while searching, and two "not found" variants that differ
     * only in their subtitle.
     */
    private val searchingItem by lazy { createAddressListItem(R.drawable.ic_search_24dp, "", "", "") }
    private val notFoundItem by lazy { createAddressListItem(R.drawable.ic_information_outline, getString(R.string.frmfrommap_addressnotfound), getString(R.string.frmfrommap_addresstrysearchnear), "") }
    private val notSupportedItem by lazy { createAddressListItem(R.drawable.ic_information_outline, getString(R.string.frmfrommap_addressnotfound), getString(R.string.frmfrommap_districtnotsupported), "") }

    /**
     * Sentinel shown when a text search finds nothing; showAddress recognises it by identity and
     * writes NULL_ADDRESS to the order instead, so getIdent, which throws, is not reached through
     * that path.
     */
    private val notSupportedAddress = object : Address() {

        override fun getIdent(): Nothing = throw IllegalStateException()

        override fun toSerialized(): SerializedEmptyAddress {
            return SerializedEmptyAddress()
        }

        override fun getDisplayAddress(): DisplayAddress {
            return DisplayAddress(R.drawable.ic_place_grey600_24dp, "", getString(R.string.frmfrommap_addressnotfound), getString(R.string.frmfrommap_districtnotsupported), "")
        }

        override fun isNull(): Boolean {
            return true
        }

        // Returns itself so that identity checks against notSupportedAddress still hold after a
        // clone.
        override fun clone(): Address {
            return this
        }

        override fun getGeoPoint(): Nothing? {
            return null
        }

        override fun toString(): String {
            return "NotSupportedAddress: []"
        }
    }

    /**
     * Fades currentFromMap out over 250 ms and hides it at the end.
     */
    private val animSearchAdrStart by lazy {
        ObjectAnimator.ofFloat(1.0f, 0.0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mapControls.currentFromMap.visibility = View.GONE
                }
            })
            duration = 250
            addUpdateListener { mapControls.currentFromMap.alpha = it.animatedValue as Float }
        }
    }
    /**
     * Shows currentFromMap at the start and fades it in over 500 ms.
     */
    private val animSearchAdrEnd by lazy {
        ObjectAnimator.ofFloat(0.0f, 1.0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    mapControls.currentFromMap.visibility = View.VISIBLE
                }
            })
            duration = 500
            addUpdateListener { mapControls.currentFromMap.alpha = it.animatedValue as Float }
        }
    }


    /**
     * Requires the host activity to be a frmRedirect; the cast throws otherwise.
     */
    private fun navigateTo(pageParam: String) {
        (activity as frmRedirect).popBackStackTo(pageParam)
    }

    /**
     * The two handlers are kept apart so that cancelling a pending lookup never cancels the 6 s
     * order-check loop, and the reverse.
     */
    private val debounceHandler = Handler(Looper.getMainLooper())
    private val orderCheckHandler = Handler(Looper.getMainLooper())

    /**
     * EventBus main-thread callback: when the composing order changes, re-evaluate the destination
     * button, redraw nearby cars and refresh the map controls.
     */
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ComposingOrderData.ComposingOrderChangedEvent) {
        updateAddressToVisibility()
        updateNearestAutos()
        mapControls.refresh()
    }

    /**
     * Only events for this fragment's order trigger the status check.
     */
    fun onEventMainThread(event: OrderContext.CurrentOrderEvent) {
        if (event.currentOrderId == orderRefId) {
            checkOrderStatus()
        }
    }

    /**
     * The ORDER_REF_ID argument must be present, as newInstance sets it; both !! throw when it is
     * missing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        cameraPending = false
        orderRefId = arguments!!.getString(ORDER_REF_ID)!!
        return inflater.inflate(R.layout.frmfrommap, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onDestroyView() {
        // The map listeners are removed, the marker helper released and mapboxMap dropped, so no
        // callback reaches this fragment after its view is gone.
        super.onDestroyView()
        markersHelper?.release()
        markersHelper = null
        mapboxMap = null
        mapView.setOnTouchListener(null)
        mapView.removeOnCameraDidChangeListener(mapIdleListener)
        mapView.removeOnCameraIsChangingListener(mapMoveListener)

        actionBarHolder?.setLogoVisibility(View.GONE)
        actionBarHolder?.setMenuIconVisibility(View.GONE)

        // keepSuggestState is a one-shot flag: it keeps suggestShowed across a single view
        // destruction and is then cleared.
        if (!keepSuggestState)
            suggestShowed = null
        keepSuggestState = false

        // mapControls views live outside this fragment's layout, so they are hidden and
        // currentFromMap's alpha is restored to 1 for the next screen.
        addressInfoWidget.visibility = View.GONE
        currentFromMapIcon.visibility = View.GONE
        // The fade is ended before alpha is reset, so its update listener cannot overwrite the
        // alpha afterwards.
        addressAnimator?.end()
        mapControls.currentFromMap.apply {
            alpha = 1.0f
            visibility = View.GONE
        }
        mapControls.searchProgress.visibility = View.GONE
        mapControls.mapContainer.apply {
            setOnClickListener(null)
            visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 1000 is handled; a RESULT_OK restarts detection from scratch
            // through checkLocationAndStart.
            1000 -> {
                if (resultCode == Activity.RESULT_OK)
                    checkLocationAndStart()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops pending detection retries; onResume and onStart begin new work.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // 201 is the code this class passes to requestLocationPermission; the LocationManager
            // is only obtained once the permission is granted.
            201 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationManager = ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    startLocationUpdates()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkOrderStatus()
        // When no location provider could be started, the settings prompt appears at most once per
        // 6 h (21,600,000 ms); for example, after a prompt at time T, a resume at T+5 h shows
        // nothing.
        if (!startLocationUpdates()) {
            val time = System.currentTimeMillis()
            if (time - session.settings.lastShowGeoWarningTime > 6*3600*1000) {
                session.settings.lastShowGeoWarningTime = time
                locationSettings.requestLocationSettings()
            }
        }

        actionBarHolder?.showBackButton(false)
        startOrderCheck()
        // The order is switched before orderData is read below, so the stored pickup comes from
        // this order.
        session.orderManager.switchToOrder(orderRefId)

        val orderAddressFrom = orderData.getAddressFrom()
        // When the stored pickup is the object already shown, showAddress returns at once.
        if (orderAddressFrom !is NullAddress) {
            showAddress(orderAddressFrom)
        }
        val clientInfo = session.settings.userInfo
        // Shown once: the flag is cleared right after the dialog opens.
        if (!TextUtils.isEmpty(clientInfo.userProfile.email) && session.settings.isNeedShowDialogConfirmEmail) {
            showConfirmEmailDialog()
            session.settings.isNeedShowDialogConfirmEmail = false
        }
        // The result arrives in onTaskFinished and goes to onDistrictChanged.
        runTask(CheckDistrictTask())
        refreshMap()
        updateMapPadding()
    }

    override fun onStart() {
        super.onStart()

        // A stored pickup counts as resolved and the camera flies to it at zoom 16 over 1500 ms;
        // the code assumes that address has a geo point.
        if (orderData.getAddressFrom() != Address.NULL_ADDRESS) {
            addressResolved = true
            val fromAddress = orderData.getAddressFrom()
            mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(fromAddress.geoPoint!!.let { LatLng(it.lat, it.lon) }, 16.0), 1500)
        }
        // Without a stored pickup, the widget shows the searching state and detection starts; it
        // retries until something is resolved.
        if (!addressResolved) {
            showAddress(null)
            startLocationDetect()
        }
    }

    override fun onStop() {
        super.onStop()
        mainHandler.removeCallbacksAndMessages(null)
        // Location updates only run between onStart/onResume and onStop.
        stopLocationUpdates()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared so that updateAddressToVisibility reads it again from the current order.
        requireAddressTo = null
        addressInfoWidget = mapControls.addressInfoWidget
        addressInfoWidget.visibility = View.VISIBLE
        currentFromMapIcon = mapControls.currentImage
        currentFromMapIcon.visibility = View.VISIBLE
        mapControls.mapContainer.apply {
            visibility = View.VISIBLE
            setDebouncedOnClickListener {
                editAddressFrom()
            }
        }
        mapControls.currentFromMap.visibility = View.VISIBLE
        actionBarHolder?.setLogoVisibility(View.VISIBLE)
        actionBarHolder?.setMenuIconVisibility(View.VISIBLE)
        rvAddressToTips.adapter = lastAddressAdapter
        runTask(LastAddressesTask())

        mapView.apply {
            // Any touch marks the address as user-chosen, so detection results are ignored from
            // then on. ACTION_UP arms a lookup through onMapIdle; ACTION_MOVE cancels any
            // scheduled lookup and shows the searching state. Returning false leaves gesture
            // handling to the map.
            setOnTouchListener { _, event ->
                addressResolved = true
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        cameraPending = true
                        onMapIdle()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        removeDebounceCallbacks()
                        showAddress(null)
                    }
                }
                false
            }
            this.addOnCameraDidChangeListener(mapIdleListener)
            this.addOnCameraIsChangingListener(mapMoveListener)
            markersHelper = MapWithMarkersHelper(this)
            // After a style loads for the first time, moveCamera jumps straight to the selected
            // address; when a style is already present, it animates.
            getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    try {
                        this@frmFromMap.mapboxMap = mapboxMap
                        if (mapboxMap.style == null)
                            mapboxMap.setStyle(resources.getString(R.string.mapbox_lime_styleUrl), object : Style.OnStyleLoaded {
                                override fun onStyleLoaded(style: Style) {
                                    this@frmFromMap.moveCamera(mapboxMap, true)
                                }
                            })
                        else
                            this@frmFromMap.moveCamera(mapboxMap, false)
                    } catch (e: IllegalStateException) {
                    }
                }
            })
        }

        // Without the permission locationManager stays null, so startLocationUpdates returns false
        // until onRequestPermissionsResult sets it.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager = ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        } else {
            requestLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201)
        }

        // Starting from NULL_ADDRESS with the not-found label means a later
        // showAddress(NULL_ADDRESS) is a no-op until something else is shown.
        shownAddress = Address.NULL_ADDRESS
        showAddressInfo(notFoundItem)

        buttonWithImageOval.findViewById<CardView>(R.id.content)!!.setDebouncedOnClickListener {
            resetToAddress()
        }
        addressInfoWidget.findViewById<CardView>(R.id.llAddress)!!.setDebouncedOnClickListener {
            editAddressFrom()
        }

        fbCurrentLocation.setDebouncedOnClickListener {
            checkLocationAndStart()
        }
        btnWithOutTo.setDebouncedOnClickListener {
            confirmAddress(true, false)
        }
        btnImHere.setDebouncedOnClickListener {
            confirmAddress(false, true)
        }

        // A pending sticky update is handled once through the EventUpdateDisplay overload
        // (EventUpdateDisplayFromMap extends it) and then removed so it is not replayed.
        EventBus.getDefault().getStickyEvent(EventUpdateDisplayFromMap::class.java)?.let {
            onEventMainThread(it)
            EventBus.getDefault().removeStickyEvent(it)
        }
        // Reopens the search screen that was open when the view was last destroyed.
        suggestShowed?.let { navigateToSearch(it.number) }
        updateAddressToVisibility()
        updateCommentState()
    }

    /**
     * Called by the comment fragment. If the provider's selected address still needs a comment,
     * nothing happens; otherwise it becomes the pickup and the back stack pops to "top".
     */
    override fun onAddressCommentFinished() {
        val addrSet = if (addressProvider.isCommentRequired(addressProvider.selectedAddress, needsCommentToAddress())) {
            false
        } else {
            handleAddressResult(addressProvider.selectedAddress, orderData.getNthIdent(1))
            true
        }
        if (addrSet) {
            navigateTo("top")
        }
    }

    private fun needsCommentToAddress(): Boolean {
        return session.settings.currentConfig.isNeedRequestCommentToAddress
    }

    /**
     * Results are dispatched by task type and dropped when the fragment is detached. Detect,
     * nearest and search results are used only when their request code matches the latest id for
     * that type.
     */
    override fun onTaskFinished(requestCode: Int, msg: Runnable) {
        if (!isAdded) return
        when (msg) {
            is LastAddressesTask -> if (msg.lastAddresses.size > 0) {
                // Recent addresses fill the tips list; an empty result leaves the list as it was.
                lastAddressAdapter.setItems(msg.lastAddresses.map { it.address })
                rvAddressToTips.visibility = View.VISIBLE
            }
        }
        when (msg) {
            is DetectLocationTask -> if (requestCode == pendingDetectId) onDetectResult(msg)
        }
        when (msg) {
            is NearestAddressTask -> if (requestCode == pendingNearestId) onNearestResult(msg)
        }
        when (msg) {
            is SearchAddressTask -> if (requestCode == pendingSearchId) {
                // A found address is shown and the camera eases to it; cameraPending is cleared so
                // the resulting idle event does not start another lookup. Nothing found shows the
                // "district not supported" sentinel.
                if (msg.resultAddress != Address.NULL_ADDRESS) {
                    showAddress(msg.resultAddress)
                    msg.resultAddress.geoPoint?.let { point ->
                        mapboxMap?.let {
                            cameraPending = false
                            it.easeCamera(CameraUpdateFactory.newLatLng(LatLng(point.lat, point.lon)))
                        }
                    }
                } else {
                    showAddress(notSupportedAddress)
                }
            }
        }
        when (msg) {
            is CheckDistrictTask -> onDistrictChanged(msg.districtInfo)
        }
        when (msg) {
            is AgreeLicenseTask -> msg.response?.let {
                if (it.isSuccess) {
                    // On success only the agreed flag changes; the stored agreement version is
                    // kept.
                    session.settings.clientAgreedLicense = ClientAgreeLicense(true, session.settings.clientAgreedLicense.agreementVer)
                }
            }
        }
        super.onTaskFinished(requestCode, msg)
    }

    override fun getBottomPanelHeight(): Int {
        // The height is the rounded button's size when btnImHere is shown, otherwise
        // llBottomWithTips's measured height at the screen's width. 40 is added after session.pxToDp.
        val height = if (btnImHere.visibility == View.VISIBLE) {
            resources.getDimension(R.dimen.button_rounded_style_height)
        } else {
            llBottomWithTips.measure(View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            llBottomWithTips.measuredHeight.toFloat()
        }
        return session.pxToDp(height) + 40
    }

    /**
     * When no nearest address is found, a text search at the same centre follows, and its result
     * comes back through pendingSearchId.
     */
    private fun onNearestResult(msg: NearestAddressTask) {
        if (msg.resultAddress != Address.NULL_ADDRESS) {
            showAddress(msg.resultAddress)
            msg.resultAddress.geoPoint?.let { point ->
                mapboxMap?.let {
                    cameraPending = false
                    it.easeCamera(CameraUpdateFactory.newLatLng(LatLng(point.lat, point.lon)))
                }
            }
        } else pendingSearchId = runTask(SearchAddressTask(msg.center))
    }

    /**
     * Each attempt cancels a scheduled lookup, refreshes the providers and replaces
     * pendingDetectId, so only the newest detection counts.
     */
    private fun startLocationDetect() {
        removeDebounceCallbacks()
        startLocationUpdates()
        pendingDetectId = runTask(DetectLocationTask())
    }

    private fun onDetectResult(msg: DetectLocationTask) {
        removeDebounceCallbacks()
        // A result that arrives after the user touched the map, or after an address was shown, is
        // ignored.
        if (addressResolved) return
        when (msg.result) {
            DetectLocationTask.Result.FOUND_LOCATION -> {
                val location = session.lastLocation
                if (mapboxMap != null && location != null) {
                    // Only coordinates are known: the widget shows "not found", the camera flies
                    // there and addressResolved stays false, so the retry below runs again.
                    showAddress(Address.NULL_ADDRESS)
                    cameraPending = false
                    // Zoom starts from 16 and is adjusted by computeZoomLevel from the fix accuracy and
                    // latitude.
                    val zoom = MapWithMarkersHelper.computeZoomLevel(mapView, 16f, location.accuracy.toDouble(), location.latitude)
                    mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), zoom.toDouble()), 1500)
                }
            }
            DetectLocationTask.Result.FAIL_NO_COORD -> showAddress(Address.NULL_ADDRESS)
            // An exact or nearest address ends detection and flies the camera to it at zoom 16.
            DetectLocationTask.Result.FOUND_ADDRESS_EXACT, DetectLocationTask.Result.FOUND_ADDRESS_NEAREST -> {
                addressResolved = true
                showAddress(msg.resultAddress)
                val point = msg.resultAddress.geoPoint
                if (mapboxMap != null && point != null) {
                    cameraPending = false
                    mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0), 1500)
                }
            }
            DetectLocationTask.Result.FAIL_NO_PROVIDER -> {// force loading from history
                addressResolved = true
                // The history list is read on a background thread; the first entry, or
                // NULL_ADDRESS when the list is empty, is shown on the UI thread.
                Thread {
                    val addressFrom = if (AddressHistoryProvider.getInstance().getLastAddressList().size > 0) {
                        AddressHistoryProvider.getInstance().getLastAddressList().first().address
                    } else
                        Address.NULL_ADDRESS
                    activity?.runOnUiThread {
                        showAddress(addressFrom)
                    }
                }.start()
            }
        }
        // Detection is retried every 3000 ms until an address is resolved or the fragment is no
        // longer alive. onPause and onStop clear these retries.
        if (!addressResolved) {
            mainHandler.postDelayed({
                if (!addressResolved && isFragmentAlive()) startLocationDetect()
            }, 3000)
        }
    }

    /**
     * Caps zoom at 17 and applies the bottom inset so the selected point is not hidden behind the
     * bottom panel.
     */
    private fun moveCamera(mapboxMap: MapboxMap, toStart: Boolean) {
        moveToSelectedAddress(toStart)
        mapboxMap.setMaxZoomPreference(17.0)
        MapCameraUtils.setupPadding(mapboxMap.uiSettings, false, bottomInset)
        updateMapPadding()
    }

    private fun editAddressFrom() {
        // Editing starts from the current pickup, and the search opens for address number 1.
        addressProvider.startEditing(orderData.getAddressFrom())
        navigateToSearch(1)
    }

    private fun resetToAddress() {
        // Clears the destination in the order and in the provider before the search opens for
        // address number 2.
        orderData.setAddressByIdent(Address.NULL_ADDRESS, orderData.getNthIdent(2))
        addressProvider.clear()
        navigateToSearch(2)
    }

    private fun checkLocationAndStart() {
        // The permission request does not wait for an answer; the provider check below runs either
        // way.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            requestLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201)
        if (!DetectLocationTask.isProviderAvailable())
            locationSettings.requestLocationSettings()
        else {
            // Restarting detection resets addressResolved, otherwise onDetectResult would ignore
            // the new result.
            addressResolved = false
            showAddress(null)
            startLocationDetect()
        }
    }


    fun onEventMainThread(event: EventUpdateDisplay) {
        if (event.needUpdate) {
            currentIdent?.let { ident ->
                handleAddressResult(if (ident == identFrom) {
                    updateBottomPanel(false)
                    orderData.getAddressFrom()
                } else
                    orderData.getAddressList()[1], ident)
            }
        }
    }

    private fun saveAddressHistory() {
        // Every address that is neither null nor NULL_ADDRESS is added to history with an empty
        // label.
        orderData.getAddressList().forEach {
            if (it != null && it != Address.NULL_ADDRESS)
                AddressHistoryProvider.getInstance().add(HistoryAddressRec(it, "", false))
        }
    }

    private fun showConfirmEmailDialog() {
        val title = getString(R.string.frmuserinfo_dialog_email_need_confirm_title)
        val email = session.settings.userInfo.userProfile.email
        // The email is wrapped in an anchor with an empty href and rendered through HtmlCompat.
        val message = String.format(getString(R.string.frmuserinfo_dialog_email_need_confirm), " <a href=\"\">$email</a>")
        AlertUtils.createInfoDialog(title, androidx.core.text.HtmlCompat.fromHtml(message, 0)).show(childFragmentManager, null)
    }

    private fun showDistrictChangeDialog(districtInfo: DistrictInfo) {
        val title = getString(R.string.frmfrommap_dialogchange_district_title)
        val message = String.format(resources.getString(R.string.frmfrommap_dialogchange_district_message), districtInfo.name)
        // Accepting saves the new district in the config and restarts detection.
        val btnOk = DialogBtnData(getString(R.string.frmfrommap_dialogchange_district_btn_ok)) {
            val currentConfig = session.settings.currentConfig
            currentConfig.districtInfo = districtInfo
            session.settings.setAndSaveCurrentConfig(currentConfig)
            checkLocationAndStart()
            println("showOfferChangeDistrict changed")
        }
        val btnCancel = DialogBtnData(getString(R.string.dialog_button_cancel), null)
        AlertUtils.createConfirmDialog(title, message, btnOk, btnCancel).show(childFragmentManager, null)
    }

    private fun onDistrictChanged(districtInfo: DistrictInfo?) {
        val currentDistrict = session.settings.currentConfig.districtInfo
        // Offered only once per session for a given district: with current district 3 and detected
        // district 5, the dialog shows and offeredDistrictIdx becomes 5; a later result of 5 shows
        // nothing.
        if (districtInfo != null && currentDistrict.idx != districtInfo.idx && session.offeredDistrictIdx != districtInfo.idx) {
            session.offeredDistrictIdx = districtInfo.idx
            showDistrictChangeDialog(districtInfo)
        }
    }

    /**
     * An order the manager holds is one placed on the server: it is deactivated (marked processed)
     * and the back button is hidden.
     */
    private fun checkOrderStatus() {
        // Only runs while resumed; EventBus events that arrive at other times are ignored.
        if (!isResumed)
            return
        val orderRef = session.orderManager.getOrderItem(orderRefId)
        if (orderRef != null) {
            orderRef.deactivate()
            actionBarHolder?.let {
                it.showBackButton(false)
            }
        }
    }

    /**
     * Lookups are debounced by 300 ms, and each new idle or camera move cancels the pending one.
     * updateCommentState still runs after the delay; updateBottomPanel returns early when isAdded is
     * false.
     */
    private fun onMapIdle() {
        removeDebounceCallbacks()
        if (cameraPending) {
            showAddress(null)
            debounceHandler.postDelayed({
                if (isFragmentAlive())
                    requestNearestAddress()
                updateCommentState()
            }, 300)
        }
    }

    /**
     * Runs only once per armed camera move, since it clears cameraPending before querying.
     */
    private fun requestNearestAddress() {
        if (!cameraPending) return
        if (mapboxMap == null) return
        cameraPending = false
        val center = mapboxMap!!.cameraPosition.target ?: run {
            showAddress(Address.NULL_ADDRESS)
            return
        }
        val metersPerPixel = mapboxMap!!.projection.getMetersPerPixelAtLatitude(center.latitude)
        // Width in pixels times meters per pixel gives the visible width in meters, and dividing
        // by 4000 gives a quarter of it in thousands of meters, with a floor of
        // CLOSEST_RANGE_SEARCH_KM. Example: 1080 px at 2 m/px is 2160 m, which gives 0.54 unless
        // the floor is larger.
        val minRange = Math.max(mapView.width * metersPerPixel / 4000, Settings.CLOSEST_RANGE_SEARCH_KM)
        pendingNearestId = runTask(NearestAddressTask(center, minRange))
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(): Boolean {
        // Returns false when there is no LocationManager (no permission) or when neither provider
        // is enabled; true when at least one provider was started.
        val locManager = locationManager ?: return false
        var res = false
        var location: Location? = null

        if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0F, session.locationListener)
            location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            res = true
        }

        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, session.locationListener)
            // The GPS last-known fix replaces the network one when present; session.lastLocation
            // is overwritten even when both are null.
            val gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (gpsLocation != null)
                location = gpsLocation
            res = true
        }

        session.lastLocation = location
        return res
    }

    private fun stopLocationUpdates() {
        val locManager = locationManager ?: return
        locManager.removeUpdates(session.locationListener)
    }

    private fun updateAddressToVisibility() {
        // The order's estimate is cached once it provides a value; until then the first cached
        // estimate is used without being stored, and false is used when the cache is empty.
        if (requireAddressTo == null) {
            requireAddressTo = orderData.getEstimCostInfo()?.isRequiredAddressTo
        }
        val required = requireAddressTo ?: run {
            val cacheEstimCostInfoList = session.settings.cacheEstimCostInfoList
            if (cacheEstimCostInfoList.size > 0)
                cacheEstimCostInfoList.first().isRequiredAddressTo
            else
                false
        }
        // The "without destination" button is hidden when a destination is required.
        if (required) {
            btnWithOutTo.visibility = View.GONE
        } else {
            btnWithOutTo.visibility = View.VISIBLE
        }
    }

    /**
     * Compared by reference so an unchanged list is not redrawn. markersHelper!! throws if called
     * after onDestroyView has released it.
     */
    private fun updateNearestAutos() {
        val respCheckOrder = orderData.getRespCheckOrder() ?: return
        val nearest = respCheckOrder.nearestAutos
        if (nearest != null && nearestAutos !== nearest)
            if (respCheckOrder.nearestAutos != null)
                markersHelper!!.setAutoInfos(respCheckOrder.nearestAutos)
        nearestAutos = nearest
    }

    private fun updateCommentState() {
        updateBottomPanel(session.settings.currentConfig.isNeedRequestCommentToAddress)
    }

    private fun updateBottomPanel(showBtnImHere: Boolean) {
        if (!isAdded)
            return
        if (showBtnImHere) {
            btnImHere.visibility = View.VISIBLE
            llBottomWithTips.visibility = View.GONE
        } else {
            btnImHere.visibility = View.GONE
            llBottomWithTips.visibility = View.VISIBLE
        }
        updateMapPadding()
    }

    private fun updateMapPadding() {
        // Does nothing until the map is ready; moveCamera applies the padding once it is.
        val mapboxMap = mapboxMap ?: return
        MapCameraUtils.updatePadding(mapboxMap.uiSettings, false, bottomInset)
    }

    private fun removeDebounceCallbacks() {
        debounceHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Opens the address search for the address with the specified number.
     */
    private fun navigateToSearch(number: Int, keepStack: Boolean = false) {
        // The state is recorded in the companion so onViewCreated can reopen this search after the
        // view is recreated.
        suggestShowed = StateSuggestShowed(number)
        currentIdent = orderData.getNthIdent(number)
        val fragment = addressProvider.createSearchFragment("top", SearchModeOne(currentIdent!!),
                true, keepStack)
        // Only a comment fragment receives this fragment as parent for onAddressCommentFinished.
        if (fragment is frmAddressComment) {
            fragment.setParent(this)
        }
        showFragment(fragment)
    }

    /**
     * Runs a periodic check of the composition of the order when it is displayed on the screen.
     */
    private fun startOrderCheck() {
        if (isResumed) {
            val clientState = ClientApplication.getInstance().getOrderContext().getState()
            if (clientState is OrderManager) {
                // Pending checks are cleared first so repeated calls keep a single loop; each pass
                // reschedules itself every 6000 ms while the fragment is resumed and the order
                // context is an OrderManager.
                orderCheckHandler.removeCallbacksAndMessages(null)
                orderData.checkOrderParamsAsync()
                orderCheckHandler.postDelayed({ if (isResumed) startOrderCheck() }, 6000)
            }
        }
    }

    private fun confirmAddress(fast: Boolean, fromPickup: Boolean) {
        if (selectedAddress == Address.NULL_ADDRESS) {
            SnackbarUtils.show(view, getString(R.string.frmfrommap_addressnotchoosed))
        } else {
            // Keeps only the first address: each index i > 0 clears ident i+1; for example, a list
            // of 3 clears idents 2 and 3 before shrinkAddressMap.
            for (index in orderData.getAddressList().indices) {
                if (index > 0) {
                    orderData.setAddressByIdent(Address.NULL_ADDRESS, orderData.getNthIdent(index + 1))
                }
            }
            orderData.shrinkAddressMap()
            submitAddress(selectedAddress, fast, fromPickup)
        }
    }

    private fun submitAddress(addr: Address, fast: Boolean, fromPickup: Boolean) {
        addressResolved = true
        // The finished flag is stored in the order; handleAddressResult reads it to decide between
        // opening the main screen and staying here.
        setSelectFromMapFinished(fast)
        val showNext = addressProvider.isCommentRequired(addr, needsCommentToAddress())
        currentIdent = identFrom
        // When a comment is required the pickup search opens (with keepStack = fromPickup);
        // otherwise the bottom panel returns to the tips, and only the non-pickup path continues
        // into handleAddressResult.
        if (showNext)
            navigateToSearch(1, fromPickup)
        else {
            updateBottomPanel(false)
            if (!fromPickup)
                handleAddressResult(addr, currentIdent!!)
        }
    }

    private fun moveToSelectedAddress(toStart: Boolean) {
        // With a geo point the camera goes to zoom 16, jumping at start and animating over 1500 ms
        // otherwise; without one the map fits the district.
        selectedAddress.geoPoint?.let { point ->
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    cameraPending = false
                    if (toStart)
                        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0))
                    else
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0), 1500)
                }
            }
            )
        } ?: run {
            cameraPending = false
            markersHelper!!.fitDistrict()
        }
    }

    private fun handleAddressResult(addr: Address?, ident: String) {
        // Null input and NullAddress are ignored entirely, including the provider clear below.
        if (addr != null && addr !is NullAddress) {
            if (ident == identFrom) {
                showAddress(addr)
                if (orderData.isSelectFromAddressOnMapFinished()) {
                    // When map selection is finished, the main screen opens unless the pickup is
                    // non-null, not a place with getHasDetail() == false (a null detail flag
                    // counts as having detail), and a comment is required; in that case the camera
                    // only moves to it.
                    if (orderData.getAddressFrom().isNull().not() &&
                            ((orderData.getAddressFrom() as? LimePlaceAddress)?.placeInfo?.getHasDetail() != false))
                        if (needsCommentToAddress())
                            moveToSelectedAddress(false)
                        else {
                            orderData.setSelectFromAddressOnMapFinished(false)
                            (activity as frmRedirect).openMainWithMap(orderRefId)

                            saveAddressHistory()
                        }
                    else {
                        orderData.setSelectFromAddressOnMapFinished(false)
                        (activity as frmRedirect).openMainWithMap(orderRefId)

                        saveAddressHistory()
                    }
                } else
                    moveToSelectedAddress(false)
            } else
                setAddressAndRedirect(addr)
            addressProvider.clear()
        }
    }

    /**
     * Sets the final selected destination address for the order.
     *
     * @param address Selected Address.
     */
    private fun setAddressAndRedirect(address: Address) {
        // Requires a pickup to be selected first. Addresses at index 2 and above are cleared, so a
        // list of 4 loses idents 3 and 4, and the given address becomes ident 2.
        if (selectedAddress == Address.NULL_ADDRESS) {
            SnackbarUtils.show(view, getString(R.string.frmfrommap_addressnotchoosed))
        } else {
            for (addr in orderData.getAddressList()) {
                val index = orderData.getAddressList().indexOf(addr)
                if (index > 1)
                    orderData.setAddressByIdent(Address.NULL_ADDRESS, orderData.getNthIdent(index + 1))
            }
            orderData.shrinkAddressMap()
            orderData.setAddressByIdent(address, identTo)
            (activity as frmRedirect).openMainWithMap(orderRefId)

            saveAddressHistory()
        }
    }

    /**
     * Shows the specified label on the address "button".
     */
    private fun showAddressInfo(info: IAddressListItem) {
        addressInfoWidget.setAddress(info.title ?: "", info.subtitle ?: "")
    }

    private fun setSelectFromMapFinished(value: Boolean) {
        orderData.setSelectFromAddressOnMapFinished(value)
    }

    private fun hasPermission(permission: String): Boolean {
        return RuntimePermissionUtils.getInstance().hasPermission(context, permission)
    }

    private fun requestLocationPermission(permission: String, requestCode: Int) {
        RuntimePermissionUtils.getInstance().requestPermission(this, permission, requestCode)
    }

    private fun showAddress(addr: Address?) {
        // Compared with ==, so showing the same address again does not restart animations or write
        // to the order.
        if (addr == shownAddress)
            return // already set
        shownAddress = addr
        // Ending the previous fade first runs its listener (currentFromMap GONE after a fade-out), so the
        // new animation starts from a settled state.
        addressAnimator?.end()
        val addrToDisplay = addr
        var secondLine: String? = null
        if (addr is LimeAddress) {
            secondLine = addr.addressInfo.getSecondLineOrgs()
        }
        // null means "searching": pickup cleared in the order, searching label, progress shown,
        // marker faded out.
        if (addrToDisplay == null) {
            selectedAddress = Address.NULL_ADDRESS
            orderData.setAddressFrom(Address.NULL_ADDRESS)
            showAddressInfo(searchingItem)
            mapControls.searchProgress.visibility = View.VISIBLE
            addressAnimator = animSearchAdrStart.also { it.start() }
        } else {
            mapControls.searchProgress.visibility = View.GONE
            addressAnimator = animSearchAdrEnd.also { it.start() }

            // Both "not found" states also clear the pickup, so the confirm buttons show the
            // snackbar.
            if (addrToDisplay === notSupportedAddress) {
                selectedAddress = Address.NULL_ADDRESS
                orderData.setAddressFrom(Address.NULL_ADDRESS)
                showAddressInfo(notSupportedItem)
            } else if (addrToDisplay === Address.NULL_ADDRESS) {
                selectedAddress = Address.NULL_ADDRESS
                orderData.setAddressFrom(Address.NULL_ADDRESS)
                showAddressInfo(notFoundItem)
            } else {
                // A real address marks detection as done, hides the recent-address tips and
                // triggers an immediate order check.
                addressResolved = true
                selectedAddress = addrToDisplay
                orderData.setAddressFrom(addrToDisplay)
                lastAddressAdapter.clearItems()
                startOrderCheck()
                // A map address without a title shows its subtitle as the main line.
                if (addrToDisplay is MapAddress && TextUtils.isEmpty(selectedAddress.getDisplayAddress().title)) {
                    showAddressInfo(DisplayAddress(selectedAddress.getDisplayAddress().getIcon(), "", selectedAddress.getDisplayAddress().subtitle, "", selectedAddress.getDisplayAddress().note))
                } else {
                    showAddressInfo(selectedAddress.getDisplayAddress())
                    // When the organisations line is non-empty and differs from the plain second
                    // line, it replaces the subtitle.
                    if (TextUtils.isEmpty(secondLine) || secondLine == (addrToDisplay as LimeAddress).addressInfo.getSecondLine()) {
                        addressInfoWidget
                                .setAddress(selectedAddress.getDisplayAddress().title
                                        ?: "", selectedAddress.getDisplayAddress().subtitle ?: "")
                    } else
                        addressInfoWidget
                                .setAddress(selectedAddress.getDisplayAddress().title ?: "", secondLine!!)
                }
            }
        }
    }

    /**
     * Returns an item with fixed values; details defaults to an empty string.
     */
    private fun createAddressListItem(res: Int, title: String, subtitle: String, details: String = ""): IAddressListItem {
        return object : IAddressListItem {
            override fun getTitle(): String? = title
            override fun getDetails(): String? = details
            override fun getSubtitle(): String? = subtitle
            override fun getIcon(): Int? = res
        }
    }

    /**
     * Sticky variant that onViewCreated consumes once.
     */
    class EventUpdateDisplayFromMap(update: Boolean = false) : EventUpdateDisplay(update)

    companion object {

        private const val ORDER_REF_ID = "param_order_ref_id"

        @JvmStatic
        fun newInstance(orderRefId: String): frmFromMap {
            return frmFromMap().apply {
                setArguments(Bundle().apply {
                    putString(ORDER_REF_ID, orderRefId)
                })
            }
        }

        /**
         * Companion fields are shared by all instances and outlive any single view;
         * setSuggestShowed and setKeepSuggestState let other screens control whether the search is
         * reopened.
         */
        private var suggestShowed: StateSuggestShowed? = null
        fun setSuggestShowed(showed: StateSuggestShowed?) {
            suggestShowed = showed
        }
        private var keepSuggestState: Boolean = false
        fun setKeepSuggestState(value: Boolean) {
            keepSuggestState = value
        }
    }
}
