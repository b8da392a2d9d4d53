/*
 * Immutable search mode holding one address ident fixed at construction. It is Serializable so it
 * can travel in fragment arguments. isFavorite compares the ident with IDENT_FAVORITE and is false
 * for a null ident.
 */
package lime.taxi.key.lib.ngui.suggest;

import java.io.Serializable;

/**
 * Search mode "choose one address": the ident of the order's address slot it fills
 * ("ident_favorite" for a new favourite).
 */
public class SearchModeOne implements Serializable {
    public static final String IDENT_FAVORITE = "ident_favorite";

    private final String addressIdent;

    public SearchModeOne(String addressIdent) {
        this.addressIdent = addressIdent;
    }

    public String getAddressIdent() {
        return addressIdent;
    }

    public boolean isFavorite() {
        return IDENT_FAVORITE.equals(addressIdent);
    }
}
