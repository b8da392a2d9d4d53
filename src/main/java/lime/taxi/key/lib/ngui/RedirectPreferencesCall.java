package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRedirect.runOpenPreferences and returns null.
 */
public final class RedirectPreferencesCall implements Function0 {
    public final frmRedirect target;

    public RedirectPreferencesCall(frmRedirect target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.runOpenPreferences();
        return null;
    }
}
