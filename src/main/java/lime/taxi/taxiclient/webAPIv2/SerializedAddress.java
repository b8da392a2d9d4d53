/*
 * Root of the three wire address kinds. Each subclass passes its own constant to the constructor,
 * and WebApiGson reads that tag back to choose lime, custom or empty when parsing.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/**
 * An address as exchanged with the server. The {@code type} tag names the subclass on the wire
 * (see {@link WebApiGson}).
 */
public abstract class SerializedAddress implements Serializable {
    public static final String TYPE_LIME = "lime";
    public static final String TYPE_EMPTY = "empty";
    public static final String TYPE_CUSTOM = "custom";

    protected String type;

    protected SerializedAddress(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
