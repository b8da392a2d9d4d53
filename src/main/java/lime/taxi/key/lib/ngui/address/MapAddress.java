/*
 * A map point shown with an empty title, its name as subtitle and its coordinates as note. Its
 * ident and serialized form are those of CustomAddress.
 */
package lime.taxi.key.lib.ngui.address;

import java.util.Locale;

import lime.taxi.key.id181.R;

/**
 * A bare point picked on the map: no title, a describing subtitle and its coordinates as note.
 */
public class MapAddress extends CustomAddress {

    public MapAddress(double lat, double lon, String subtitle) {
        super(lat, lon, subtitle, 0);
    }

    @Override
    public DisplayAddress getDisplayAddress() {
        return new DisplayAddress(R.drawable.ic_place_grey600_24dp, "", name, "", coordinates());
    }

    private String coordinates() {
        // Example: 55.75 and 37.6 give 55.750000, 37.600000.
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }

    @Override
    public String toString() {
        return "MapAddress: [" + coordinates() + " " + name + "]";
    }
}
