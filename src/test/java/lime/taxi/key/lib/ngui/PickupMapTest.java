package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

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

    /** Lays the window out (so lists make their rows) and tells whether the text shows. */
    static boolean showing(frmRedirect main, String text) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root).contains(text);
    }

    /** Whether a text that contains the part shows. */
    static boolean showingPart(frmRedirect main, String part) {
        showing(main, "");
        return texts(main.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(part));
    }

    /** A tap, later than the debounce interval after the last one. */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under the root whose text is the given one. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the list or tips row showing the text (its nearest clickable ancestor, or the list item). */
    static void tapRow(frmRedirect main, String text) {
        assertTrue(showing(main, text));
        View v = withText(main.getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof android.widget.AdapterView) && !v.hasOnClickListeners())
            v = (View) v.getParent();
        if (v.getParent() instanceof android.widget.ListView) {
            android.widget.ListView lv = (android.widget.ListView) v.getParent();
            int pos = lv.getPositionForView(v);
            lv.performItemClick(v, pos, pos);
            shadowOf(Looper.getMainLooper()).idle();
        } else tap(v);
    }

    /** A user of the given district, stored as the registration would store it. */
    static void registerIn(taxiserver.TaxiServer server, String phone, int district) {
        String key = server.registerUser(phone, district);
        lime.taxi.key.lib.dao.Settings settings = lime.taxi.key.lib.service.Session.getInstance().getSettings();
        settings.setAuth(phone, key);
        settings.setRegistered(true);
        settings.setAndSaveCurrentConfig(lime.taxi.key.lib.service.Session.getInstance().getApi().getConfig(settings.getAuthRec()));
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

    @Test
    public void tappingTheAddressOpensTheSearchAndALastAddressSetsTheDestination() {
        locate(55.7511, 37.6171);
        registerUser("+79001230002");
        Session s = Session.getInstance();
        for (SerializedLimeAddress a : s.getApi().searchAddress(s.getSettings().getAuthRec(), "Station Square"))
            if ("2".equals(a.getHouse())) AddressHistoryProvider.getInstance().add(new HistoryAddressRec(AddressProvider.addressOf(a)));
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));

        tap(main.findViewById(R.id.llAddress));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        main.onBackPressed();
        waitFor("tips", () -> shown(main) instanceof frmFromMap && showing(main, "Station Square 2"));

        tapRow(main, "Station Square 2");
        waitFor("order", () -> shown(main) instanceof frmMainWithMap);
        assertEquals("lime:106", s.getOrderManager().getComposingOrder().getAddressList().get(1).getIdent());
        waitFor("addresses shown", () -> showing(main, "From: Central Avenue 1") && showing(main, "To: Station Square 2"));
    }

    @Test
    public void withoutDestinationOpensTheOrderWithThePickupOnly() {
        locate(55.7511, 37.6171);
        registerUser("+79001230003");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        tap(main.findViewById(R.id.btnWithOutTo));
        waitFor("order", () -> shown(main) instanceof frmMainWithMap && showing(main, "From: Central Avenue 1"));
        java.util.List<lime.taxi.key.lib.ngui.address.Address> list = Session.getInstance().getOrderManager().getComposingOrder().getAddressList();
        assertTrue(list.size() == 1 || list.get(1).isNull());
    }

    @Test
    public void imHereWhereCommentsAreAskedTakesTheCommentThenOffersTheDestination() {
        locate(56.8381, 60.6051);
        registerIn(server, "+79001230004", 2);
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Lake Street 5"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnImHere).getVisibility());
        tap(main.findViewById(R.id.btnImHere));
        waitFor("comment step", () -> shown(main) instanceof lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment);
        ((TextView) main.findViewById(R.id.edComment)).setText("Gate 2");
        tap(main.findViewById(R.id.btnOK));
        waitFor("back on the map", () -> shown(main) instanceof frmFromMap && showing(main, "Lake Street 5"));
        assertEquals("Gate 2", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getComment());
        tap(main.findViewById(R.id.btnImHere));
        assertEquals(View.GONE, main.findViewById(R.id.btnImHere).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBottomWithTips).getVisibility());
    }
}
