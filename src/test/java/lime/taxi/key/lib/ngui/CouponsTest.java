/*
 * Checks coupons in a district whose config has them on. The order check applies a coupon by
 * itself and shows it in the bar, and the drawer's coupons item lists the coupons in the payment
 * choice. Picking a coupon that the check did not offer opens an error activity. openCoupons is
 * the shared way in: it moves the clock, clicks the menu item and waits for the rows. The error
 * activity's results are handed back to the main activity with receiveResult, using the intent
 * peeked when the error first started.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.service.Session;

/** Coupons on in the config (district 1). */
public class CouponsTest extends AppTestBase {
    private static ListView openCoupons(frmRedirect main) {
        // The clock is pushed one second past uptime before each click on the menu item. The same
        // step appears before the repeat click in BonusTest.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        main.findViewById(R.id.liCoupons).performClick();
        waitFor("payment choice", () -> shown(main) instanceof frmChoosePayment);
        ListView list = shown(main).getView().findViewById(R.id.lvPayment);
        // The rows arrive after the screen shows, so the wait is on the count of 4, not on the
        // list being there. Positions 1 and 2 are the coupons checked by the tests.
        waitFor("coupons", () -> list.getAdapter().getCount() == 4);
        return list;
    }

    @Test
    public void theAutomaticCouponSlidesInAndMenuCouponsListsTheCoupons() {
        registerUser("+79001230013");
        // an order link, so that the order has a pickup and its check runs
        frmRedirect main = follow("https://taxi.example.org/order?start_latitude=55.7510"
                + "&start_longitude=37.6170&from_address=Central%20Avenue%201");
        // This message appears only after the order check, which runs because the link gave the
        // order a pickup.
        waitFor("coupon message", () -> texts(main.findViewById(R.id.choosedCouponAutomaticallyWidget))
                .contains("A coupon for 50 is applied to your order"));
        assertTrue(texts(main.findViewById(R.id.frameBonus)).contains("Coupon: 50"));
        // With coupons on, the balance item is hidden and the bar shows the coupon instead.
        assertEquals(View.GONE, main.findViewById(R.id.liBonusAccount).getVisibility());

        ListView list = openCoupons(main);
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).contains("50 off your next ride"));
        assertTrue(String.valueOf(list.getAdapter().getItem(2)).contains("100 off a ride to the station"));
    }

    @Test
    public void aCouponTheCheckDidNotOfferShowsTheErrorWhoseOkStaysAndContinueGoesOnWithout() {
        registerUser("+79001230023");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        waitFor("coupon bar", () -> texts(main.findViewById(R.id.frameBonus)).contains("Choose coupon"));

        ListView list = openCoupons(main);
        // The view argument is null. Position 1 with id 1 selects the first coupon row.
        list.performItemClick(null, 1, 1);
        // The intent is peeked before startNext consumes it, so receiveResult can answer that same
        // request. The second error in this test reuses it.
        Intent errorIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        frmErrorChooseCoupon error = startNext(main);
        assertTrue(texts(error.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("50 off your next ride")));
        error.findViewById(R.id.btnOK).performClick();
        // OK finishes with result code 2, and passing 2 back keeps the main activity on the
        // payment choice.
        assertEquals(2, shadowOf(error).getResultCode());
        shadowOf(main).receiveResult(errorIntent, 2, null);
        waitFor("stays on the payment choice", () -> shown(main) instanceof frmChoosePayment);

        // Position 2 is the second coupon, which the check did not offer either, so the error
        // opens again.
        list.performItemClick(null, 2, 2);
        frmErrorChooseCoupon again = startNext(main);
        again.findViewById(R.id.btnContinue).performClick();
        assertEquals(3, shadowOf(again).getResultCode());
        // Continue returns code 3, and passing it back returns to the pickup map with no coupon on
        // the composing order.
        shadowOf(main).receiveResult(errorIntent, 3, null);
        waitFor("back to the map", () -> shown(main) instanceof frmFromMap);
        assertNull(Session.getInstance().getOrderManager().getComposingOrder().getCoupon());
    }
}
