package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmChooseOnMap.onOkClickedUnit and returns null.
 */
public final class ChooseOnMapOkCall implements Function0 {
    public final frmChooseOnMap target;

    public ChooseOnMapOkCall(frmChooseOnMap target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onOkClickedUnit();
        return null;
    }
}
