package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmFavoriteAddress.refreshAddressesAction and
 * always returns null.
 */
public final class FavoriteAddressRefreshCall implements Function0 {
    public final frmFavoriteAddress target;

    public FavoriteAddressRefreshCall(frmFavoriteAddress target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.refreshAddressesAction();
        return null;
    }
}
