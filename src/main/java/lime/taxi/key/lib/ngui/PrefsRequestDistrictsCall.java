package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmPrefs.onDistrictRowClicked and returns null.
 */
public final class PrefsRequestDistrictsCall implements Function0 {
    public PrefsRequestDistrictsCall(frmPrefs prefs) {this.prefs = prefs;}

    @Override
    public final Object invoke() {
        prefs.onDistrictRowClicked();
        return null;
    }

    public final frmPrefs prefs;
}
