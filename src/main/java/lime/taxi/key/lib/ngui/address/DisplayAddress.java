/*
 * An immutable set of row lines, built either from an address or as a relabelled copy of another
 * display. HistoryAddressRec uses the copy constructor to show a favourite under its description
 * and to hide rows.
 */
package lime.taxi.key.lib.ngui.address;

import android.text.TextUtils;

/**
 * What a list shows for an address. The ident is the row's label key (by default the title;
 * for favourites their description, e.g. home or work).
 */
public class DisplayAddress implements IAddressListItem {
    private final Integer icon;
    private final String title;
    private final String subtitle;
    private final String details;
    private final String note;
    private final String ident;
    private final boolean visible;

    public DisplayAddress(Integer icon, String title, String subtitle, String details, String note) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.details = details;
        this.note = note;
        // By default the ident equals the title, so two displays with the same title share a label
        // key.
        this.ident = title;
        this.visible = true;
    }

    /**
     * A copy of src under another ident.
     *
     * @param identAsTitle the ident (when not empty) becomes the title and src's title the subtitle
     * @param hidden       the copy is not shown in lists
     */
    public DisplayAddress(DisplayAddress src, boolean identAsTitle, boolean hidden, String ident) {
        // Example: src title Main St 5, subtitle Springfield and ident Home give title Home,
        // subtitle Main St 5 and details Springfield; src's own details are dropped. An empty or
        // null ident, or identAsTitle false, keeps src's lines and only sets the ident.
        boolean labelled = identAsTitle && !TextUtils.isEmpty(ident);
        this.icon = src.icon;
        this.title = labelled ? ident : src.title;
        this.subtitle = labelled ? src.title : src.subtitle;
        this.details = labelled ? src.subtitle : src.details;
        this.note = src.note;
        this.ident = ident;
        this.visible = !hidden;
    }

    public String getIdent() {
        return ident;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public Integer getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getDetails() {
        return details;
    }

    public String getNote() {
        return note;
    }
}
