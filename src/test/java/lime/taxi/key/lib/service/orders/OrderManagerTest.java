/*
 * Tests OrderManager's restore, summary, switching and payment rules. Each case saves orders
 * through Session's settings as a previous run would have left them, builds a new OrderManager on
 * the application's order context and calls restoreSavedOrders before checking anything. Because
 * the saved list and the last-activity time stay in storage, later managers in the same test
 * restore the same data unless it is rewritten. The payment checks go through the test server,
 * whose Billing answers "not paid" until Billing.setAnswers changes it.
 */
package lime.taxi.key.lib.service.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import taxiserver.Billing;

/** OrderManager's rules, through its public methods, on orders saved as a previous run left them. */
public class OrderManagerTest extends AppTestBase {

    /**
     * Builds a saved order from only the fields these rules read, with an empty, non-null address
     * list.
     */
    private static ParamRespOrderInfo order(String refId, int state, long created, boolean predvar, String stateText) {
        ParamRespOrderInfo info = new ParamRespOrderInfo();
        info.setRefId(refId);
        info.setState(state);
        info.setCreatetime(created);
        info.setPredvar(predvar);
        info.setStateText(stateText);
        info.setAddressList(new ArrayList<>());
        return info;
    }

    /** A new manager restoring the given saved orders. */
    private OrderManager restored(ParamRespOrderInfo... saved) {
        // The orders are written to storage before the manager exists, so all it knows comes from
        // restoreSavedOrders.
        registerUser("+79001234567");
        Session.getInstance().getSettings().saveLastOrdersData(Arrays.asList(saved));
        OrderManager om = new OrderManager(ClientApplication.getInstance().getOrderContext());
        om.restoreSavedOrders();
        return om;
    }

    /**
     * Keeps the order of the summaries, so the tests can compare the sequence as well as the
     * members.
     */
    private static List<String> ids(List<OrderSummary> summaries) {
        List<String> out = new ArrayList<>();
        for (OrderSummary s : summaries) out.add(s.getRefId());
        return out;
    }

    @Test
    public void summariesAreOldestFirstWithTheTextOfTheirKind() {
        ParamRespOrderInfo cancelled = order("C", 6, 3000, false, "Order cancelled");
        cancelled.setCancel_reason("Driver fell ill");
        // The orders are passed in the order C, N, B, S, but their creation times are N 1000, S
        // 2000, C 3000 and B 4000, so sorting oldest first must give N, S, C, B.
        OrderManager om = restored(cancelled, order("N", 7, 1000, false, "Trip finished"),
                order("B", 8, 4000, true, "Server text"), order("S", 1, 2000, false, "Searching nearby"));

        List<OrderSummary> summaries = om.getOrderSummaries();
        assertEquals(Arrays.asList("N", "S", "C", "B"), ids(summaries));
        // N is in state 7, so it shows "Payment required" instead of its own text "Trip finished".
        // S in state 1 keeps the server text. Cancelled C shows its cancel reason. Pre-order B
        // shows "Pre-order booked" instead of "Server text".
        assertEquals("Payment required", summaries.get(0).getText());
        assertEquals("Searching nearby", summaries.get(1).getText());
        assertEquals("Driver fell ill", summaries.get(2).getText());
        assertEquals("Pre-order booked", summaries.get(3).getText());
    }

    @Test
    public void restoreSkipsState71AndAfterLongInactivityAllButPreOrders() {
        ParamRespOrderInfo[] saved = {order("X", 71, 5000, false, null), order("A", 1, 1000, false, null),
                order("P", 8, 2000, true, null)};
        OrderManager recent = restored(saved);
        // X in state 71 is dropped even though it is the newest order. Of the orders kept, P
        // (created 2000) is newer than A (1000) and becomes the current order.
        assertEquals(Arrays.asList("A", "P"), ids(recent.getOrderSummaries()));
        assertEquals("P", recent.getCurrentOrderId());

        // Writes the last activity time straight to the "settings" preferences, one minute past
        // the Settings timeout. The manager built next reads the same saved orders and keeps only
        // the pre-order P.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("last_user_activity_ts", System.currentTimeMillis() - Settings.TIMEOUT_RUNAPP_LOSTSTATEEXECUTINGONSERVER - 60000)
                .commit();
        OrderManager stale = new OrderManager(ClientApplication.getInstance().getOrderContext());
        stale.restoreSavedOrders();
        assertEquals(Arrays.asList("P"), ids(stale.getOrderSummaries()));

        // When P is saved again as an ordinary order and the last activity time is 1 ms after the
        // epoch, no order survives. The manager then makes a new composing order current.
        saved[2].setPredvar(false);
        Session.getInstance().getSettings().saveLastOrdersData(Arrays.asList(saved));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("last_user_activity_ts", 1).commit();
        OrderManager none = new OrderManager(ClientApplication.getInstance().getOrderContext());
        none.restoreSavedOrders();
        assertTrue(none.getOrderSummaries().isEmpty());
        assertTrue("a fresh composing order is current", none.isCurrentOrderActive());
    }

    @Test
    public void switchingGoesToAKnownOrderElseToTheComposingOne() {
        OrderManager om = restored(order("A", 1, 1000, false, null), order("B", 1, 2000, false, null));
        List<String> told = new ArrayList<>();
        // Records every switch the manager reports, adding " new" when isTransient is set. The
        // restore happened before this, so selecting B is not in the list.
        om.addListener((id, isTransient) -> told.add(id + (isTransient ? " new" : "")));
        assertEquals("B", om.getCurrentOrderId());

        // Starting a new order makes a composing order current and reports it as transient.
        // isCurrentOrderActive is true for it and false for the restored A.
        om.startNewOrder();
        String composing = om.getCurrentOrderId();
        assertTrue(om.isCurrentOrderActive());
        om.switchToOrder("A");
        assertEquals("A", om.getCurrentOrderId());
        assertFalse(om.isCurrentOrderActive());
        // An id the manager does not know falls back to the composing order. This time it is
        // reported without " new", which gives the three entries expected below.
        om.switchToOrder("unknown");
        assertEquals(composing, om.getCurrentOrderId());
        assertEquals(Arrays.asList(composing + " new", "A", composing), told);
    }

    @Test
    public void paymentCheckFailsWhenUnpaidOrUnanswered() {
        OrderManager om = restored(order("P", 7, 1000, false, null));
        om.verifyPayment("P", "P");
        // State 7 makes P need payment. Billing answers "not paid" by default, so the status
        // becomes "Payment failed". The check runs asynchronously, hence the wait.
        waitFor("unpaid", () -> om.getOrderItem("P").getStatusText().equals("Payment failed"));

        // The answers are static fields in Billing, so they stay in effect until changed. Only the
        // first argument, payment, matters here.
        Billing.setAnswers(true, false);
        om.verifyPayment("P", "P");
        waitFor("paid", () -> om.getOrderItem("P").getStatusText().equals("Payment confirmed"));

        // Once the server is stopped, no answer comes back, and the order again shows "Payment
        // failed" even though Billing would now answer "paid".
        server.stop();
        om.verifyPayment("P", "P");
        waitFor("no answer", () -> om.getOrderItem("P").getStatusText().equals("Payment failed"));
        server = null;
    }
}
