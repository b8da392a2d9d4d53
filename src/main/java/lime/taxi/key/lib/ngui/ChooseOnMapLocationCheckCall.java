package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmChooseOnMap.checkLocationUnit and always
 * returns null.
 */
public final class ChooseOnMapLocationCheckCall implements Function0 {
    public ChooseOnMapLocationCheckCall(frmChooseOnMap target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.checkLocationUnit();
        return null;
    }

    public final frmChooseOnMap target;
}
