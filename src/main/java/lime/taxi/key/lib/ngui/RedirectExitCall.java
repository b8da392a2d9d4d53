/*
 * Lets Kotlin code that expects a no-argument lambda close the drawer and exit through the held
 * frmRedirect.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runCloseDrawerAndExit and returns null.
 */
public final class RedirectExitCall implements Function0 {
    public final frmRedirect target;

    public RedirectExitCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runCloseDrawerAndExit();
        return null;
    }
}
