package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.callOpenPromoCode and returns null.
 */
public final class RedirectPromoCodeCall implements Function0 {
    public RedirectPromoCodeCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.callOpenPromoCode();
        return null;
    }

    public final frmRedirect target;
}
