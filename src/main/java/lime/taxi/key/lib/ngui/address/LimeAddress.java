/*
 * Wraps the server's serialized record and builds everything from it on each call: the ident from
 * its index, the title from street and house, the subtitle from the city and the note from the
 * comment. LimePlaceAddress reuses this by overriding getTitle and getAddressInfo. toSerialized
 * returns the wrapped record object itself.
 */
package lime.taxi.key.lib.ngui.address;

import android.text.TextUtils;

import lime.taxi.key.id181.R;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/**
 * An address from the server's address base (street and house).
 */
public class LimeAddress extends Address {

    /** The lines shown under the title: the plain second line and the organisation line. */
    public static class AddressInfo {
        private final String secondLine;
        private final String secondLineOrgs;

        public AddressInfo(String secondLine, String secondLineOrgs) {
            this.secondLine = secondLine;
            this.secondLineOrgs = secondLineOrgs;
        }

        public String getSecondLine() {
            return secondLine;
        }

        public String getSecondLineOrgs() {
            return secondLineOrgs;
        }
    }

    protected final SerializedLimeAddress serializedAddress;

    public LimeAddress(SerializedLimeAddress serializedAddress) {
        this.serializedAddress = serializedAddress;
    }

    public SerializedLimeAddress getSerializedAddress() {
        return serializedAddress;
    }

    public AddressInfo getAddressInfo() {
        // A plain address has no organisation line; its second line is the city, or empty when
        // there is none.
        return new AddressInfo(nonNull(serializedAddress.getCity()), "");
    }

    /** "Street house" (or the street alone). */
    protected String getStreetLine() {
        String street = nonNull(serializedAddress.getStreet());
        String house = serializedAddress.getHouse();
        // Example: street Main St and house 5 give Main St 5; a null or empty house gives Main St.
        return TextUtils.isEmpty(house) ? street : street + " " + house;
    }

    protected String getTitle() {
        return getStreetLine();
    }

    @Override
    public String getIdent() {
        // Two objects for the same server index share this ident, so history treats them as one
        // address.
        return "lime:" + serializedAddress.getIdx();
    }

    @Override
    public SerializedAddress toSerialized() {
        return serializedAddress;
    }

    @Override
    public DisplayAddress getDisplayAddress() {
        // The note is the entered comment, and it stays empty until one is set.
        return new DisplayAddress(R.drawable.ic_place_grey600_24dp, getTitle(),
                getAddressInfo().getSecondLine(), "", nonNull(getComment()));
    }

    @Override
    public Point getGeoPoint() {
        return new Point(serializedAddress.getLat(), serializedAddress.getLon());
    }

    @Override
    public String toString() {
        return "LimeAddress: [" + getIdent() + " " + getTitle() + "]";
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
