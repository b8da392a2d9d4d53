/*
 * Runs each Robolectric test of the client app against its own local TaxiServer and resets shared
 * state afterwards. After each test the server stops, billing answers are reset, the test's orders
 * stop polling and the default EventBus is discarded. The static helpers drive the app as a user
 * would: registering, launching or following a link, faking a GPS fix, dragging the map, tapping
 * views and rows, and reading visible text. They idle the main looper themselves, so work the app
 * posts runs only inside waitFor, tap or an explicit idle.
 */
package lime.taxi.key.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.comm.WebApi;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.frmExternalLinkReceiver;
import lime.taxi.key.lib.ngui.frmRedirect;
import lime.taxi.key.lib.ngui.frmTop;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.orders.OrderManager;
import lime.taxi.key.lib.service.orders.OrderSummary;
import lime.taxi.key.lib.service.orders.state.OrderEntry;
import taxiserver.Billing;
import taxiserver.TaxiServer;

/** Starts the server stand-in on a free loopback port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TaxiServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so getBaseUrl is the only source of the
        // address.
        server = TaxiServer.start(0);
        // commit writes synchronously, so the URL is in the settings file before any activity or
        // API call reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString(WebApi.PREF_SERVER_URL, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Billing's answers are static and shared by all tests, so they go back to false, false
        // before the next one.
        Billing.setAnswers(false, false);
    }

    /** The test's orders stop polling, so they cannot move the next test's orders (the next server gives the same ids). */
    @After
    public void releaseOrders() {
        OrderManager orders = ClientApplication.getInstance().getOrderContext().orderManager;
        for (OrderSummary summary : orders.getOrderSummaries()) {
            OrderEntry entry = orders.getOrderItem(summary.getRefId());
            if (entry != null) entry.release();
        }
    }

    /** Screens of earlier tests stay started and subscribed: each test gets a new default EventBus. */
    @After
    public void dropEventSubscribers() throws Exception {
        // Clears EventBus's private static defaultInstance by reflection, so the next getDefault
        // call builds a new bus; if the library renames that field, this fails with
        // NoSuchFieldException.
        java.lang.reflect.Field f = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A user of district 1 the server knows, stored as the app's registration would store it, with its config. */
    protected void registerUser(String phone) {
        registerUser(phone, 1);
    }

    protected void registerUser(String phone, int district) {
        // Auth and the registered flag must be stored before getConfig, which authenticates with
        // settings.getAuthRec(). Saving the config then leaves the app as a finished registration
        // would.
        String key = server.registerUser(phone, district);
        Settings settings = Session.getInstance().getSettings();
        settings.setAuth(phone, key);
        settings.setRegistered(true);
        settings.setAndSaveCurrentConfig(Session.getInstance().getApi().getConfig(settings.getAuthRec()));
    }

    /** Launches the app from frmTop and returns the main window it opens. */
    protected static frmRedirect launch() {
        // setup takes frmTop through create, start and resume, by which time it has asked for the
        // next activity.
        frmTop top = Robolectric.buildActivity(frmTop.class).setup().get();
        return startNext(top);
    }

    /** Follows an app link on a cold start and returns the main window it opens. */
    protected static frmRedirect follow(String link) {
        frmExternalLinkReceiver receiver = Robolectric.buildActivity(frmExternalLinkReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Two hops: the receiver starts one activity, which in turn starts the main window.
        return startNext(startNext(receiver));
    }

    /** A location fix at the point (GPS on, permission granted). */
    protected static void locate(double lat, double lon) {
        // The permission and the GPS provider are set up before simulateLocation hands the fix to
        // the location manager.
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
    protected static void drag(frmRedirect main, double lat, double lon) {
        MapView map = main.findViewById(R.id.mapViewMain);
        // The camera moves in the map-ready callback; idling runs that callback before any touch
        // is sent, so the gesture ends on the new centre.
        map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))));
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Down, move and up at one timestamp form a single short gesture ending in ACTION_UP, the
        // user letting go.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 20, 0));
        // 400 ms of looper time lets posts the app delays after the gesture come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The fragment the main window shows. */
    protected static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it). The looper's clock
     * moves 50 ms a turn, so the app's delayed and repeating posts come due as they would on a phone.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15 s deadline is real time, not looper time. Each turn advances the looper 50 ms and
        // sleeps 20 ms, so an unmet condition fails after about 15 s having run at most 750 turns,
        // 37.5 s of looper time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The real sleep gives background threads time to finish and post their results.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Starts the next activity the given one asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) {
        // Takes an intent the activity recorded as started; null means it started nothing, and the
        // test fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            // The intent must name a component. The cast to T is unchecked, so a wrong T fails
            // only where the caller uses the result.
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the TextView with the id under the root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the window out (so lists make their rows) and tells whether the text shows. */
    protected static boolean showing(frmRedirect main, String text) {
        // Measuring and laying out at a fixed 1080x1920 makes list views create their row views,
        // so texts can find them. A match needs the whole text of one view, not a substring.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root).contains(text);
    }

    /** A tap, later than the debounce interval after the last one. */
    protected static void tap(View v) {
        // 600 ms of looper time puts this tap past the app's click debounce. performClick
        // returning false, meaning no listener, fails the test, and idle then runs what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under the root whose text is the given one. */
    protected static View withText(View root, String text) {
        // Depth-first in child order, and the first match wins; unlike texts, it also searches
        // invisible views.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the list or tips row showing the text (its nearest clickable ancestor, or the list item). */
    protected static void tapRow(frmRedirect main, String text) {
        assertTrue(showing(main, text));
        View v = withText(main.getWindow().getDecorView(), text);
        // Climbs to the first ancestor that is a direct child of an AdapterView, a list row, or
        // that has its own click listener.
        while (v != null && !(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners())
            v = (View) v.getParent();
        // ListView rows go through performItemClick with their position, so the list's item
        // listener fires; the position also serves as the id.
        if (v.getParent() instanceof ListView) {
            ListView lv = (ListView) v.getParent();
            int pos = lv.getPositionForView(v);
            lv.performItemClick(v, pos, pos);
            shadowOf(Looper.getMainLooper()).idle();
        } else tap(v);
    }

    /** Taps the row of a bottom sheet that shows the text. */
    protected static void clickRow(Dialog sheet, String text) {
        assertTrue("no sheet", sheet != null && sheet.isShowing());
        // Only views under R.id.llViews are searched; the match is then climbed to the nearest
        // view with a click listener.
        View row = withText(sheet.findViewById(R.id.llViews), text);
        assertTrue("no row " + text, row != null);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every visible text under the view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree; empty texts are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
