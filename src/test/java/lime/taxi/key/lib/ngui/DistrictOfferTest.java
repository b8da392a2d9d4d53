/*
 * Checks the dialog that offers to switch to the district where the device is located, when that
 * district is not the user's current one. offer waits for the newest dialog to be a showing
 * AlertDialog and checks its message, and both tests start from it. Accepting changes the stored
 * district index from 1 to 2. Declining keeps 1, and showing the pickup map again does not bring
 * the offer back.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.service.Session;

/** The offer of the located district. */
public class DistrictOfferTest extends AppTestBase {

    private static AlertDialog offer(frmRedirect main) {
        // The dialog appears some time after launch, so the wait checks both that it is an
        // AlertDialog and that it is showing.
        waitFor("offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You seem to be in Lakeside. Switch to this district?",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    @Test
    public void anotherLocatedDistrictIsOfferedAndAcceptingSavesIt() {
        locate(56.8381, 60.6051);
        registerUser("+79001234001");
        frmRedirect main = launch();
        AlertDialog d = offer(main);
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // The stored district index changes when the button is pressed, before the address screen
        // updates.
        assertEquals(2, Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
        waitFor("address", () -> showing(main, "Lake Street 5"));
    }

    @Test
    public void decliningKeepsTheDistrictAndItIsNotOfferedAgain() {
        locate(56.8381, 60.6051);
        registerUser("+79001234002");
        frmRedirect main = launch();
        tap(offer(main).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());

        // the same district is offered once: the check on the next return to the map offers nothing
        waitFor("address", () -> showing(main, "Lake Street 5"));
        // Holding this reference lets the final assert compare by identity, because any new dialog
        // would take its place as the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(main.findViewById(lime.taxi.key.id181.R.id.liFavorites));
        waitFor("favourites", () -> shown(main) instanceof frmFavoriteAddress);
        tap(main.findViewById(lime.taxi.key.id181.R.id.llBack));
        waitFor("map", () -> shown(main) instanceof frmFromMap);
        // The condition is already true, so this call is used only for whatever waitFor does
        // before it tests the condition.
        waitFor("check", () -> true);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }
}
