/*
 * Kotlin no-argument callback that keeps a frmInviteFriends and, on each invoke, runs its
 * copyPromoCodeAction and then returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class InviteFriendsCopyPromoCodeCall implements Function0 {
    public InviteFriendsCopyPromoCodeCall(frmInviteFriends target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.copyPromoCodeAction();
        return null;
    }

    public final frmInviteFriends target;
}
