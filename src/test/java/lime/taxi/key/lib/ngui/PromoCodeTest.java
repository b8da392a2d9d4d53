/*
 * Covers entering a promo code from the menu. Empty input is rejected in the field, while an
 * unknown code and an accepted code are both answered in dialogs. An accepted code must raise the
 * bonus balance on the server and in the menu. A second test opens the app through a promo link,
 * expects the code prefilled on the input screen, and checks the error shown when the server
 * cannot be reached. The shared steps are submit, which types a code and taps OK, and dialogText,
 * which reads the newest dialog.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;

/** Menu -> Promo code. */
public class PromoCodeTest extends AppTestBase {
    private static void submit(frmInputPromoCode screen, String code) {
        // Before typing, sets the wall clock one second past the current uptime, and this is
        // repeated for every submission in a test.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        ((EditText) screen.findViewById(R.id.edPromoCode)).setText(code);
        screen.findViewById(R.id.btnOK).performClick();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Joins all texts of the newest dialog with "|". A missing or closed dialog gives an empty
        // string, so a contains check keeps failing until a dialog is actually showing.
        return d == null || !d.isShowing() ? "" : String.join("|", texts(d.getWindow().getDecorView()));
    }

    @Test
    public void emptyOrUnknownCodeShowsTheErrorAndAKnownOneIsAccepted() {
        registerUser("+79001230014", 3);
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.findViewById(R.id.liBonusRegisterPromocode).performClick();
        frmInputPromoCode screen = startNext(main);

        // The empty-code error is read straight after the click, with no wait, from the promo
        // field's layout.
        submit(screen, "");
        assertEquals(screen.getString(R.string.frminputpromocode_incorrectpromocode),
                ((TextInputLayout) screen.findViewById(R.id.layPromoCode)).getError().toString());

        submit(screen, "NOSUCHCODE");
        waitFor("unknown code error", () -> dialogText().contains("Unknown promo code"));
        // Dismissing this dialog makes dialogText return an empty string until the next dialog
        // shows, so the following wait cannot match the old one.
        ShadowDialog.getLatestDialog().dismiss();

        // The code is accepted even with surrounding spaces and in lower case.
        submit(screen, " welcome ");
        waitFor("accepted", () -> dialogText().contains("Promo code accepted: 100 bonus points."));
        Settings settings = Session.getInstance().getSettings();
        // The bonus sum is 250 after the 100 points were added, so the user started at 150, and
        // the menu label must show the same 250.
        assertEquals(250, Session.getInstance().getApi().getConfig(settings.getAuthRec()).getClientInfo().getBonusSum(), 0.001);
        waitFor("new balance in the menu", () -> texts(main.findViewById(R.id.liBonusAccount)).contains("Bonus balance: 250"));
    }

    @Test
    public void aCodeFromALinkIsOfferedOnResumeOnceAndANetworkFailureShowsTheError() {
        registerUser("+79001230024");
        // The code in the link's path appears upper-cased in the field, and getPromoCode is null,
        // so the code is not left in settings once it has been offered.
        frmRedirect main = follow("https://taxi.example.org/promo/spring25");
        frmInputPromoCode screen = startNext(main);
        assertEquals("SPRING25", ((EditText) screen.findViewById(R.id.edPromoCode)).getText().toString());
        assertNull(Session.getInstance().getSettings().getPromoCode());

        // With the server stopped, OK on the prefilled code must show the common app error.
        server.stop();
        screen.findViewById(R.id.btnOK).performClick();
        waitFor("connection error", () -> dialogText().contains(screen.getString(R.string.app_error_common)));
    }
}
