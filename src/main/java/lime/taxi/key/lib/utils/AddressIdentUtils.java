/*
 * Compares a favourite's description with the localized home and work strings, so matching follows
 * the app's current language.
 */
package lime.taxi.key.lib.utils;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * Tells the home and work favourites apart by their description (ident).
 */
public final class AddressIdentUtils {
    private AddressIdentUtils() {
    }

    public static boolean isHomeIdent(String ident) {
        // The match is exact and case-sensitive; null never matches.
        return ident != null && ident.equals(ClientApplication.getInstance().getString(R.string.addr_descr_house));
    }

    public static boolean isWorkIdent(String ident) {
        return ident != null && ident.equals(ClientApplication.getInstance().getString(R.string.addr_descr_work));
    }
}
