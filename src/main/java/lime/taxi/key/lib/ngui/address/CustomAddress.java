/*
 * A fixed point with a name. The ident is built from the coordinates, and the display, serialized
 * form and point all come from the three fields set once in the constructor.
 */
package lime.taxi.key.lib.ngui.address;

import java.util.Locale;

import lime.taxi.key.id181.R;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;

/**
 * A named point given from outside (an order link, or a custom address of an order).
 */
public class CustomAddress extends Address {
    protected final double lat;
    protected final double lon;
    protected final String name;

    /** kind: where it came from (1 = an order link); it does not change the address. */
    public CustomAddress(double lat, double lon, String name, int kind) {
        this.lat = lat;
        this.lon = lon;
        this.name = name == null ? "" : name;
    }

    @Override
    public String getIdent() {
        // Six decimals in Locale.US keep a dot separator on any device, so the same point always
        // gives the same ident. Points that round alike (55.1234564 and 55.1234561 both give
        // 55.123456) count as one address in history.
        return String.format(Locale.US, "point:%.6f,%.6f", lat, lon);
    }

    @Override
    public SerializedAddress toSerialized() {
        return new SerializedCustomAddress(lat, lon, name);
    }

    @Override
    public DisplayAddress getDisplayAddress() {
        return new DisplayAddress(R.drawable.ic_place_grey600_24dp, name, "", "", "");
    }

    @Override
    public Point getGeoPoint() {
        return new Point(lat, lon);
    }

    @Override
    public String toString() {
        return "CustomAddress: [" + getIdent() + " " + name + "]";
    }
}
