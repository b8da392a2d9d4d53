/*
 * Exercises the order lifecycle on the main activity's fragments: composing, placing, the
 * searching and car-offer screens, cancelling, several orders at once, and trip history. Its
 * static helpers are also used by other test classes and need the right screen first:
 * openOrderScreen needs the pickup map, and placeOrder needs the order screen that openOrderScreen
 * leaves. refIdOf reads the order reference each order screen gets as an argument, so tests can
 * tell orders apart. carsOnMap counts the features in the map's "autos" source.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** Placing an order, following it, cancelling it; several orders. */
public class OrdersTest extends AppTestBase {

    /** From the launcher: the pickup is found at the fix, "without destination" opens the order screen. */
    static frmMainWithMap openOrderScreen(frmRedirect main) {
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        // The list of texts is searched in its string form, so a street name without the house
        // number still matches.
        waitFor("pickup address", () -> texts(main.findViewById(R.id.llAddressInfo)).toString().contains("Central Avenue"));
        // The without-destination button leads to the order screen with only a pickup set.
        shown(main).requireView().findViewById(R.id.btnWithOutTo).performClick();
        waitFor("order screen", () -> shown(main) instanceof frmMainWithMap);
        return (frmMainWithMap) shown(main);
    }

    /** The car features the map's "autos" source holds (the car animation runs on the clock). */
    static int carsOnMap(frmRedirect main) {
        // Moves the main looper clock forward 50 ms so the car animation has placed the cars
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A one-element array lets the callback hand the map out, because a lambda may only
        // capture effectively final locals.
        MapboxMap[] map = new MapboxMap[1];
        main.getMap().getMapAsync(m -> map[0] = m);
        // Running the looper delivers the getMapAsync callback, so map[0] is set by now if the map
        // is ready.
        shadowOf(Looper.getMainLooper()).idle();
        // A missing map, style or source all give 0, so a waitFor on the count keeps failing
        // instead of throwing.
        GeoJsonSource autos = map[0] == null || map[0].getStyle() == null ? null : map[0].getStyle().getSourceAs("autos");
        // A null filter makes the query return every feature in the source.
        return autos == null ? 0 : autos.querySourceFeatures(null).size();
    }

    @Test
    public void placedOrderIsSearchedOfferedFollowedAndCancelled() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        View order = openOrderScreen(main).requireView();
        assertTrue(text(order, R.id.tvAddressFrom).contains("Central Avenue"));
        waitFor("estimate", () -> text(order, R.id.tvEstimate).contains("Economy"));
        // The test server reports three nearby cars, and the count is waited for because the map
        // fills in over time.
        waitFor("nearby cars on the map", () -> carsOnMap(main) == 3);

        order.findViewById(R.id.btnPlace).performClick();
        waitFor("searching screen", () -> shown(main) instanceof frmSearchingForAutoChoose);
        waitFor("offered car", () -> shown(main) instanceof frmSearchingForAutoChooseConfirm);
        View offer = shown(main).requireView();
        assertTrue(text(offer, R.id.tvAutoInfo).length() > 0);
        offer.findViewById(R.id.btnOK).performClick();
        waitFor("order status", () -> shown(main) instanceof frmMainWithMap);
        View placed = shown(main).requireView();
        // startsWith is used because the status text carries more after "Car offered".
        assertTrue(text(placed, R.id.tvStatus).startsWith("Car offered"));

