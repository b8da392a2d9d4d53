/*
 * A server address whose title is the place name. It moves the street line to the organisation
 * line and adds whether the place has details to ask for, keeping the ident and serialized form
 * from LimeAddress.
 */
package lime.taxi.key.lib.ngui.address;

import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/**
 * A named place from the server's address base (its title is the place name).
 */
public class LimePlaceAddress extends LimeAddress {

    /** What is known about the place: whether it has details (entrances) to ask for. */
    public static class PlaceInfo {
        private final Boolean hasDetail;

        public PlaceInfo(Boolean hasDetail) {
            this.hasDetail = hasDetail;
        }

        public Boolean getHasDetail() {
            return hasDetail;
        }
    }

    public LimePlaceAddress(SerializedLimeAddress serializedAddress) {
        super(serializedAddress);
    }

    public PlaceInfo getPlaceInfo() {
        return new PlaceInfo(serializedAddress.isHasDetail());
    }

    /** The place's street is its organisation line. */
    @Override
    public AddressInfo getAddressInfo() {
        String city = nonNull(serializedAddress.getCity());
        // Example: street line Main St 5 with city Springfield gives the lines Springfield and
        // Main St 5, Springfield. With no city the second line is empty and the organisation line
        // is Main St 5.
        return new AddressInfo(city, city.isEmpty() ? getStreetLine() : getStreetLine() + ", " + city);
    }

    @Override
    protected String getTitle() {
        return nonNull(serializedAddress.getPlaceName());
    }
}
