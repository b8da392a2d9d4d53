/*
 * Works in three steps, in order: check that a location provider is on, take a fix from the
 * session or the providers, then ask the server for the nearest known address within
 * Settings.CLOSEST_RANGE_SEARCH_KM. The outcome goes into result and, when an address came back,
 * into resultAddress; a caller reads both after run. findLocation is shared with CheckDistrictTask
 * and stores any fix it finds in the session.
 */
package lime.taxi.key.lib.service.tasks;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;

/**
 * Finds where the user is: the location fix, then the known address nearest to it.
 */
public class DetectLocationTask implements Runnable {
    /** An address this close (km) to the fix counts as exact. */
    private static final double EXACT_DISTANCE_KM = 0.05;

    /**
     * FOUND_LOCATION means a fix with no address from the server; both FAIL values mean no server
     * call was made.
     */
    public enum Result {FOUND_LOCATION, FOUND_ADDRESS_EXACT, FOUND_ADDRESS_NEAREST, FAIL_NO_PROVIDER, FAIL_NO_COORD}

    public Result result;
    /**
     * Stays NULL_ADDRESS for every result except the two FOUND_ADDRESS values.
     */
    public Address resultAddress = Address.NULL_ADDRESS;

    /** True when the GPS or the network location provider is enabled. */
    public static boolean isProviderAvailable() {
        LocationManager lm = getLocationManager();
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The session's last location, else the providers' last known one (stored in the session). */
    static Location findLocation() {
        Session session = Session.getInstance();
        Location location = session.getLastLocation();
        LocationManager lm = getLocationManager();
        // The providers are asked only when the session has no location yet; GPS comes first and
        // the network provider is the fallback.
        if (location == null && lm != null) {
            try {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                location = null;
            }
            if (location != null) {
                session.setLastLocation(location);
            }
        }
        return location;
    }

    @Override
    public void run() {
        // The provider check comes first, so a disabled location service gives FAIL_NO_PROVIDER
        // even when the session already holds a fix.
        if (!isProviderAvailable()) {
            result = Result.FAIL_NO_PROVIDER;
            return;
        }
        Location location = findLocation();
        if (location == null) {
            result = Result.FAIL_NO_COORD;
            return;
        }
        Session session = Session.getInstance();
        ParamRespAddress resp = session.getApi().nearestAddress(session.getSettings().getAuthRec(),
                location.getLatitude(), location.getLongitude(), Settings.CLOSEST_RANGE_SEARCH_KM);
        if (resp == null || resp.getAddress() == null) {
            result = Result.FOUND_LOCATION;
            return;
        }
        resultAddress = AddressProvider.addressOf(resp.getAddress());
        // For example, a distance of 0.03 km gives FOUND_ADDRESS_EXACT and 0.2 km gives
        // FOUND_ADDRESS_NEAREST.
        result = resp.getDistance() <= EXACT_DISTANCE_KM ? Result.FOUND_ADDRESS_EXACT : Result.FOUND_ADDRESS_NEAREST;
    }
}
