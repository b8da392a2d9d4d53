package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runConfirmNewOrder and returns null.
 */
public final class RedirectConfirmNewOrderCall implements Function0 {
    public RedirectConfirmNewOrderCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runConfirmNewOrder();
        return null;
    }

    public final frmRedirect target;
}
