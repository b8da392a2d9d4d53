/*
 * Walks a registered user from the drawer's cards item through the card form. Invalid fields turn
 * the error colour and adding is refused. The billing answers first refuse a valid card and then
 * bind it, and a trip paid by the bound card ends with a failed payment check. addCard and fill
 * are the shared steps: addCard needs the payment choice to be showing and returns the card form's
 * root view, and fill types into that view.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.service.Session;
import taxiserver.Billing;

/** Cards and payment. */
public class CardsTest extends AppTestBase {

    /** "Add card" on the payment choice; returns the card form. */
    private static View addCard(frmRedirect main) {
        waitFor("payment choice", () -> shown(main) instanceof frmChoosePayment);
        ListView choice = shown(main).requireView().findViewById(R.id.lvPayment);
        // "Add card" must be the adapter's last entry. For example, two saved cards plus the add
        // row give a count of 3, so the index is 2.
        int last = choice.getAdapter().getCount() - 1;
        assertEquals("Add card", choice.getAdapter().getItem(last));
        // The shadow fires the list's item click listener for that position, just as a touch on
        // the row would.
        shadowOf(choice).performItemClick(last);
        waitFor("card form", () -> shown(main) instanceof frmCardSetupAdd);
        return shown(main).requireView();
    }

    /**
     * Only sets the text of the three fields. The colour checks below rely on the fields reacting
     * to typing alone, before add is tapped.
     */
    private static void fill(View form, String number, String expiry, String cvv) {
        ((EditText) form.findViewById(R.id.edCardNum)).setText(number);
        ((EditText) form.findViewById(R.id.edExpDate)).setText(expiry);
        ((EditText) form.findViewById(R.id.edCVV)).setText(cvv);
    }

    @Test
    public void badCardIsMarkedBillingDoesNotBindAndTheTripByABoundCardFailsItsPaymentCheck() {
        registerUser("+79001234567");
        locate(55.7510, 37.6170);
        frmRedirect main = launch();
        OrdersTest.openOrderScreen(main);

        tap(main.findViewById(R.id.llDrawerMenuIconContainer));
        tap(main.findViewById(R.id.liCardsInfo));
        View form = addCard(main);
        // Each of the three values is meant to fail its own field's check, so the loop below
        // expects every field to show the error colour.
        fill(form, "4111111111111112", "13/25", "12");
        int error = ContextCompat.getColor(main, R.color.theme_text_color_error);
        for (int id : new int[]{R.id.edCardNum, R.id.edExpDate, R.id.edCVV})
            assertEquals(error, ((EditText) form.findViewById(id)).getCurrentTextColor());
        // With invalid fields, add leads to the warning and not to a bind attempt.
        tap(form.findViewById(R.id.btnAdd));
        waitFor("warning", () -> texts(main.getWindow().getDecorView()).contains("Check the card number, the expiry date and the CVV"));
        fill(form, "4111111111111111", "12/30", "123");
        for (int id : new int[]{R.id.edCardNum, R.id.edExpDate, R.id.edCVV})
            assertTrue(((EditText) form.findViewById(id)).getCurrentTextColor() != error);
        tap(form.findViewById(R.id.btnAdd));
        // These values pass the field checks, but the billing refuses the bind because the answers
        // have not yet been set.
        waitFor("not bound", () -> texts(main.getWindow().getDecorView()).contains("Card not bound"));

        // the billing binds the card only when the test says so; the order is then paid by it
        Billing.setAnswers(false, true);
        // addCard starts again from the payment choice, so the refused bind must have left that
        // screen showing.
        form = addCard(main);
        fill(form, "4111111111111111", "12/30", "123");
        tap(form.findViewById(R.id.btnAdd));
        // The new row's label ends in the last four digits of the number typed into the form.
        waitFor("bound card listed", () -> shown(main) instanceof frmChoosePayment && showing(main, "Card **** 1111"));
        tapRow(main, "Card **** 1111");
        waitFor("order screen", () -> shown(main) instanceof frmMainWithMap);
        // The masked number comes from the composing order itself, which proves that choosing the
        // row attached the card to the order.
        assertEquals("**** 1111", Session.getInstance().getOrderManager().getComposingOrder().getCard().getMaskedPan());

        String ref = OrdersTest.placeOrder(main);
        waitFor("offered car", () -> shown(main) instanceof frmSearchingForAutoChooseConfirm);
        tap(shown(main).requireView().findViewById(R.id.btnOK));
        // Waits on the order item's raw state value and not on a screen, so the test knows the
        // trip has started before it checks the status text.
        waitFor("on the trip", () -> Session.getInstance().getOrderManager().getOrderItem(ref).info().getState() == 4);
        waitFor("payment required", () -> shown(main) instanceof frmMainWithMap
                && text(shown(main).requireView(), R.id.tvStatus).equals("Payment required"));
        // In this setup the payment check for a card-paid trip ends in "Payment failed".
        tap(shown(main).requireView().findViewById(R.id.btnCheckPayment));
        waitFor("payment failed", () -> text(shown(main).requireView(), R.id.tvStatus).equals("Payment failed"));
    }
}
