package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenTripHistory and returns null.
 */
public final class RedirectTripHistoryCall implements Function0 {
    public RedirectTripHistoryCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenTripHistory();
        return null;
    }

    public final frmRedirect target;
}
