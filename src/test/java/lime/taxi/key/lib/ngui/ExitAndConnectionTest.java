/*
 * Covers leaving the app and the connection banner. Exit from the menu, or back on the only
 * screen, finishes the activity, and a later launch in the same test still finds the pickup. The
 * banner test stops the test server held in the shared field and starts a new one on the same
 * port, so the app's server address stays the same and the banner must hide again.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import lime.taxi.key.lib.service.Session;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import taxiserver.TaxiServer;

/** Connection and Exit, from frmTop with a registered user. */
public class ExitAndConnectionTest extends AppTestBase {
    @Test
    public void menuExitEndsTheOrderContextAndClosesTheWindowAndTheAppOpensAgain() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        OrdersTest.openMenu(main);
        main.findViewById(R.id.liExit).performClick();
        // isFinishing becomes true once the activity has called finish.
        waitFor("window closed", main::isFinishing);

        frmRedirect again = launch();
        // A second activity launched in the same test must find the pickup again, which shows that
        // exiting did not stop the app from working.
        waitFor("pickup address", () -> showing(again, "Central Avenue 1"));
    }

    @Test
    public void backOnTheLastScreenEndsTheOrderContext() {
        registerUser("+79001234567");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        // Only the pickup map is showing, so back has nothing to pop and finishes the activity.
        main.onBackPressed();
        waitFor("window closed", main::isFinishing);
    }

    @Test
    public void connectionErrorShowsWhileTheServerIsDownAndHidesWhenItAnswers() throws Exception {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        // Waiting for a found pickup means the app has already reached the server, so the hidden
        // banner reflects a working connection and not one that was never tried.
        waitFor("pickup found", () -> !Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().isNull());
        View banner = main.findViewById(R.id.connErrorMsg);
        assertEquals(View.GONE, banner.getVisibility());
        int port = server.getPort();
        server.stop();
        waitFor("connection error shown", () -> banner.getVisibility() == View.VISIBLE);
        // The new server is stored back into the field, so later code in the test sees the running
        // instance.
        server = TaxiServer.start(port);
        waitFor("connection error hidden", () -> banner.getVisibility() == View.GONE);
    }
}
