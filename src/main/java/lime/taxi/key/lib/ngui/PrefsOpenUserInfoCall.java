package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmPrefs.onEditClicked and returns null.
 */
public final class PrefsOpenUserInfoCall implements Function0 {
    public final frmPrefs prefs;

    public PrefsOpenUserInfoCall(frmPrefs prefs) {this.prefs = prefs;}

    @Override
    public final Object invoke() {
        prefs.onEditClicked();
        return null;
    }
}
