/*
 * A lazily created process singleton that owns the settings, web API, controller and small
 * trackers, and hands them out through getters. init() replaces the instance, while getInstance()
 * creates it from the application if init() has not run yet; both are synchronized on the class.
 * It also keeps the last known location fed by its LocationListener and converts between px and dp
 * using the display density. It runs actions on the main thread and forwards billing calls to the
 * web API with the stored auth record.
 */
package lime.taxi.key.lib.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import lime.taxi.key.lib.comm.WebApi;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.service.orders.OrderManager;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * The process-wide service facade: settings, web API, registration, trackers, location and the
 * server calls for payments and cards. Created by ClientApplication through init().
 */
public class Session {
    private static Session instance;

    private final Context context;
    private final Settings settings;
    private final WebApi api;
    private final Registration registration = new Registration();
    private final EventTracker eventTracker = new EventTracker();
    private final Controller controller;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final CostTracker costTracker = new CostTracker();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile because the listener may write it on a different thread from the one that reads it.
     */
    private volatile Location lastLocation;
    private int offeredDistrictIdx = -1;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLastLocation(location);
        }
    };

    private Session(Context context) {
        this.context = context;
        settings = new Settings(context);
        api = new WebApi(context);
        // Controller reads Session.getInstance() only later, during logout. Building it here
        // therefore does not call back into getInstance() while the instance is still being
        // created.
        controller = new Controller(context);
    }

    public static synchronized void init(Context context) {
        instance = new Session(context);
    }

    public static synchronized Session getInstance() {
        if (instance == null)
            init(ClientApplication.getInstance());
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    public WebApi getApi() {
        return api;
    }

    public OrderManager getOrderManager() {
        return ClientApplication.getInstance().getOrderContext().orderManager;
    }

    public Registration getRegistration() {
        return registration;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public Controller getController() {
        return controller;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public CostTracker getCostTracker() {
        return costTracker;
    }

    /*------------------------------------------------------------------------------------------------
    Location
     */

    /** Keeps lastLocation up to date while registered with a LocationManager. */
    public LocationListener getLocationListener() {
        return locationListener;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    /*------------------------------------------------------------------------------------------------
    Screen units
     */

    public int pxToDp(float px) {
        // Divides by density and truncates: 100 px at density 2.75 is 36.36, returned as 36.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public float dpToPx(float dp) {
        // Not rounded: 16 dp at density 3 gives 48.0 px, and at density 2.75 gives 44.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /*------------------------------------------------------------------------------------------------
    State
     */

    /** The district last offered in the "change district" dialog (-1: none yet). */
    public int getOfferedDistrictIdx() {
        return offeredDistrictIdx;
    }

    public void setOfferedDistrictIdx(int idx) {
        offeredDistrictIdx = idx;
    }

    /** True while the server answered the last call. */
    public boolean isConnected() {
        // Reflects only the web API's connection-error flag; no request is made here.
        return !api.hasConnectionError();
    }

    /**
     * The session is ready once created: runs the action on the main thread, at once when called
     * there, else posted to it.
     */
    public void doWhenReady(Runnable action) {
        // Comparing loopers tells whether the caller is on the main thread. A posted action runs
        // later, after the current main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            mainHandler.post(action);
    }

    /** The order a tracking service would follow; no such service runs in this build. */
    public void setActiveOrder(String orderId) {
    }

    /** Deletes the data saved for the order. */
    public void deleteOrderData(String orderId) {
        settings.removeSavedOrderData(orderId);
    }

    /*------------------------------------------------------------------------------------------------
    Billing (blocking; call from a background thread)
     */

    /** Whether the payment went through; null when the server cannot be reached. */
    public ParamRespSucces confirmPayment(String tranId) {
        // The auth record is read from settings on each call, so it follows the currently stored
        // user.
        return api.confirmPayment(settings.getAuthRec(), tranId);
    }

    /** The user's bound cards; null when unavailable. */
    public List<CardBindInfo> getCardBinds() {
        // Runs the request on the calling thread, the same way confirmPayment does.
        return api.getCardBinds(settings.getAuthRec());
    }
}
