/*
 * Lets fragments change the host's top bar without knowing its concrete class.
 */
package lime.taxi.key.lib.ngui;

/**
 * The activity's top-bar controls (implemented by frmRedirect).
 */
public interface IActionBarHolder {
    /** Shows or hides the drawer menu icon; a hidden icon also locks the drawer closed. */
    void setMenuIconVisibility(int visibility);

    void setLogoVisibility(int visibility);

    void showBackButton(boolean show);
}
