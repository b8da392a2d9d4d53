package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runRestoreAddress and returns null.
 */
public final class RedirectRestoreAddressCall implements Function0 {
    public RedirectRestoreAddressCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runRestoreAddress();
        return null;
    }

    public final frmRedirect target;
}
