/*
 * Asserts that in district 2 the drawer items, divider and bar for bonus, coupons, promo code,
 * invite friends and cards are gone, that no extra page items were added, and that the tariffs
 * item still shows.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** The extra menu items (bonus, coupons, promo code, invite friends, cards, web pages) follow the config: district 2 has bonus, coupons, cards and extra pages off. */
public class DrawerMenuTest extends AppTestBase {
    @Test
    public void aDistrictWithoutBonusCouponsAndCardsHidesTheirItemsAndTheBar() {
        registerUser("+79001230032", 2);
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        for (int id : new int[]{R.id.liBonusAccount, R.id.liBonusInviteFriends, R.id.liBonusRegisterPromocode,
                R.id.liCoupons, R.id.liCardsInfo, R.id.vDividerBonus, R.id.llBonus})
            assertEquals(main.getResources().getResourceEntryName(id), View.GONE, main.findViewById(id).getVisibility());
        // No children in the container means the config added no extra web page items.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.llAddItems)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.liAboutTarrifs).getVisibility());
    }
}
