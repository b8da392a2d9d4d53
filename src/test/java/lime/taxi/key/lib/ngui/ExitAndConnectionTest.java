package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.lib.service.Session;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import taxiserver.TaxiServer;

/** J22 Connection and J23 Exit, from frmTop with a registered user. */
public class ExitAndConnectionTest extends AppTestBase {
    @Test
    public void menuExitEndsTheOrderContextAndClosesTheWindow() {
        registerUser("+79001234567");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.findViewById(R.id.liExit).performClick();
        waitFor("window closed", main::isFinishing);
    }

    @Test
    public void backOnTheLastScreenEndsTheOrderContext() {
        registerUser("+79001234567");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.onBackPressed();
        waitFor("window closed", main::isFinishing);
    }

    @Test
    public void connectionErrorShowsWhileTheServerIsDownAndHidesWhenItAnswers() throws Exception {
        registerUser("+79001234567");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7510);
        fix.setLongitude(37.6170);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        waitFor("pickup found", () -> !Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().isNull());
        View banner = main.findViewById(R.id.connErrorMsg);
        assertEquals(View.GONE, banner.getVisibility());
        int port = server.getPort();
        server.stop();
        waitFor("connection error shown", () -> banner.getVisibility() == View.VISIBLE);
        server = TaxiServer.start(port);
        waitFor("connection error hidden", () -> banner.getVisibility() == View.GONE);
    }
}
