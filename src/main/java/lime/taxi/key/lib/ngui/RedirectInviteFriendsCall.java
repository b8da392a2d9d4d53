package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenInviteFriends and returns null.
 */
public final class RedirectInviteFriendsCall implements Function0 {
    public final frmRedirect target;

    public RedirectInviteFriendsCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenInviteFriends();
        return null;
    }
}
