/*
 * Holds the address being chosen and the favourite being edited, guarded by the object's lock.
 * isCommentRequired and createSearchFragment work as a pair: the first records the address and
 * whether comments are wanted, and the second opens the comment screen until that address has a
 * comment. setFavoriteAddress and startEditing reuse selectedAddress, so the chosen address and a
 * favourite's address share one slot. addressOf rebuilds addresses from their serialized form for
 * this class and for the history store.
 */
package lime.taxi.key.lib.ngui.address.provider;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.LimePlaceAddress;
import lime.taxi.key.lib.ngui.suggest.SearchModeOne;
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedEmptyAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/**
 * The state of choosing an address (one per Settings): the address chosen last, whether it still
 * needs its comment, and the favourite being added (its description and address). It also
 * creates the search screen, or the comment screen while a comment is pending.
 */
public class AddressProvider {
    private Address selectedAddress;
    /**
     * Set from the config in isCommentRequired; startEditing, setFavoriteAddress and clear turn it
     * off.
     */
    private boolean commentNeeded;
    /** The description (ident) of the favourite being edited; null for a new one. */
    private String currentIdent;
    private String favoriteDescription;

    /**
     * Makes address the chosen one and tells whether it needs a comment first: only when the
     * config asks for comments (needComment) and none was entered for it yet.
     */
    public synchronized boolean isCommentRequired(Address address, boolean needComment) {
        selectedAddress = address;
        commentNeeded = needComment;
        return isCommentPending();
    }

    private boolean isCommentPending() {
        // Example: with comments on and an address whose comment is still null this is true. Once
        // any comment, even an empty one, is set, it is false. It is always false for no address
        // or NULL_ADDRESS.
        return commentNeeded && selectedAddress != null && !selectedAddress.isNull()
                && selectedAddress.getComment() == null;
    }

    public Fragment createSearchFragment(String key, SearchModeOne mode) {
        return createSearchFragment(key, mode, true, false);
    }

    /**
     * The comment screen while the chosen address needs a comment, else the search screen.
     *
     * @param key       back-stack name the screens return to when done
     * @param showMap   the search offers "choose on the map"
     * @param keepStack the caller keeps its back stack (the screens always return to key)
     */
    public synchronized Fragment createSearchFragment(String key, SearchModeOne mode, boolean showMap, boolean keepStack) {
        // The choice is made on each call from the current state, so the same key yields the
        // comment screen first and the search once the comment is set.
        if (isCommentPending()) {
            return new frmAddressComment();
        }
        return frmAddressSearch.newInstance(key, mode, showMap);
    }

    public synchronized Address getSelectedAddress() {
        return selectedAddress;
    }

    /** Starts editing address: it becomes the chosen one, with no comment step pending. */
    public synchronized void startEditing(Address address) {
        selectedAddress = address;
        commentNeeded = false;
    }

    public synchronized void clear() {
        selectedAddress = null;
        commentNeeded = false;
    }

    public synchronized String getCurrentIdent() {
        return currentIdent;
    }

    public synchronized void setAddressIdent(String ident) {
        currentIdent = ident;
    }

    public synchronized void clearAddressIdent() {
        currentIdent = null;
    }

    /** The description for the favourite: the one entered, else that of the favourite edited. */
    public synchronized String getFavoriteDescription() {
        // Example: editing the favourite home with nothing entered gives home; after
        // setFavoriteDescription of work it gives work; with neither set it gives null.
        return favoriteDescription != null ? favoriteDescription : currentIdent;
    }

    public synchronized void setFavoriteDescription(String description) {
        favoriteDescription = description;
    }

    /** The address waiting for its favourite description (read back by getSelectedAddress). */
    public synchronized void setFavoriteAddress(Address address) {
        selectedAddress = address;
        commentNeeded = false;
    }

    public synchronized void resetFavorite() {
        favoriteDescription = null;
        currentIdent = null;
        // commentNeeded is left as it was, but with no address no comment is pending.
        selectedAddress = null;
    }

    public Address fromSerialized(SerializedAddress serialized) {
        return addressOf(serialized);
    }

    /** The address for a serialized one; null for null or an unknown kind. */
    public static Address addressOf(SerializedAddress serialized) {
        if (serialized instanceof SerializedLimeAddress) {
            SerializedLimeAddress lime = (SerializedLimeAddress) serialized;
            // An empty or null place name gives a street address; any other gives a named place.
            return TextUtils.isEmpty(lime.getPlaceName()) ? new LimeAddress(lime) : new LimePlaceAddress(lime);
        }
        if (serialized instanceof SerializedCustomAddress) {
            SerializedCustomAddress custom = (SerializedCustomAddress) serialized;
            return new CustomAddress(custom.getLat(), custom.getLon(), custom.getName(), 0);
        }
        if (serialized instanceof SerializedEmptyAddress) {
            return Address.NULL_ADDRESS;
        }
        // A null argument fails every instanceof check and also ends here.
        return null;
    }
}
