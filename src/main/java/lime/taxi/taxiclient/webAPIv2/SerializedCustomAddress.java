/*
 * A user-named point carried as raw coordinates and a label, with no server index. Both
 * constructors set TYPE_CUSTOM, so a parsed or hand-built instance always carries the tag
 * WebApiGson dispatches on.
 */
package lime.taxi.taxiclient.webAPIv2;

/** A point the user named himself (not from the server's address base). */
public class SerializedCustomAddress extends SerializedAddress {
    private double lat;
    private double lon;
    private String name;

    public SerializedCustomAddress() {
        super(TYPE_CUSTOM);
    }

    public SerializedCustomAddress(double lat, double lon, String name) {
        super(TYPE_CUSTOM);
        this.lat = lat;
        this.lon = lon;
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }
}
