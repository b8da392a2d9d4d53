/*
 * A Runnable that copies the favourites list from the address-history singleton into favorites; it
 * makes no server call.
 */
package lime.taxi.key.lib.service.tasks;

import java.util.List;

import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;

/**
 * The favourite addresses (from the local address history).
 */
public class FavoritesLoadTask implements Runnable {
    public List<HistoryAddressRec> favorites;

    @Override
    public void run() {
        favorites = AddressHistoryProvider.getInstance().getFavorites();
    }
}
