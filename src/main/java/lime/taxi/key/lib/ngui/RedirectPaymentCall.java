package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenPaymentFromDrawer and returns
 * null.
 */
public final class RedirectPaymentCall implements Function0 {
    public RedirectPaymentCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenPaymentFromDrawer();
        return null;
    }

    public final frmRedirect target;
}
