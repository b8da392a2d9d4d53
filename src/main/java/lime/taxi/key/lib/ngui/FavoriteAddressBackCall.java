/*
 * Lets Kotlin code that expects a no-argument lambda run the favourite-address screen's back
 * handling on the held target.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmFavoriteAddress.onBackClicked and
 * always returns null.
 */
public final class FavoriteAddressBackCall implements Function0 {
    public final frmFavoriteAddress target;

    public FavoriteAddressBackCall(frmFavoriteAddress target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onBackClicked();
        return null;
    }
}
