/*
 * Kotlin no-argument callback that keeps a frmInputPromoCode and, on each invoke, runs its
 * finishActivityAction and then returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class InputPromoCodeFinishCall implements Function0 {
    public final frmInputPromoCode target;

    public InputPromoCodeFinishCall(frmInputPromoCode target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.finishActivityAction();
        return null;
    }
}
