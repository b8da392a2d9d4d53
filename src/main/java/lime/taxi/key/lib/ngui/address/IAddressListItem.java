/*
 * The getters a row widget reads. DisplayAddress implements them and adds ident, visibility and
 * note.
 */
package lime.taxi.key.lib.ngui.address;

/**
 * One row of an address list: title, subtitle, optional icon resource and details.
 */
public interface IAddressListItem {
    String getTitle();

    String getSubtitle();

    Integer getIcon();

    String getDetails();
}
