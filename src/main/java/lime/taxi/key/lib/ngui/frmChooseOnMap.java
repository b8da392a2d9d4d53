/*
 * Lets the user pick an address by panning a Mapbox map under a fixed center marker, and shows the
 * address found at the map center in two text lines with an icon. A touch on the map or a camera
 * change sets userMovedMap. After a 300 ms pause, a NearestAddressTask runs at the center, with
 * SearchAddressTask as a fallback. onTaskFinished routes each result by its request id into
 * showAddress, which updates selectedAddress. Separately, a location loop reruns
 * DetectLocationTask every 3 s until detectingLoopStopped is set by a touch, a found address or a
 * confirmation. OK confirms selectedAddress, goes through a comment form if one is required, then
 * stores the address in history or favorites and pops back to addressKey.
 */
package lime.taxi.key.lib.ngui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import de.greenrobot.event.EventBus;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.DisplayAddress;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.IAddressListItem;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.ngui.suggest.SearchModeOne;
import lime.taxi.key.lib.ngui.suggest.comment.IFrmAddressCommentParrent;
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment;
import lime.taxi.key.lib.ngui.utils.LocationSettings;
import lime.taxi.key.lib.ngui.utils.MapWithMarkersHelper;
import lime.taxi.key.lib.ngui.utils.RuntimePermissionUtils;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.tasks.DetectLocationTask;
import lime.taxi.key.lib.service.tasks.NearestAddressTask;
import lime.taxi.key.lib.service.tasks.SearchAddressTask;
import lime.taxi.key.lib.utils.MapCameraUtils;
import lime.taxi.taxiclient.webAPIv2.Point;

/**
 * Форма позволяет выбрать место на карте.
 */
public class frmChooseOnMap extends AbstractBaseMapFragment implements IFrmAddressCommentParrent {
    @BindView(R.id.tvFirstLine)
    TextView tvFirstLine;
    @BindView(R.id.tvSecondLine)
    TextView tvSecondLine;
    @BindView(R.id.ivIcon)
    ImageView ivIcon;
    /**
     * Created in onViewCreated and nulled in onDestroyView, so it exists only while the map view
     * does.
     */
    private MapWithMarkersHelper mapHelper;
    /**
     * Assigned only once the map style has loaded and nulled in onDestroyView; every camera call
     * checks it for null first.
     */
    private MapboxMap mapboxMap;
    private Unbinder unbinder;
    private LocationManager locationManager;
    /**
     * selectionRequired, addressKey and addressIdent come from the "param" argument read in
     * onCreateView.
     */
    private boolean selectionRequired;
    private String addressKey;
    private String addressIdent;
    /**
     * NULL_ADDRESS means nothing is chosen; confirmSelectedAddress refuses to proceed in that
     * state.
     */
    private Address selectedAddress = Address.NULL_ADDRESS;
    /**
     * Gate for the address lookup: set only when a finger lifts from the map, and cleared before
     * each programmatic camera move so that the resulting camera-change event does not trigger a
     * new lookup.
     */
    private boolean userMovedMap = false;

    /**
     * Ids returned by runTask for the latest request of each kind; onTaskFinished drops any result
     * whose code differs, so replies from superseded requests are ignored.
     */
    private int locationRequestId = -999;
    private int reverseGeocodeId = -999;
    private int addressRequestId = -999;

    /**
     * Carries the 3-second location retry; onPause and onStop clear it, and it is separate from
     * delayHandler so that cancelling a lookup does not cancel the retry.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Переменная показывает, что нужно остановить циклическое определение координат и адреса.
     */
    private boolean detectingLoopStopped = false;
    private LocationSettings locationSettings;

    /**
     * Initialised when the fragment object is constructed, so the session settings must already be
     * available at that point.
     */
    AddressProvider addressProvider = getSession().getSettings().getAddressProvider();

    /**
     * Kept as fields so that onDestroyView can remove the same listener instances it added in
     * onViewCreated.
     */
    private MapView.OnCameraDidChangeListener cameraDidChangeListener =  (animated)-> onCameraDidChange(animated);

