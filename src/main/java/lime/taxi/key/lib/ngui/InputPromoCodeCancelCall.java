/*
 * Kotlin no-argument callback that keeps a frmInputPromoCode and, on each invoke, runs its
 * finishFromCancelAction and then returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class InputPromoCodeCancelCall implements Function0 {
    public final frmInputPromoCode target;

    public InputPromoCodeCancelCall(frmInputPromoCode target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.finishFromCancelAction();
        return null;
    }
}
