/*
 * Checks how the bonus balance from the stored client config reaches the drawer menu, the bar on
 * the pickup map and the bonus dialog. changeConfig rewrites the stored config through its Gson
 * JSON tree, so a test can change one nested field mid-run without building a whole new config by
 * hand. The second test depends on its order of steps: the switch is turned on and confirmed
 * first, the balance is zeroed only afterwards, and then a click on the bar opens the invite
 * screen instead of the dialog.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.function.Consumer;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/** A district with bonus on and coupons off (coupons take the bar's and the balance item's place). */
public class BonusTest extends AppTestBase {
    /** Stores the current config with the change made to its JSON form. */
    private static void changeConfig(Consumer<JsonObject> change) {
        Settings settings = Session.getInstance().getSettings();
        Gson gson = new Gson();
        // Serialising to a JsonObject lets the consumer edit any nested property by name. fromJson
        // then builds a new ParamRespConfig in which every field the consumer left alone keeps its
        // old value.
        JsonObject json = gson.toJsonTree(settings.getCurrentConfig()).getAsJsonObject();
        change.accept(json);
        // Saving through Settings makes the edited object the current config for everything that
        // reads it after this call.
        settings.setAndSaveCurrentConfig(gson.fromJson(json, ParamRespConfig.class));
    }

    @Test
    public void menuShowsTheBalanceTheBarShowsAndTheDialogOffersTheSwitch() {
        // The second argument picks the district whose config the class comment describes.
        registerUser("+79001230012", 3);
        // the balance changes on the server after the config was stored: the start loads it again
        Session.getInstance().getApi().registerPromoCode(Session.getInstance().getSettings().getAuthRec(), "SPRING25");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);

        // The item is expected to be visible straight away, but its text may arrive only after the
        // start reloads the balance, so only the text is waited for.
        assertEquals(View.VISIBLE, main.findViewById(R.id.liBonusAccount).getVisibility());
        waitFor("balance in the menu", () -> texts(main.findViewById(R.id.liBonusAccount)).contains("Bonus balance: 175"));
        waitFor("bonus bar", () -> main.findViewById(R.id.llBonus).getVisibility() == View.VISIBLE
                && texts(main.findViewById(R.id.frameBonus)).contains("Bonus: 175"));

        main.findViewById(R.id.frameBonus).performClick();
        // getLatestDialog returns the most recently created dialog, so this only works because the
        // click above created it synchronously.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bonus balance: 175"));
        assertTrue(dialog.findViewById(R.id.swUseBonus) instanceof SwitchCompat);
    }

    @Test
    public void afterTheOrderCheckTheSwitchIsOnOfferAndStoredAndAZeroBalanceOpensInviteFriends() {
        registerUser("+79001230031", 3);
        frmRedirect main = follow("https://taxi.example.org/order?start_latitude=55.7510"
                + "&start_longitude=37.6170&from_address=Central%20Avenue%201");
        ComposingOrderData order = Session.getInstance().getOrderManager().getComposingOrder();
        waitFor("order check", () -> order.getEstimCostInfo() != null);

        main.findViewById(R.id.frameBonus).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No promo code is registered in this test, so the balance is 150 here and not the 175 of
        // the first test.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bonus balance: 150. "));
        SwitchCompat sw = dialog.findViewById(R.id.swUseBonus);
        assertTrue(sw.isEnabled());
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The method reference is the condition: it holds once the composing order's withbonus
        // flag is true, which proves the positive button stored the switch state.
        waitFor("bonus use stored", order::getWithbonus);

        // A balance of zero in clientInfo is what makes the next click on the bar go to the invite
        // screen instead of the dialog.
        changeConfig(json -> json.getAsJsonObject("clientInfo").addProperty("bonusSum", 0));
        // Moves the wall clock one second past uptime before the bar is clicked again.
        // CouponsTest.openCoupons takes the same step before every menu click.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        main.findViewById(R.id.frameBonus).performClick();
        // startNext returns the activity that the click started, and that activity has to be
        // frmInviteFriends.
        assertTrue(startNext(main) instanceof frmInviteFriends);
    }
}
