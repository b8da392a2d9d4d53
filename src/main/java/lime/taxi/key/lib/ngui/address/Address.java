/*
 * Base of every address kind. Subclasses supply the ident that history matches on, the serialized
 * form, the display lines and the point, while this class holds the per-use comment. Clones are
 * shallow copies made by Object.clone, so setting the comment on a copy leaves the original's
 * comment as it was. NullAddress overrides clone to keep NULL_ADDRESS unique.
 */
package lime.taxi.key.lib.ngui.address;

import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

/**
 * An address the user can choose. NULL_ADDRESS is the "nothing" sentinel, compared by identity.
 * The comment (null = not asked yet) is the one entered in the comment step.
 */
public abstract class Address implements Cloneable {
    public static final Address NULL_ADDRESS = new NullAddress();

    private String comment;

    /** A key that is equal for the same place (history and favourites match on it). */
    public abstract String getIdent();

    public abstract SerializedAddress toSerialized();

    public abstract DisplayAddress getDisplayAddress();

    public boolean isNull() {
        return false;
    }

    /** The point of the address, or null when it has none. */
    public abstract Point getGeoPoint();

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Address clone() {
        try {
            return (Address) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
