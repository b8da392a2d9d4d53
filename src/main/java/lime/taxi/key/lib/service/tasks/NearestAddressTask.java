/*
 * A Runnable that asks the server for the nearest known address around center within radiusKm,
 * using the session's auth record. Any hit is converted with AddressProvider.addressOf.
 */
package lime.taxi.key.lib.service.tasks;

import com.mapbox.mapboxsdk.geometry.LatLng;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;

/**
 * The known address nearest to center within radiusKm; NULL_ADDRESS when there is none (or the
 * server cannot be reached).
 */
public class NearestAddressTask implements Runnable {
    public final LatLng center;
    private final double radiusKm;
    public Address resultAddress = Address.NULL_ADDRESS;

    public NearestAddressTask(LatLng center, double radiusKm) {
        this.center = center;
        this.radiusKm = radiusKm;
    }

    @Override
    public void run() {
        Session session = Session.getInstance();
        ParamRespAddress resp = session.getApi().nearestAddress(session.getSettings().getAuthRec(),
                center.getLatitude(), center.getLongitude(), radiusKm);
        // Both the reply and its address are checked, because either can be null.
        if (resp != null && resp.getAddress() != null) {
            resultAddress = AddressProvider.addressOf(resp.getAddress());
        }
    }
}
