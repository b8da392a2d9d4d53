/*
 * Exercises the preferences screen opened from the pickup map and the frmUserInfo profile editor,
 * against the server the base class runs. Every test registers the same phone. It then either
 * writes prefs on the server through the API or stores a profile locally with storeProfile, so
 * that the screens have data to show. The tests check the displayed values, the district choice
 * and how it rewrites the menu, logout, field validation and saving. They also cover a stopped
 * server and an auth key the server does not know. latestAlert idles the main looper before it
 * reads the newest dialog, so a dialog that a click posts has already been created.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.UserProfile;

/** Preferences and the profile editor. */
public class PrefsTest extends AppTestBase {
    /**
     * One phone number is shared by every test, and the screens must show it as +7 900 123-45-67.
     */
    private static final String PHONE = "+79001234567";

    @Test
    public void preferencesShowProfileSaveDistrictAndExit() {
        registerUser(PHONE);
        Settings settings = Session.getInstance().getSettings();
        // Sets the e-mail on the server before launch, so the preferences screen must show the
        // server's value, not a locally stored one.
        ParamReqUpdateUserPrefs req = new ParamReqUpdateUserPrefs(settings.getAuthRec());
        req.getUserPreferencesMap().put("email", "ann@example.com");
        Session.getInstance().getApi().updateUserPrefs(req);

        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.findViewById(R.id.liPreferences).performClick();
        // The wait includes the e-mail text because the fragment can appear before the server
        // prefs have arrived.
        waitFor("preferences with the server's e-mail", () -> shown(main) instanceof frmPrefs
                && texts(shown(main).getView()).contains("ann@example.com"));
        View root = shown(main).getView();
        List<String> shownTexts = texts(root);
        for (String s : new String[]{"+7 900 123-45-67", "Name not specified", "E-mail not confirmed",
                "1.0", "Northfield"})
            assertTrue(s + " in " + shownTexts, shownTexts.contains(s));

        // llAddItems holds extra menu entries. The starting district gives two, and after
        // switching to Lakeside the wait below expects none.
        ViewGroup extraItems = main.findViewById(R.id.llAddItems);
        assertEquals(2, extraItems.getChildCount());
        root.findViewById(R.id.liPrefDistrict).performClick();
        waitFor("districts sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        clickRow(ShadowDialog.getLatestDialog(), "Lakeside");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(root).contains("Lakeside"));
        // A fresh Settings reads the stored config, which shows that the chosen district was saved
        // and not only displayed; its index must be 2.
        assertEquals(2, new Settings(RuntimeEnvironment.getApplication()).getCurrentConfig().getDistrictInfo().getIdx());
        waitFor("Northfield's pages gone from the menu", () -> extraItems.getChildCount() == 0);

        root.findViewById(R.id.btnExit).performClick();
        AlertDialog ask = latestAlert("Log out of your account?");
        // The negative button is the one that confirms the logout here. After the looper idles,
        // the next started activity must be frmRegister and the settings must no longer be
        // registered.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(frmRegister.class.getName(), next.getComponent().getClassName());
        assertFalse(settings.isRegistered());
    }

    @Test
    public void editProfilePrefilledCheckedAndSaved() {
        registerUser(PHONE);
        Settings settings = Session.getInstance().getSettings();
        // The profile is stored only locally, so the editor's prefilled fields must come from
        // Settings.
        storeProfile("Ann", "ann@example.com", false);

        frmUserInfo screen = Robolectric.buildActivity(frmUserInfo.class).setup().get();
        EditText name = screen.findViewById(R.id.edUserName);
        EditText email = screen.findViewById(R.id.edEmail);
        assertEquals("+7 900 123-45-67", ((TextView) screen.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.com", email.getText().toString());

        // Tapping the phone offers a logout, and the dialog is dismissed so the editor stays open
        // for the checks that follow.
        screen.findViewById(R.id.tvPhone).performClick();
        latestAlert("Log out of your account?").dismiss();

        // An empty name and an incomplete e-mail each put an error on their own TextInputLayout
        // after a single OK click.
        name.setText("");
        email.setText("bob@");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals("Enter your name", String.valueOf(((TextInputLayout) screen.findViewById(R.id.layUserName)).getError()));
        assertEquals("Incorrect e-mail", String.valueOf(((TextInputLayout) screen.findViewById(R.id.layEmail)).getError()));

        name.setText("Bob");
        email.setText("bob@example.com");
        // Advances the main looper by 600 ms before the second OK, the same pause the registration
        // test uses before its OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.btnOK).performClick();
        waitFor("screen closed", screen::isFinishing);
        // Saving must reach both the server, read back here through getUserPrefs, and the UserInfo
        // stored in Settings.
        UserProfile stored = Session.getInstance().getApi().getUserPrefs(settings.getAuthRec()).getUserProfile();
        assertEquals("Bob", stored.getUserName());
        assertEquals("bob@example.com", stored.getEmail());
        assertEquals("Bob", settings.getUserInfo().getUserProfile().getUserName());
    }

    @Test
    public void offlinePreferencesShowTheStoredProfileAndADistrictsError() {
        registerUser(PHONE);
        storeProfile("Ann", "ann@example.com", false);
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        // The server is stopped after the map has loaded, so the preferences screen can only show
        // the stored profile, and a profile stored with needConfirm false must show no
        // not-confirmed notice.
        server.stop();
        main.findViewById(R.id.liPreferences).performClick();
        waitFor("preferences", () -> shown(main) instanceof frmPrefs);
        View root = shown(main).getView();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shownTexts = texts(root);
        assertTrue(shownTexts.toString(), shownTexts.contains("Ann") && shownTexts.contains("ann@example.com"));
        assertFalse(shownTexts.contains("E-mail not confirmed"));

        root.findViewById(R.id.liPrefDistrict).performClick();
        // With no server the district list cannot load, and this is reported as a toast instead of
        // a sheet.
        waitFor("districts error", () -> "Could not load the districts".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileOfAnUnknownUserIsRefusedAndTheScreenStays() {
        // The user exists on the server, but the settings carry a key the server never issued, so
        // the profile save is refused.
        server.registerUser(PHONE, 1);
        Session.getInstance().getSettings().setAuth(PHONE, "unknown-key");
        storeProfile("Ann", "", false);
        frmUserInfo screen = Robolectric.buildActivity(frmUserInfo.class).setup().get();
        ((EditText) screen.findViewById(R.id.edEmail)).setText("ann@example.com");
        screen.findViewById(R.id.btnOK).performClick();
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null);
        latestAlert("Not authorized");
        // After a refusal the editor must stay open.
        assertFalse(screen.isFinishing());
    }

    // --- helpers ---

    private static void storeProfile(String name, String email, boolean needConfirm) {
        // Replaces only the profile inside the stored UserInfo and then saves the whole record
        // back through Settings.
        Settings settings = Session.getInstance().getSettings();
        UserInfo info = settings.getUserInfo();
        info.setUserProfile(new UserProfile(name, email, needConfirm));
        settings.setAndSaveUserInfo(info);
    }

    /**
     * Asserts that the newest dialog is a showing AlertDialog whose texts contain the message,
     * then returns it. The looper is idled first so that a dialog posted by the preceding click
     * already exists.
     */
    private static AlertDialog latestAlert(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", d instanceof AlertDialog && d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains(message));
        return (AlertDialog) d;
    }

}
