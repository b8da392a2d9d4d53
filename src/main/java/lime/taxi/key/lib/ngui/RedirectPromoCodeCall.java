package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenPromoCode and returns null.
 */
public final class RedirectPromoCodeCall implements Function0 {
    public RedirectPromoCodeCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenPromoCode();
        return null;
    }

    public final frmRedirect target;
}
