/*
 * Kotlin no-argument callback that keeps a frmFavoriteAddress and, on each invoke, runs its
 * onRestartSearchClicked and returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class FavoriteAddressRestartSearchCall implements Function0 {
    public FavoriteAddressRestartSearchCall(frmFavoriteAddress target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onRestartSearchClicked();
        return null;
    }

    public final frmFavoriteAddress target;
}
