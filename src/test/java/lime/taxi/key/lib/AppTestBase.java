package lime.taxi.key.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import lime.taxi.key.lib.ngui.frmRedirect;
import lime.taxi.key.lib.ngui.frmTop;
import lime.taxi.key.lib.service.Session;
import taxiserver.TaxiServer;

/** Starts the server stand-in on a free loopback port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = TaxiServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString(WebApi.PREF_SERVER_URL, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Screens of earlier tests stay started and subscribed: each test gets a new default EventBus. */
    @After
    public void dropEventSubscribers() throws Exception {
        java.lang.reflect.Field f = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A user the server knows, stored as the app's registration would store it, with the district's config. */
    protected void registerUser(String phone) {
        String key = server.registerUser(phone, 1);
        Settings settings = Session.getInstance().getSettings();
        settings.setAuth(phone, key);
        settings.setRegistered(true);
        settings.setAndSaveCurrentConfig(Session.getInstance().getApi().getConfig(settings.getAuthRec()));
    }

    /** Launches the app from frmTop and returns the main window it opens. */
    protected static frmRedirect launch() {
        frmTop top = Robolectric.buildActivity(frmTop.class).setup().get();
        return startNext(top);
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
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Starts the next activity the given one asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every visible text under the view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
