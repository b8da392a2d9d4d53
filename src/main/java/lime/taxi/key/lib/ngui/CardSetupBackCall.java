/*
 * Kotlin no-argument callback holding a frmCardSetupAdd; each invoke calls its onBackClicked and
 * returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class CardSetupBackCall implements Function0 {
    public final frmCardSetupAdd target;

    public CardSetupBackCall(frmCardSetupAdd target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onBackClicked();
        return null;
    }
}
