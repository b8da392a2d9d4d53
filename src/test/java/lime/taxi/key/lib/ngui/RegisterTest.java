/*
 * Walks the registration inside frmRegister. Its fragment container moves from the phone step to
 * the PIN step and then to the name and e-mail step, after which the main window opens. Every test
 * uses one number, made from the +374 country and the national digits typed in. The helpers read
 * the current step fragment, type one character at a time, idle the main looper for fixed spans,
 * and move the stored PIN send time back through reflection so the resend countdown ends without
 * real waiting. server.lastPin returns the PIN the server issued for the number.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.userprefs.UserPrefsState;
import lime.taxi.taxiclient.webAPIv2.UserProfile;

/** Phone, PIN, name and e-mail: the registration from a new install. */
public class RegisterTest extends AppTestBase {
    /**
     * The full number that the +374 choice and the typed 77123456 produce, and the key under which
     * lastPin looks up the issued PIN.
     */
    private static final String PHONE = "+37477123456";

    @Test
    public void phonePickedCountryFormattedAndSubmitted() {
        frmRegister reg = openRegister();
        View root = current(reg).getView();
        TextView code = root.findViewById(R.id.tvPhoneCode);
        // Before any country is picked, the code shows +7.
        assertEquals("+7", code.getText().toString());

        root.findViewById(R.id.llChooseCountry).performClick();
        clickRow(ShadowDialog.getLatestDialog(), "+374");
        assertEquals("+374", code.getText().toString());

        // Five national digits are too few, so submit returns the phone error. Four more digits
        // complete the number, which the field formats as 77 123456.
        type(root.findViewById(R.id.edPhone), "77123");
        assertEquals("Incorrect phone number", submit(root));
        type(root.findViewById(R.id.edPhone), "4567");
        assertEquals("77 123456", ((EditText) root.findViewById(R.id.edPhone)).getText().toString().trim());

        submit(root);
        waitFor("PIN screen", () -> current(reg) instanceof frmRegisterPinCode);
        assertNotNull(server.lastPin(PHONE));
    }

    @Test
    public void pinWrongThenResendOrCallThenRightOpensNameStep() throws Exception {
        frmRegister reg = toPinScreen();
        View root = current(reg).getView();
        // The SMS message separates the country code and the digit groups with non-breaking
        // spaces.
        assertTrue(texts(root).toString(), texts(root).contains("We sent a code by SMS to +374\u00a077\u00a0123456"));

        String pin = server.lastPin(PHONE);
        // Picks a PIN that is sure to be wrong: 1111 if the issued PIN is 0000, and 0000
        // otherwise.
        typePin(reg, pin.equals("0000") ? "1111" : "0000");
        TextInputLayout lay = root.findViewById(R.id.layPinCode);
        waitFor("wrong PIN error", () -> lay.getError() != null);
        assertEquals("Wrong PIN code", lay.getError().toString());
        // After 1.1 s of looper time, the wrong digits must be cleared from every cell.
        idle(1100);
        assertEquals("", pinDigits(root));

        // after the countdown resend opens the sheet
        assertTrue(texts(root).toString(), texts(root).toString().contains("You can ask for a new code in "));
        tapResendAfterTheCountdown(root);
        // Captures System.out during the resend because the new PIN is printed as "PIN for
        // <phone>: <pin>". The original stream is restored in finally even if the wait fails.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            clickRow(ShadowDialog.getLatestDialog(), "Send the SMS again");
            waitFor("new PIN logged", () -> log.toString().contains("PIN for " + PHONE + ": " + server.lastPin(PHONE)));
        } finally {
            System.setOut(out);
        }
        // A resend restarts the countdown, so the helper again sees the button disabled and moves
        // the send time back before the second choice.
        tapResendAfterTheCountdown(root);
        clickRow(ShadowDialog.getLatestDialog(), "Call the taxi");
        // "Call the taxi" starts an ACTION_DIAL intent for the given number, not a direct call.
        Intent dial = shadowOf(reg).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74950000001", dial.getDataString());

