/*
 * A district's id, name and bounding box. The four bound fields are public and mutable, while id
 * and name have only getters.
 */
package lime.taxi.taxiclient.webAPIv2;

/** A served district (city) with its map bounds (south-west and north-east corners). */
public class DistrictInfo {
    private int idx;
    private String name;
    public double bound_latsw;
    public double bound_lonsw;
    public double bound_latne;
    public double bound_lonne;

    public DistrictInfo() {
    }

    public int getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    /**
     * All four edges count as inside: with sw (50, 30) and ne (51, 31), the point (51, 30.5) is
     * inside and (51.1, 30.5) is not.
     */
    public boolean contains(double lat, double lon) {
        return lat >= bound_latsw && lat <= bound_latne && lon >= bound_lonsw && lon <= bound_lonne;
    }
}
