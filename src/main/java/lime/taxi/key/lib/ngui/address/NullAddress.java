/*
 * Stands for no address: an empty display, no point, and a serialized empty address, which
 * AddressProvider.addressOf turns back into NULL_ADDRESS.
 */
package lime.taxi.key.lib.ngui.address;

import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedEmptyAddress;

/**
 * No address. Address.NULL_ADDRESS is the shared instance; subclasses serve as placeholders.
 */
public class NullAddress extends Address {

    @Override
    public String getIdent() {
        // History equality never compares this ident; it checks isNull and identity instead, so
        // placeholders stay distinct.
        return "null";
    }

    @Override
    public SerializedAddress toSerialized() {
        return new SerializedEmptyAddress();
    }

    @Override
    public DisplayAddress getDisplayAddress() {
        return new DisplayAddress(null, "", "", "", "");
    }

    @Override
    public boolean isNull() {
        // AddressProvider and AddressHistoryProvider test this to skip the no-address case.
        return true;
    }

    @Override
    public Point getGeoPoint() {
        return null;
    }

    /** Keeps the identity, so a copy of NULL_ADDRESS is still NULL_ADDRESS. */
    @Override
    public Address clone() {
        return this;
    }

    @Override
    public String toString() {
        return "NullAddress";
    }
}
