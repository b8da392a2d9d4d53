/*
 * Opens invite friends from the drawer and checks the screen against the inviter code in the
 * stored config. The screen shows that code, a tap on the code copies it to the clipboard, and the
 * invite button starts a chooser whose wrapped share intent has a subject and text containing the
 * code.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.service.Session;

/** Menu -> Invite friends. */
public class InviteFriendsTest extends AppTestBase {
    @Test
    public void showsTheInviteTextAndCodeCopiesItAndSharesIt() {
        registerUser("+79001230015");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.findViewById(R.id.liBonusInviteFriends).performClick();
        frmInviteFriends invite = startNext(main);

        String code = Session.getInstance().getSettings().getCurrentConfig().getClientInfo().getRefInviterCode();
        // The code must not be empty, because an empty string would make the contains checks below
        // pass whatever the screen showed.
        assertTrue(code != null && !code.isEmpty());
        assertEquals(code, ((TextView) invite.findViewById(R.id.tvPromoCode)).getText().toString());
        assertTrue(texts(invite.findViewById(R.id.tvInfoInvite)).get(0).startsWith("You get 50 bonus points"));

        invite.findViewById(R.id.tvPromoCode).performClick();
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip has to contain the code, which proves the tap copied
        // it.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains(code));

        invite.findViewById(R.id.btnInvite).performClick();
        // The started intent is the chooser. The share intent the user would pick a target for is
        // carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Invite friends", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Enter my code " + code));
    }
}
