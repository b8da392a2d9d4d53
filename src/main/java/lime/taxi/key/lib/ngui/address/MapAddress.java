package lime.taxi.key.lib.ngui.address;

import java.util.Locale;

import lime.taxi.key.id181.R;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;

/**
 * A bare point picked on the map: no title, a describing subtitle and its coordinates as note.
 */
public class MapAddress extends Address {
    private final double lat;
    private final double lon;
    private final String subtitle;

    public MapAddress(double lat, double lon, String subtitle) {
        this.lat = lat;
        this.lon = lon;
        this.subtitle = subtitle;
    }

    @Override
    public String getIdent() {
        return String.format(Locale.US, "point:%.6f,%.6f", lat, lon);
    }

    @Override
    public SerializedAddress toSerialized() {
        return new SerializedCustomAddress(lat, lon, subtitle);
    }

    @Override
    public DisplayAddress getDisplayAddress() {
        return new DisplayAddress(R.drawable.ic_place_grey600_24dp, "", subtitle, "", coordinates());
    }

    @Override
    public Point getGeoPoint() {
        return new Point(lat, lon);
    }

    private String coordinates() {
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }

    @Override
    public String toString() {
        return "MapAddress: [" + coordinates() + " " + subtitle + "]";
    }
}
