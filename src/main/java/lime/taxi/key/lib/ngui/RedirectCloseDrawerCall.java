package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runCloseDrawer and returns null.
 */
public final class RedirectCloseDrawerCall implements Function0 {
    public final frmRedirect target;

    public RedirectCloseDrawerCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runCloseDrawer();
        return null;
    }
}
