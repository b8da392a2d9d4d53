package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** J5: the pickup on the map. */
public class PickupMapTest extends AppTestBase {

    /** A location fix at the point (GPS on, permission granted). */
    static void locate(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The user drags the map so its centre is at the point and lets go. */
    static void drag(frmRedirect main, double lat, double lon) {
        com.mapbox.mapboxsdk.maps.MapView map = main.findViewById(R.id.mapViewMain);
        map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))));
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static boolean showing(frmRedirect main, String text) {
        return texts(main.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void locationFixShowsNearestAddressAndDragLooksUpTheCentre() {
        locate(55.7511, 37.6171);
        registerUser("+79001230001");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));

        drag(main, 55.7403, 37.5906);
        waitFor("address at the centre", () -> showing(main, "Garden Street 7"));

        drag(main, 50.0, 30.0);
        waitFor("district not supported", () -> showing(main, "District not supported"));
        assertTrue(shown(main) instanceof frmFromMap);
    }
}
