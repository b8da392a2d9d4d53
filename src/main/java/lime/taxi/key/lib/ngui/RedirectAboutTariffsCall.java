package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runShowAboutTariffs and returns null.
 */
public final class RedirectAboutTariffsCall implements Function0 {
    public final frmRedirect target;

    public RedirectAboutTariffsCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runShowAboutTariffs();
        return null;
    }
}
