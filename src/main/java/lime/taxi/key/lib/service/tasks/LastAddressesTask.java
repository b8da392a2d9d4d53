/*
 * A Runnable that fills lastAddresses from the address-history singleton's recent list; it makes
 * no server call.
 */
package lime.taxi.key.lib.service.tasks;

import java.util.List;

import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;

/**
 * The addresses used lately, newest first (from the local address history).
 */
public class LastAddressesTask implements Runnable {
    public List<HistoryAddressRec> lastAddresses;

    @Override
    public void run() {
        lastAddresses = AddressHistoryProvider.getInstance().getLastAddressList();
    }
}
