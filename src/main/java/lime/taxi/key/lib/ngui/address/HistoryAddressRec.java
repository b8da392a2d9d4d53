/*
 * Pairs an address with its description and favourite flag for the history store, and turns them
 * into a labelled display row. Equality and hashing look only at the address ident, so indexOf and
 * remove on a history list find a record whatever its description or flags. hashCode follows the
 * same split as equals: identity for null and placeholder addresses (0 for a null address), the
 * ident's hash otherwise.
 */
package lime.taxi.key.lib.ngui.address;

/**
 * An entry of the address history: the address, its description (ident; the favourite's name)
 * and whether it is a favourite. Records are equal when their addresses have the same ident
 * (placeholder null addresses only when they are the same object).
 */
public class HistoryAddressRec {
    private final Address address;
    private final String ident;
    private final boolean favorite;
    private final boolean hidden;

    public HistoryAddressRec(Address address) {
        this(address, "", false, false);
    }

    public HistoryAddressRec(Address address, String description, boolean favorite) {
        this(address, description, favorite, false);
    }

    public HistoryAddressRec(Address address, String ident, boolean favorite, boolean hidden) {
        this.address = address;
        // A null description becomes empty, so getIdent never returns null and the display keeps
        // the address's own lines.
        this.ident = ident == null ? "" : ident;
        this.favorite = favorite;
        this.hidden = hidden;
    }

    public Address getAddress() {
        return address;
    }

    public String getIdent() {
        return ident;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /** The address's display under this record's description. */
    public DisplayAddress getDisplayAddress() {
        // With the default empty description the row keeps the address's lines, but its ident is
        // empty rather than the title.
        return new DisplayAddress(address.getDisplayAddress(), true, hidden, ident);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HistoryAddressRec)) return false;
        Address other = ((HistoryAddressRec) o).address;
        if (address == null || other == null || address.isNull() || other.isNull()) {
            return address == other;
        }
        return address.getIdent().equals(other.getIdent());
    }

    @Override
    public int hashCode() {
        return address == null || address.isNull() ? System.identityHashCode(address) : address.getIdent().hashCode();
    }
}
