/*
 * One stop of an order: the typed wire address, its coordinates and the text shown for it.
 * serAddress is declared as the abstract base, so parsing it goes through WebApiGson's
 * AddressAdapter, which picks the subclass from the tag, and an unknown tag fails the whole parse.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** One address of an order: the serialized address, its point and the text to show. */
public class ShortAddressInfo implements Serializable {
    private SerializedAddress serAddress;
    private double lat;
    private double lon;
    private String text;

    public ShortAddressInfo() {
    }

    public ShortAddressInfo(SerializedAddress serAddress, double lat, double lon, String text) {
        this.serAddress = serAddress;
        this.lat = lat;
        this.lon = lon;
        this.text = text;
    }

    public SerializedAddress getSerAddress() {
        return serAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getText() {
        return text;
    }
}
