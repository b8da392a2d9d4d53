/*
 * Turns a map point into an address using two server calls: checkDistrict first, then, only inside
 * a district, a nearest-address lookup within 2 km. The result is a MapAddress at the exact point,
 * and its subtitle names either the nearby address or the district.
 */
package lime.taxi.key.lib.service.tasks;

import com.mapbox.mapboxsdk.geometry.LatLng;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;

/**
 * The point at the map centre as an address: a map point described by the nearest known address
 * (or its district). NULL_ADDRESS outside the districts (district not supported).
 */
public class SearchAddressTask implements Runnable {
    /** How far (km) a known address may be to describe the point. */
    private static final double DESCRIBE_RANGE_KM = 2.0;

    private final LatLng location;
    public Address resultAddress = Address.NULL_ADDRESS;

    public SearchAddressTask(LatLng location) {
        this.location = location;
    }

    @Override
    public void run() {
        Session session = Session.getInstance();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        DistrictInfo district = session.getApi().checkDistrict(lat, lon);
        // When checkDistrict returns null, the task ends before any address lookup.
        if (district == null) {
            return;
        }
        // The district name is the fallback subtitle when no known address lies within
        // DESCRIBE_RANGE_KM.
        String subtitle = district.getName();
        ParamRespAddress resp = session.getApi().nearestAddress(session.getSettings().getAuthRec(), lat, lon, DESCRIBE_RANGE_KM);
        if (resp != null && resp.getAddress() != null) {
            Address nearest = AddressProvider.addressOf(resp.getAddress());
            // Only the nearest address's title is put into the address_near string; its
            // coordinates are not used, so the result stays at the given point.
            subtitle = ClientApplication.getInstance().getString(R.string.address_near, nearest.getDisplayAddress().getTitle());
        }
        resultAddress = new MapAddress(lat, lon, subtitle);
    }
}
