package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenActiveTripHistory and always
 * returns null.
 */
public final class RedirectActiveTripHistoryCall implements Function0 {
    public final frmRedirect target;

    public RedirectActiveTripHistoryCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenActiveTripHistory();
        return null;
    }
}
