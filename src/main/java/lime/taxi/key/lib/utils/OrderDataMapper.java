/*
 * Rebuilds an order's addresses for the composing screen. Each server address is deserialized
 * through the settings' AddressProvider, then written into data's numbered slots in order. Nothing
 * is written until every address has been checked.
 */
package lime.taxi.key.lib.utils;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;

/**
 * Copies a server order into composing data (to repeat or edit it).
 */
public class OrderDataMapper {

    /**
     * Puts the order's addresses into the slots of data, pickup first. False, with data left
     * unchanged, when the order has no addresses or its pickup cannot be turned into an address.
     * Later addresses that cannot be turned into one are skipped.
     */
    public static boolean fillComposingData(ComposingOrderData data, ParamRespOrderInfo info) {
        if (info == null || info.getAddressList() == null || info.getAddressList().isEmpty())
            return false;
        AddressProvider provider = Session.getInstance().getSettings().getAddressProvider();
        List<Address> addresses = new ArrayList<>();
        for (ShortAddressInfo ai : info.getAddressList()) {
            // A null entry or a missing serialized form is treated the same as one that fails to
            // parse.
            Address a = ai != null && ai.getSerAddress() != null ? provider.fromSerialized(ai.getSerAddress()) : null;
            if (a == null || a.isNull()) {
                // Only a bad first address aborts; once one address is kept, bad ones are skipped.
                // For example, [bad, A] gives false, while [A, bad, B] puts A in slot 1 and B in
                // slot 2.
                if (addresses.isEmpty())
                    return false;
                continue;
            }
            addresses.add(a);
        }
        // Slots are numbered from 1, so list index 0 goes to getNthIdent(1).
        for (int i = 0; i < addresses.size(); i++)
            data.setAddressByIdent(addresses.get(i), data.getNthIdent(i + 1));
        return true;
    }
}
