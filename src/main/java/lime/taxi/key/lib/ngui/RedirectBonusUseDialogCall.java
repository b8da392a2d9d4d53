package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runShowBonusUseDialog and returns
 * null.
 */
public final class RedirectBonusUseDialogCall implements Function0 {
    public RedirectBonusUseDialogCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runShowBonusUseDialog();
        return null;
    }

    public final frmRedirect target;
}
