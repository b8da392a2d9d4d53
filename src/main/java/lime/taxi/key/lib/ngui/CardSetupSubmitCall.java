/*
 * Kotlin no-argument callback that keeps a frmCardSetupAdd and, on each invoke, runs its
 * onSubmitClicked and returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class CardSetupSubmitCall implements Function0 {
    public CardSetupSubmitCall(frmCardSetupAdd target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onSubmitClicked();
        return null;
    }

    public final frmCardSetupAdd target;
}