        placed.findViewById(R.id.btnCancel).performClick();
        waitFor("cancelled", () -> shown(main) instanceof frmMainWithMap
                && text(shown(main).requireView(), R.id.tvStatus).equals("Order cancelled"));
        // Once the order is cancelled the cancel button is hidden, so the order cannot be
        // cancelled twice.
        assertEquals(View.GONE, shown(main).requireView().findViewById(R.id.btnCancel).getVisibility());
    }

    /** A map point as the pickup shows what it displays; back while composing returns to the pickup map. */
    @Test
    public void aMapPointPickupIsShownAndBackReturnsToThePickupMap() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        waitFor("pickup address", () -> showing(main, "Central Avenue 1"));
        // The dragged-to point has no address of its own, so the pickup is shown as near a
        // landmark.
        drag(main, 55.7350, 37.5900);
        waitFor("map point", () -> showing(main, "near City Hospital"));
        // The reference is kept to prove that back returns to this same order's pickup map and not
        // to a new order.
        String refId = refIdOf(shown(main));
        tap(main.findViewById(R.id.btnWithOutTo));
        waitFor("order screen", () -> shown(main) instanceof frmMainWithMap);
        assertTrue(showing(main, "From: near City Hospital"));
        assertTrue(main.findViewById(R.id.btnPlace).isEnabled());

        main.onBackPressed();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap && refId.equals(refIdOf(shown(main))));
        // Unlike back on the only screen in ExitAndConnectionTest, back here pops to the pickup
        // map and the activity stays open.
        assertFalse(main.isFinishing());
    }

    /** Places the composing order shown on the order screen and waits for the searching screen. */
    static String placeOrder(frmRedirect main) {
        View order = shown(main).requireView();
        waitFor("estimate", () -> text(order, R.id.tvEstimate).contains("Economy"));
        order.findViewById(R.id.btnPlace).performClick();
        waitFor("searching screen", () -> shown(main) instanceof frmSearchingForAutoChoose);
        // The reference comes from the searching screen's arguments and identifies the placed
        // order in later waits.
        return refIdOf(shown(main));
    }

    static String refIdOf(Fragment screen) {
        // requireArguments throws if the fragment has no arguments, so only order screens may be
        // passed in.
        return screen.requireArguments().getString("param_order_ref_id");
    }

    /** The user opens the menu: its icon shows and the drawer is unlocked. */
    static void openMenu(frmRedirect main) {
        View icon = main.findViewById(R.id.llDrawerMenuIconContainer);
        // Asserting the icon is visible and the drawer unlocked before the click makes the test
        // fail if the menu could not be reached.
        assertEquals(View.VISIBLE, icon.getVisibility());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        icon.performClick();
    }

    static void confirmDialog(frmRedirect main) {
        // Waits until a dialog is showing, then presses its positive button. The cast requires the
        // latest dialog to be an AlertDialog.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newOrderFromMenuListsTheFirstInTheWidgetWhichSwitchesBackAndSurvivesARestart() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        openOrderScreen(main);
        String first = placeOrder(main);

        openMenu(main);
        main.findViewById(R.id.liNewOrder).performClick();
        confirmDialog(main);
        // A different reference from the first order proves that the confirmed new order replaced
        // the composing one.
        waitFor("new order on the pickup map", () -> shown(main) instanceof frmFromMap && !refIdOf(shown(main)).equals(first));
        waitFor("pickup of the last order", () -> texts(main.findViewById(R.id.llAddressInfo)).toString().contains("Central Avenue"));
        ViewGroup widget = main.findViewById(R.id.activeOrdersWidget);
        // Exactly one child means only the first, still pending order is listed.
        waitFor("first order in the widget", () -> widget.getVisibility() == View.VISIBLE && widget.getChildCount() == 1);

        widget.getChildAt(0).performClick();
        waitFor("first order's screen", () -> !(shown(main) instanceof frmFromMap) && first.equals(refIdOf(shown(main))));
        // A single back stack entry shows the switch added the order screen once and not twice.
        assertEquals("opened once", 1, main.getSupportFragmentManager().getBackStackEntryCount());

        openMenu(main);
        main.findViewById(R.id.liExit).performClick();
        waitFor("window closed", main::isFinishing);
        frmRedirect again = launch();
        // After exit and a new launch, the pending first order is shown again instead of the
        // pickup map.
        waitFor("pending order restored", () -> shown(again) != null && !(shown(again) instanceof frmFromMap)
                && first.equals(refIdOf(shown(again))));
    }

    /** Trip history. */
    @Test
    public void historyListsTheCancelledOrderAndActiveTripsLeaveItOut() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        openOrderScreen(main);
        placeOrder(main);
        // The order is cancelled while it is still being searched for, before any car is offered.
        shown(main).requireView().findViewById(R.id.btnCancel).performClick();
        waitFor("cancelled", () -> shown(main) instanceof frmMainWithMap
                && text(shown(main).requireView(), R.id.tvStatus).equals("Order cancelled"));

        openMenu(main);
        main.findViewById(R.id.liHistory).performClick();
        waitFor("history", () -> shown(main) instanceof frmTripHistory
                && ((ListView) shown(main).requireView().findViewById(R.id.lvHistory)).getAdapter() != null);
        ListView history = shown(main).requireView().findViewById(R.id.lvHistory);
        // A single row: only the cancelled order appears in the history.
        assertEquals(1, history.getAdapter().getCount());
        String row = history.getAdapter().getItem(0).toString();
        // The row text is also the failure message, so a failed check shows what the row held.
        assertTrue(row, row.contains("Central Avenue") && row.contains("Order cancelled"));

        // Runs the main looper one second ahead before the menu is used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openMenu(main);
        main.findViewById(R.id.liFeedback).performClick();
        // The feedback item opens the same history fragment titled "Active trips", and because the
        // only order was cancelled it shows "No trips".
        waitFor("active trips", () -> shown(main) instanceof frmTripHistory
                && text(shown(main).requireView(), R.id.tvTitle).equals("Active trips")
                && text(shown(main).requireView(), R.id.tvEmpty).equals("No trips"));
    }
}
