/*
 * A car's record for the map: id, coordinates, heading and display text. Only the coordinates can
 * change after construction, through setCoord.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** A car on the map: its id, position and heading (degrees). */
public class AutoInfo implements Serializable {
    private int idx;
    private Point coord;
    private float rotate;
    private String description;

    /**
     * The empty constructor leaves every field at its default: zero id and heading, null
     * coordinates and description.
     */
    public AutoInfo() {
    }

    public AutoInfo(int idx, Point coord, float rotate, String description) {
        this.idx = idx;
        this.coord = coord;
        this.rotate = rotate;
        this.description = description;
    }

    public int getIdx() {
        return idx;
    }

    public Point getCoord() {
        return coord;
    }

    public void setCoord(Point coord) {
        this.coord = coord;
    }

    public float getRotate() {
        return rotate;
    }

    /** Car model, colour and plate, as shown to the user. */
    public String getDescription() {
        return description;
    }
}
