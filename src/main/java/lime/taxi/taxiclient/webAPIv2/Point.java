/*
 * A latitude and longitude in degrees, set only by the constructor. The no-arg form gives 0,0, so
 * an unfilled Point is a real location on the map.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** A geographic point (WGS84). */
public class Point implements Serializable {
    private double lat;
    private double lon;

    public Point() {
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
