package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/** J12: bonus on in the config (coupons off, since coupons take the bar's and the balance item's place). */
public class BonusTest extends AppTestBase {
    private static void withCouponsOff() {
        Settings settings = Session.getInstance().getSettings();
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(settings.getCurrentConfig()).getAsJsonObject();
        json.addProperty("couponEnabled", false);
        settings.setAndSaveCurrentConfig(gson.fromJson(json, ParamRespConfig.class));
    }

    @Test
    public void menuShowsTheBalanceTheBarShowsAndTheDialogOffersTheSwitch() {
        registerUser("+79001230012");
        withCouponsOff();
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);

        assertEquals(View.VISIBLE, main.findViewById(R.id.liBonusAccount).getVisibility());
        assertTrue(texts(main.findViewById(R.id.liBonusAccount)).contains("Bonus balance: 150"));
        waitFor("bonus bar", () -> main.findViewById(R.id.llBonus).getVisibility() == View.VISIBLE
                && texts(main.findViewById(R.id.frameBonus)).contains("Bonus: 150"));

        main.findViewById(R.id.frameBonus).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bonus balance: 150"));
        assertTrue(dialog.findViewById(R.id.swUseBonus) instanceof SwitchCompat);
    }
}
