package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;

/** The menu items of J12-J17 follow the config: district 2 has bonus, coupons, cards and extra pages off. */
public class DrawerMenuTest extends AppTestBase {
    @Test
    public void aDistrictWithoutBonusCouponsAndCardsHidesTheirItemsAndTheBar() {
        String phone = "+79001230032";
        String key = server.registerUser(phone, 2);
        Settings settings = Session.getInstance().getSettings();
        settings.setAuth(phone, key);
        settings.setRegistered(true);
        settings.setAndSaveCurrentConfig(Session.getInstance().getApi().getConfig(settings.getAuthRec()));

        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        for (int id : new int[]{R.id.liBonusAccount, R.id.liBonusInviteFriends, R.id.liBonusRegisterPromocode,
                R.id.liCoupons, R.id.liCardsInfo, R.id.vDividerBonus, R.id.llBonus})
            assertEquals(main.getResources().getResourceEntryName(id), View.GONE, main.findViewById(id).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.llAddItems)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.liAboutTarrifs).getVisibility());
    }
}
