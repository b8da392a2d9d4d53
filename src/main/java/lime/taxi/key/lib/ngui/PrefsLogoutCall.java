package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmPrefs.onLogoutConfirmed and returns null.
 */
public final class PrefsLogoutCall implements Function0 {
    public final frmPrefs prefs;

    public PrefsLogoutCall(frmPrefs prefs) {this.prefs = prefs;}

    @Override
    public final Object invoke() {
        prefs.onLogoutConfirmed();
        return null;
    }
}
