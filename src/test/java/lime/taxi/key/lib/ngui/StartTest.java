/*
 * Checks the two ways frmRedirect can start: with no registration it starts frmRegister, whose
 * fragments include the phone step, and a registered user gets the pickup map with the drawer menu
 * icon visible.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** The start from frmTop. */
public class StartTest extends AppTestBase {
    @Test
    public void newInstallOpensTheRegistrationPhoneScreen() {
        frmRedirect main = launch();
        frmRegister register = startNext(main);
        // The phone step is looked for among all fragments, not only the one in the container.
        waitFor("phone screen", () -> register.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof frmRegisterPhone));
    }

    @Test
    public void registeredUserGetsThePickupMapWithTheMenuIcon() {
        registerUser("+79001234567");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDrawerMenuIconContainer).getVisibility());
    }
}