    private MapView.OnCameraIsChangingListener cameraIsChangingListener = ()-> onCameraIsChanging();
    /**
     * Shown while a lookup is pending, that is, whenever showAddress receives null.
     */
    IAddressListItem loadingItem = new IAddressListItem() {

        @Override
        public String getTitle() {
            return getString(R.string.frmfrommap_addresssearching);
        }

        @Override
        public String getSubtitle() {
            return " ";
        }

        @Override
        public Integer getIcon() {
            return R.drawable.ic_search_24dp;
        }

        @Override
        public String getDetails() {
            return "";
        }
    };

    /**
     * Shown for NULL_ADDRESS and as the initial state set at the end of onViewCreated.
     */
    IAddressListItem notFoundItem = new IAddressListItem() {

        @Override
        public String getTitle() {
            return getString(R.string.frmfrommap_addressnotfound);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.frmfrommap_addresstrysearchnear);
        }

        @Override
        public Integer getIcon() {
            return R.drawable.ic_information_outline;
        }

        @Override
        public String getDetails() {
            return "";
        }
    };

    /**
     * Shown when the fallback SearchAddressTask also finds nothing.
     */
    IAddressListItem outOfDistrictItem = new IAddressListItem() {

        @Override
        public String getTitle() {
            return getString(R.string.frmfrommap_addressnotfound);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.frmfrommap_districtnotsupported);
        }

        @Override
        public Integer getIcon() {
            return R.drawable.ic_information_outline;
        }

        @Override
        public String getDetails() {
            return "";
        }
    };

    /**
     * Debounce queue for the address lookup; cancelPendingCallbacks empties it.
     */
    Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * The animated flag is not used; scheduleAddressLookup decides by userMovedMap alone.
     */
    private void onCameraDidChange(boolean animated) {
        scheduleAddressLookup();
    }

    /**
     * While the camera is still moving, any queued lookup is dropped, so a lookup runs only after
     * 300 ms without motion.
     */
    private void onCameraIsChanging() {
        cancelPendingCallbacks();
    }

    /**
     * Removes the session's shared listener, the one registerLocationUpdates attaches to each
     * provider.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(getSession().getLocationListener());
        }
    }

    private boolean hasLocationPermission(String permission) {
        return RuntimePermissionUtils.getInstance().hasPermission(getContext(), permission);
    }

    /**
     * Sets the stop flag so the location loop cannot replace an address that has been confirmed.
     * When a comment is required, the comment fragment gets this fragment as its parent, so it can
     * call onAddressCommentFinished when done; otherwise that method runs at once.
     */
    private void onAddressConfirmed(Address address) {
        //Если адрес уже подтвержден, не следует доопределять его
        detectingLoopStopped = true;
        if (addressProvider.isCommentRequired(address, selectionRequired)) {
            Fragment goToComment = addressProvider.createSearchFragment(addressKey, new SearchModeOne(addressIdent), false, true);
            if (goToComment instanceof frmAddressComment)
                ((frmAddressComment) goToComment).setParent(this);

            showFragment(goToComment);
        } else {
            onAddressCommentFinished();
        }
    }

    /**
     * There are three outcomes. A null address finishes at once. If a favorite description is
     * already set, the address is stored in history as a favorite, the pending favorite is reset,
     * and the form finishes. Otherwise the address is stored as the pending favorite and the
     * description form opens, so a later call finds the description present.
     */
    private void saveFavoriteAddress(Address address) {
        String newDescription = addressProvider.getFavoriteDescription();
        if (address == null) {
            finishWithResult();
        } else if (newDescription != null) {
            AddressHistoryProvider.getInstance().add(new HistoryAddressRec(address, newDescription, true));
            addressProvider.resetFavorite();
            finishWithResult();
        } else {
            addressProvider.setFavoriteAddress(address);
            showFragment(frmAddressDescription.newInstance("favorite_address"));
        }
    }

    /**
     * Zoom 16 on the selected point, or fit the district when the point is absent. userMovedMap is
     * cleared in both branches so the move does not trigger a lookup.
     */
    private void moveCameraToSelected() {
        Point point = selectedAddress.getGeoPoint();
        if (point != null) {
            userMovedMap = false;
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(), point.getLon()), 16));
        } else {
            userMovedMap = false;
            if (mapHelper != null) {
                mapHelper.fitDistrict();
            }
        }
    }

    /**
     * Pops the activity's back stack to the entry named by addressKey, then notifies subscribers.
     * The sticky post stays available to subscribers that register later.
     */
    private void finishWithResult() {
        frmRedirect.clearCachedState();
        ((frmRedirect) getActivity()).popBackStackTo(addressKey);

        EventBus.getDefault().post(new EventUpdateDisplay(true));
        EventBus.getDefault().postSticky(new frmFromMap.EventUpdateDisplayFromMap(true));
    }


    /**
     * Parameters travel as one Serializable under "param"; onCreateView reads them back and throws
     * if they are missing.
     */
    public static frmChooseOnMap newInstance(String addressKey, String addressIdent, boolean selectionRequired) {
        frmChooseOnMapParam params = new frmChooseOnMapParam(addressKey, addressIdent, selectionRequired);
        Bundle b = new Bundle();
        b.putSerializable("param", params);
        frmChooseOnMap res = new frmChooseOnMap();
        res.setArguments(b);
        return res;
    }

    private void checkLocation() {
        checkLocationAndStart();
    }

    /**
     * Clears any queued lookup and ignores results once the loop is stopped. FOUND_LOCATION and
     * FAIL_NO_COORD leave the flag false, so the check after the switch schedules another attempt
     * 3 s later. The address cases and FAIL_NO_PROVIDER end the loop.
     */
    private void onLocationResult(int requestCode, DetectLocationTask task) {
        cancelPendingCallbacks();
        if (detectingLoopStopped) {
            return;
        }
        switch (task.result) {
            case FOUND_LOCATION:
                Location location = getSession().getLastLocation();
                if (mapboxMap != null && location != null) {
                    showAddress(Address.NULL_ADDRESS);
                    userMovedMap = false;
                    // Zoom is derived from the fix accuracy and latitude with 16 as the base, so a
                    // coarse fix shows a wider area.
                    float zoom = MapWithMarkersHelper.Companion.computeZoomLevel(mapView, 16.0F, location.getAccuracy(), location.getLatitude());
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom), 1000);
                }
                break;

            case FOUND_ADDRESS_EXACT:
            case FOUND_ADDRESS_NEAREST:
                detectingLoopStopped = true;
                showAddress(task.resultAddress);
                Point point = task.resultAddress.getGeoPoint();
                if (mapboxMap != null && point != null) {
                    userMovedMap = false;
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(), point.getLon()), 16), 1000);
                }
                break;

            case FAIL_NO_PROVIDER:
                detectingLoopStopped = true;
                showAddress(Address.NULL_ADDRESS);
                break;

            case FAIL_NO_COORD:
                showAddress(Address.NULL_ADDRESS);
                break;
        }
        if (!detectingLoopStopped) {
            mainHandler.postDelayed(() -> retryLocationIfNeeded(), 3000);
        }
    }

    /**
     * Rechecked here because the flag may change, or the fragment may go away, during the 3 s
     * delay.
     */
    private void retryLocationIfNeeded() {
        if (!detectingLoopStopped && isFragmentAlive()) {
            startLocationUpdates();
        }
    }

    /**
     * With nothing chosen, a snackbar is shown instead of confirming.
     */
    private void confirmSelectedAddress() {
        if (selectedAddress == Address.NULL_ADDRESS) {
            SnackbarUtils.show(getView(), getString(R.string.frmfrommap_addressnotchoosed));
        } else {
            onAddressConfirmed(selectedAddress);
        }
    }

    /**
     * If an address is found, it is shown and the camera eases to its exact point. If not, a text
     * search starts at the same center, and its result is handled in onTaskFinished under
     * addressRequestId.
     */
    private void onReverseGeocodeResult(NearestAddressTask task) {
        if (task.resultAddress != Address.NULL_ADDRESS) {
            showAddress(task.resultAddress);
            Point p = task.resultAddress.getGeoPoint();
            if (mapboxMap != null && p != null) {
                userMovedMap = false;
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(new LatLng(p.getLat(), p.getLon())));
            }
        } else {
            addressRequestId = runTask(new SearchAddressTask(task.center));
        }
    }

    /**
     * Any touch ends the location loop. MOVE drops a queued lookup and shows the loading item; UP
     * marks the move as the user's and queues a lookup. Returning false leaves the gesture to the
     * map itself.
     */
    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        detectingLoopStopped = true;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                userMovedMap = true;
                scheduleAddressLookup();
                break;

            case MotionEvent.ACTION_MOVE:
                cancelPendingCallbacks();
                showAddress(null);
                break;
        }
        return false;
    }

    /**
     * The permission request does not return early; the provider check still runs. With no
     * provider, the settings request is shown; otherwise the loop is re-armed and restarted with
     * the loading item shown.
     */
    private void checkLocationAndStart() {
        if (!hasLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201);
        }
        if (!DetectLocationTask.isProviderAvailable()) {
            locationSettings.requestLocationSettings();
        } else {
            detectingLoopStopped = false;
            showAddress(null);
            startLocationUpdates();
        }
    }

    private void setupMapStyle(MapboxMap map) {
        map.setStyle(getResources().getString(R.string.mapbox_lime_styleUrl), style -> onStyleLoaded(map, style));
    }

    /**
     * mapboxMap is assigned only here, so lookups and camera moves before the style loads return
     * early or are skipped. Zoom is capped at 17.
     */
    private void onStyleLoaded(MapboxMap map, Style style) {
        mapboxMap = map;
        moveCameraToSelected();
        map.setMaxZoomPreference(17.0);
        MapCameraUtils.setup(map.getUiSettings());
    }

    private void requestPermission(String permission, int code) {
        RuntimePermissionUtils.getInstance().requestPermission(this, permission, code);
    }

    /**
     * Stores the address in history and in the composing order's slot named by addressIdent.
     */
    private void saveAddressToHistory(Address address) {
        AddressHistoryProvider.getInstance().add(new HistoryAddressRec(address));
        getSession().getOrderManager().getComposingOrder().setAddressByIdent(address, addressIdent);
    }

    /**
     * Регистрация действий для кнопок
     */
    private void bindClickListeners(View rootView) {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.fbCurrentLocation),
            new ChooseOnMapLocationCheckCall(this)
        );
        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.btnOK),
                new ChooseOnMapOkCall(this)
        );
    }

    /**
     * Unit-returning wrappers around the private handlers, package-visible so the click call
     * objects created in bindClickListeners can be given this fragment.
     */
    Unit checkLocationUnit() {
        checkLocation();
        return null;
    }
    Unit onOkClickedUnit() {
        confirmSelectedAddress();
        return null;
    }
    /**
     * Starts one location attempt: clears any queued lookup, attaches the listeners, and records
     * the task id so that only this attempt's result is handled.
     */
    private void startLocationUpdates() {
        cancelPendingCallbacks();
        registerLocationUpdates();
        locationRequestId = runTask(new DetectLocationTask());
    }

    @android.annotation.SuppressLint("MissingPermission")
    private boolean registerLocationUpdates() {
        boolean networkListenerExists = false;
        boolean gpsListenerExists = false;
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, getSession().getLocationListener());
                getSession().setLastLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                networkListenerExists = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, getSession().getLocationListener());
                getSession().setLastLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                gpsListenerExists = true;
            }
        }
        boolean listenerExists = gpsListenerExists || networkListenerExists;
        return listenerExists;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {  //Ответ на запрос включения геолокации
            if (resultCode == Activity.RESULT_OK) {
                checkLocationAndStart();
            }
        }
    }

    void cancelPendingCallbacks() {
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The restored flag keeps a recreated fragment from restarting a loop that had already
     * stopped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detectingLoopStopped = false;
        if (savedInstanceState != null) {
            detectingLoopStopped = savedInstanceState.getBoolean("isDetectingLoopStopped", false);
        }
        locationSettings = new LocationSettings(getActivity(), this);
    }

    /**
     * userMovedMap is reset so a new view starts without a pending user move.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userMovedMap = false;
        View rootView = inflater.inflate(R.layout.frmchooseonmap, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        bindClickListeners(rootView);
        Bundle params = getArguments();
        if (params != null && params.containsKey("param")) {
            frmChooseOnMapParam param = (frmChooseOnMapParam) params.get("param");
            if (param == null) {
                throw new IllegalStateException("params is null");
            }
            addressKey = param.addressKey;
            addressIdent = param.addressIdent;
            selectionRequired = param.selectionRequired;
        } else {
            throw new IllegalStateException("params not found");
        }
        return rootView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDestroyView() {
        super.onDestroyView();
        mapboxMap = null;
        mapHelper = null;
        unbinder.unbind();
        centerMarker.setVisibility(View.GONE);
        mapView.setOnTouchListener(null);
        mapView.removeOnCameraDidChangeListener(cameraDidChangeListener);
        mapView.removeOnCameraIsChangingListener(cameraIsChangingListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * On a grant, the LocationManager is obtained and the listeners attached. A denial leaves
     * locationManager null, so registerLocationUpdates keeps returning false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
                    registerLocationUpdates();
                }
            }
        }
    }

    /**
     * When no listener can be attached, the settings request is shown at most once per 21600000
     * ms, which is 6 hours. If addressIdent is null or "ident_favorite", addressToSelect stays
     * null, and since null is not a NullAddress, showAddress(null) displays the loading item.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!registerLocationUpdates()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - getSession().getSettings().getLastShowGeoWarningTime() > 21600000L) {
                getSession().getSettings().setLastShowGeoWarningTime(currentTime);
                locationSettings.requestLocationSettings();
            }
        }
        Address addressToSelect = null;
        if (addressIdent != null && !addressIdent.equals("ident_favorite")) {
            addressToSelect = getSession().getOrderManager().getComposingOrder().getAddressByIdent(addressIdent).getAddress();
        }
        if (!(addressToSelect instanceof NullAddress)) {
            showAddress(addressToSelect);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("isDetectingLoopStopped", detectingLoopStopped);
        }
    }

    /**
     * Called on the main thread by EventBus when an EventAddFavoriteAddress is posted.
     */
    public void onEventMainThread(EventAddFavoriteAddress event) {
        saveFavoriteAddress(addressProvider.getSelectedAddress());
    }

    /**
     * If the order already holds an address for this ident, the loop is stopped so that address is
     * kept. Otherwise detection starts with the loading item shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        ComposingOrderData order = getSession().getOrderManager().getComposingOrder();
        if (!(addressIdent == null ||
                addressIdent.equals("ident_favorite") ||
                order.getAddressByIdent(addressIdent).getAddress() == Address.NULL_ADDRESS)) {
            detectingLoopStopped = true;
        }
        if (!detectingLoopStopped) {
            showAddress(null);
            startLocationUpdates();
        }
    }

    /**
     * Stops the pending retry and detaches the location listeners while the fragment is not
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        mainHandler.removeCallbacksAndMessages(null);
        stopLocationUpdates();
    }

    /**
     * Shows the center marker and attaches the touch and camera listeners before the map loads
     * asynchronously. The final showListItem sets notFoundItem as the initial text.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        viewController.setup();

        centerMarker.setVisibility(View.VISIBLE);
        mapView.setOnTouchListener((touchedView,motionEvent)-> onMapTouch(touchedView, motionEvent) );
        mapView.addOnCameraDidChangeListener(cameraDidChangeListener);
        mapView.addOnCameraIsChangingListener(cameraIsChangingListener);
        mapHelper = new MapWithMarkersHelper(mapView);
        centerMarker.setImageBitmap(mapHelper.getIconProvider().getCenterIcon().getBitmap());
        registerLocationUpdates();
        mapView.getMapAsync(map -> setupMapStyle(map));
        if (hasLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        } else {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201);
        }
        showListItem(notFoundItem);
    }

    /**
     * The favorite flow may open the description form; the ordinary flow saves to history and the
     * order, then leaves.
     */
    @Override
    public void onAddressCommentFinished() {
        if ("ident_favorite".equals(addressIdent)) {
            saveFavoriteAddress(addressProvider.getSelectedAddress());
        } else {
            saveAddressToHistory(addressProvider.getSelectedAddress());
            finishWithResult();
        }
    }

    /**
     * Null shows the loading item and NULL_ADDRESS shows notFoundItem; both clear the selection. A
     * MapAddress with an empty title is shown with empty title and details. Any other address is
     * shown in full, except that its second line may be replaced by the organisation line.
     */
    protected void showAddress(Address address) {
        String secondLineOrgs = null;

        if (address instanceof LimeAddress) {
            secondLineOrgs = ((LimeAddress) address).getAddressInfo().getSecondLineOrgs();
        }

        if (address == null) {
            selectedAddress = Address.NULL_ADDRESS;
            showListItem(loadingItem);
        } else {
            if (address == Address.NULL_ADDRESS) {
                selectedAddress = Address.NULL_ADDRESS;
                showListItem(notFoundItem);
            } else {
                selectedAddress = address;
                if (address instanceof MapAddress && TextUtils.isEmpty(address.getDisplayAddress().getTitle())) {
                    showListItem(new DisplayAddress(selectedAddress.getDisplayAddress().getIcon(),
                            "",
                            selectedAddress.getDisplayAddress().getSubtitle(),
                            "",
                            selectedAddress.getDisplayAddress().getNote()));
                } else {
                    showListItem(selectedAddress.getDisplayAddress());
                    // The cast is reached only when secondLineOrgs is non-empty, which happens only for
                    // a LimeAddress. The organisation line replaces the second line when it
                    // differs.
                    if (!TextUtils.isEmpty(secondLineOrgs) && !secondLineOrgs.equals(((LimeAddress) address).getAddressInfo().getSecondLine())) {
                        tvSecondLine.setText(secondLineOrgs);
                    } else
                        tvSecondLine.setText(selectedAddress.getDisplayAddress().getSubtitle());
                }
            }
        }
    }

    /**
     * A null icon maps to resource 0, which clears the background.
     */
    void showListItem(IAddressListItem address) {
        tvFirstLine.setText(address.getTitle());
        tvSecondLine.setText(address.getSubtitle());
        if (address.getIcon() != null) {
            ivIcon.setBackgroundResource(address.getIcon());
        } else {
            ivIcon.setBackgroundResource(0);
        }
    }

    /**
     * Each task type is matched by its own id, and every result is still passed to the superclass
     * afterwards.
     */
    @Override
    protected void onTaskFinished(int requestCode, Runnable runnable) {
        if (runnable instanceof DetectLocationTask &&
                requestCode == locationRequestId ) {
            onLocationResult(requestCode, (DetectLocationTask) runnable);
        }
        if (runnable instanceof NearestAddressTask)
            if (requestCode == reverseGeocodeId) {
                onReverseGeocodeResult((NearestAddressTask) runnable);
            }
        if (runnable instanceof SearchAddressTask)
            if (requestCode == addressRequestId) {
                SearchAddressTask searchAddressTask = (SearchAddressTask) runnable;
                if (searchAddressTask.resultAddress != Address.NULL_ADDRESS) {
                    showAddress(searchAddressTask.resultAddress);
                    Point point = searchAddressTask.resultAddress.getGeoPoint();
                    if (mapboxMap != null && point != null) {
                        userMovedMap = false;
                        mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(
                                new LatLng(point.getLat(), point.getLon())));
                    }
                } else {
                    // When both lookups find nothing, the selection is cleared and the order's
                    // from-address is reset to NULL_ADDRESS.
                    ComposingOrderData order = getSession().getOrderManager().getComposingOrder();
                    selectedAddress = Address.NULL_ADDRESS;
                    order.setAddressFrom(selectedAddress);
                    showListItem(outOfDistrictItem);
                }
            }

        super.onTaskFinished(requestCode, runnable);
    }

    /**
     * The search radius is a quarter of the map width in kilometres, with a floor. For example,
     * 1080 px at 2 m/px gives 1080*2/4000 = 0.54 km. The flag is cleared so a repeat call without
     * a new user move does nothing.
     */
    protected void requestAddressAtCenter() {
        if (!userMovedMap) { return; }
        if (mapboxMap == null) { return; }

        userMovedMap = false;
        LatLng mapCenter = mapboxMap.getCameraPosition().target;
        if (mapCenter != null) {
            double metersPerPixels = mapboxMap.getProjection().getMetersPerPixelAtLatitude(mapCenter.getLatitude());
            double radius = mapView.getWidth() * metersPerPixels / 4000.0;
            double approxRadius = Math.max(radius, Settings.CLOSEST_RANGE_SEARCH_KM);

            reverseGeocodeId = runTask(new NearestAddressTask(mapCenter, approxRadius));
        } else {
            showAddress(Address.NULL_ADDRESS);
        }
    }

    /**
     * Each call cancels the previous one, so only the last call within 300 ms runs. Without a user
     * move nothing is queued; otherwise the loading item is shown during the wait.
     */
    void scheduleAddressLookup() {
        cancelPendingCallbacks();
        if (!userMovedMap) { return; }
        showAddress(null);
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFragmentAlive()) {
                    requestAddressAtCenter();
                }
            }
        }, 300L);
    }
}