        // The most recently issued PIN, from the resend, is the one that is accepted.
        typePin(reg, server.lastPin(PHONE));
        waitFor("name step", () -> current(reg) instanceof frmRegisterUserInfo);
    }

    @Test
    public void nameAndEmailCheckedThenStoredAndMainWindowOpens() {
        frmRegister reg = toPinScreen();
        typePin(reg, server.lastPin(PHONE));
        waitFor("name step", () -> current(reg) instanceof frmRegisterUserInfo);
        View root = current(reg).getView();
        EditText name = root.findViewById(R.id.edUserName);
        EditText email = root.findViewById(R.id.edEmail);
        TextInputLayout layName = root.findViewById(R.id.layUserName);
        TextInputLayout layEmail = root.findViewById(R.id.layEmail);

        email.setText("ann@");
        root.findViewById(R.id.btnOK).performClick();
        assertEquals("Enter your name", String.valueOf(layName.getError()));
        assertEquals("Incorrect e-mail", String.valueOf(layEmail.getError()));

        // Spaces around the name are trimmed before it is stored, as the stored "Ann" shows.
        name.setText(" Ann ");
        email.setText("ann@example.com");
        idle(600);
        root.findViewById(R.id.btnOK).performClick();
        // waitForNext skips any intent without a component before it takes the main window.
        frmRedirect main = waitForNext(reg);
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        assertTrue(Session.getInstance().getSettings().isRegistered());
        UserProfile stored = Session.getInstance().getApi()
                .getUserPrefs(Session.getInstance().getSettings().getAuthRec()).getUserProfile();
        assertEquals("Ann", stored.getUserName());
        assertEquals("ann@example.com", stored.getEmail());
    }

    @Test
    public void phoneRefusesDigitsPastAValidNumberAndShowsAFailedSend() {
        frmRegister reg = openRegister();
        View root = current(reg).getView();
        EditText phone = root.findViewById(R.id.edPhone);
        // Eleven digits are typed but only the ten that form a valid +7 number are kept and
        // formatted, because the field refuses anything past a valid number.
        type(phone, "90012345678");
        assertEquals("900 123-45-67", phone.getText().toString().trim());

        // With the server stopped the send fails: submit returns the general error, the progress
        // bar is hidden again and the phone step stays current.
        server.stop();
        assertEquals("Something went wrong. Please try again.", submit(root));
        waitFor("progress hidden", () -> reg.findViewById(R.id.pbRegister).getVisibility() != View.VISIBLE);
        assertTrue(current(reg) instanceof frmRegisterPhone);
    }

    // --- helpers ---

    private static frmRegister openRegister() {
        // On a new install, launching frmRedirect starts frmRegister, which startNext takes from
        // the started intent.
        frmRedirect main = launch();
        frmRegister reg = startNext(main);
        waitFor("phone screen", () -> current(reg) instanceof frmRegisterPhone);
        return reg;
    }

    private frmRegister toPinScreen() {
        frmRegister reg = openRegister();
        View root = current(reg).getView();
        // Picks +374 and types the national digits so that the full number equals PHONE. The wait
        // also requires the PIN fragment's view, because typePin and pinDigits look inside it.
        root.findViewById(R.id.llChooseCountry).performClick();
        clickRow(ShadowDialog.getLatestDialog(), "+374");
        type(root.findViewById(R.id.edPhone), "77123456");
        submit(root);
        waitFor("PIN screen", () -> current(reg) instanceof frmRegisterPinCode
                && current(reg).getView() != null);
        return reg;
    }

    private static Fragment current(frmRegister reg) {
        // The registration steps replace one another in flRegisterContainer, so the fragment held
        // there is the current step.
        return reg.getSupportFragmentManager().findFragmentById(R.id.flRegisterContainer);
    }

    private static void type(EditText ed, String chars) {
        // Appends each character separately so that text watchers and the phone formatter react to
        // every keystroke, as they would to real typing.
        for (char c : chars.toCharArray()) ed.append(String.valueOf(c));
    }

    /** Taps OK on the phone screen; returns the error shown under the field. */
    private static String submit(View root) {
        root.findViewById(R.id.btnOK).performClick();
        // The 600 ms idle lets posted validation or the server reply set the error before it is
        // read; null means no error was shown.
        idle(600);
        CharSequence error = ((TextInputLayout) root.findViewById(R.id.layPhone)).getError();
        return error == null ? null : error.toString();
    }

    /** Types the digits into the focused PIN cell one by one, as the keyboard would. */
    private static void typePin(frmRegister reg, String pin) {
        ViewGroup cells = current(reg).getView().findViewById(R.id.llPasswordEditor);
        for (char c : pin.toCharArray()) {
            // Expects focus to move to the next cell after each digit, and falls back to the first
            // cell when nothing has focus.
            View focused = cells.findFocus();
            ((EditText) (focused != null ? focused : cells.getChildAt(0))).setText(String.valueOf(c));
        }
    }

    private static String pinDigits(View root) {
        ViewGroup cells = root.findViewById(R.id.llPasswordEditor);
        StringBuilder sb = new StringBuilder();
        // Concatenates the text of all cells, so an empty result means every cell was cleared.
        for (int i = 0; i < cells.getChildCount(); i++) sb.append(((EditText) cells.getChildAt(i)).getText());
        return sb.toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Resend stays disabled while the countdown runs; once it is over (sent 31 s ago) it is enabled and tapped. */
    private static void tapResendAfterTheCountdown(View root) throws Exception {
        View resend = root.findViewById(R.id.btnResend);
        // The first idle shows the button still disabled. Moving the send time 31 s into the past
        // and idling again lets the countdown finish and enables it.
        idle(1100);
        assertFalse(resend.isEnabled());
        setPinSentTime(System.currentTimeMillis() - 31000);
        idle(1100);
        assertTrue(resend.isEnabled());
        resend.performClick();
    }

    private static void setPinSentTime(long time) throws Exception {
        UserPrefsState state = Session.getInstance().getRegistration().getState();
        // pinCodeSentTime is a private field of UserPrefsState, so it is written through
        // reflection on the registration's current state.
        Field f = UserPrefsState.class.getDeclaredField("pinCodeSentTime");
        f.setAccessible(true);
        f.setLong(state, time);
    }

    /** Waits for the next screen the activity opens (the phone hint it asked for is skipped). */
    private static <T extends android.app.Activity> T waitForNext(android.app.Activity from) {
        // A started intent with no component, the phone hint, is consumed and the wait continues.
        // The first intent that has a component is left in place for startNext.
        waitFor("next activity", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        return startNext(from);
    }
}
