package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

/** J16: cards and payment. */
public class CardsTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void badCardIsMarkedBillingDoesNotBindAndThePaymentCheckFails() {
        registerUser("+79001234567");
        // an order of the last run that waits for payment (the stand-in never asks for payment itself)
        ParamRespOrderInfo due = new ParamRespOrderInfo();
        due.setRefId("R-PAY");
        due.setState(7);
        due.setCreatetime(System.currentTimeMillis());
        due.setAddressList(new ArrayList<>());
        Session.getInstance().getSettings().saveLastOrdersData(Collections.singletonList(due));
        frmRedirect main = launch();
        waitFor("order waiting for payment", () -> shown(main) instanceof frmMainWithMap);
        assertEquals("Payment required", text(shown(main).requireView(), R.id.tvStatus));

        main.findViewById(R.id.llDrawerMenuIconContainer).performClick();
        main.findViewById(R.id.liCardsInfo).performClick();
        waitFor("payment choice", () -> shown(main) instanceof frmChoosePayment);
        ListView choice = shown(main).requireView().findViewById(R.id.lvPayment);
        int last = choice.getAdapter().getCount() - 1;
        assertEquals("Add card", choice.getAdapter().getItem(last));
        shadowOf(choice).performItemClick(last);
        waitFor("card form", () -> shown(main) instanceof frmCardSetupAdd);

        View form = shown(main).requireView();
        EditText number = form.findViewById(R.id.edCardNum), expiry = form.findViewById(R.id.edExpDate), cvv = form.findViewById(R.id.edCVV);
        int error = ContextCompat.getColor(main, R.color.theme_text_color_error);
        number.setText("4111111111111112");
        expiry.setText("13/25");
        cvv.setText("12");
        assertEquals(error, number.getCurrentTextColor());
        assertEquals(error, expiry.getCurrentTextColor());
        assertEquals(error, cvv.getCurrentTextColor());
        form.findViewById(R.id.btnAdd).performClick();
        waitFor("warning", () -> texts(main.getWindow().getDecorView()).contains("Check the card number, the expiry date and the CVV"));

        number.setText("4111111111111111");
        expiry.setText("12/30");
        cvv.setText("123");
        assertTrue(number.getCurrentTextColor() != error && expiry.getCurrentTextColor() != error && cvv.getCurrentTextColor() != error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.btnAdd).performClick();
        waitFor("not bound", () -> texts(main.getWindow().getDecorView()).contains("Card not bound"));

        waitFor("back on the payment choice", () -> shown(main) instanceof frmChoosePayment);
        waitFor("back on the order screen", () -> {
            if (!(shown(main) instanceof frmMainWithMap)) main.onBackPressed();  // (first closes the drawer if still open)
            return shown(main) instanceof frmMainWithMap;
        });
        shown(main).requireView().findViewById(R.id.btnCheckPayment).performClick();
        waitFor("payment failed", () -> text(shown(main).requireView(), R.id.tvStatus).equals("Payment failed"));
    }
}
