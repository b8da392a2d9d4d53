package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** J9: placing an order from the pickup map, following it, cancelling it. */
public class OrdersTest extends AppTestBase {

    /** A location fix at Central Avenue 1 (a known address of the server's data). */
    static void locatedAtCentralAvenue() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7510);
        fix.setLongitude(37.6170);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** From the launcher: the pickup is found at the fix, "without destination" opens the order screen. */
    static frmMainWithMap openOrderScreen(frmRedirect main) {
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        waitFor("pickup address", () -> texts(main.findViewById(R.id.llAddressInfo)).toString().contains("Central Avenue"));
        shown(main).requireView().findViewById(R.id.btnWithOutTo).performClick();
        waitFor("order screen", () -> shown(main) instanceof frmMainWithMap);
        return (frmMainWithMap) shown(main);
    }

    /** The car features the map's "autos" source holds (the car animation runs on the clock). */
    static int carsOnMap(frmRedirect main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        MapboxMap[] map = new MapboxMap[1];
        main.getMap().getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        GeoJsonSource autos = map[0] == null || map[0].getStyle() == null ? null : map[0].getStyle().getSourceAs("autos");
        return autos == null ? 0 : autos.querySourceFeatures(null).size();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placedOrderIsSearchedOfferedFollowedAndCancelled() {
        registerUser("+79001234567");
        locatedAtCentralAvenue();
        frmRedirect main = launch();
        View order = openOrderScreen(main).requireView();
        assertTrue(text(order, R.id.tvAddressFrom).contains("Central Avenue"));
        waitFor("estimate", () -> text(order, R.id.tvEstimate).contains("Economy"));
        waitFor("nearby cars on the map", () -> carsOnMap(main) == 3);

        order.findViewById(R.id.btnPlace).performClick();
        waitFor("searching screen", () -> shown(main) instanceof frmSearchingForAutoChoose);
        waitFor("offered car", () -> shown(main) instanceof frmSearchingForAutoChooseConfirm);
        View offer = shown(main).requireView();
        assertTrue(text(offer, R.id.tvAutoInfo).length() > 0);
        offer.findViewById(R.id.btnOK).performClick();
        waitFor("order status", () -> shown(main) instanceof frmMainWithMap);
        View placed = shown(main).requireView();
        assertTrue(text(placed, R.id.tvStatus).startsWith("Car offered"));

        placed.findViewById(R.id.btnCancel).performClick();
        waitFor("cancelled", () -> shown(main) instanceof frmMainWithMap
                && text(shown(main).requireView(), R.id.tvStatus).equals("Order cancelled"));
        assertEquals(View.GONE, shown(main).requireView().findViewById(R.id.btnCancel).getVisibility());
    }
}
