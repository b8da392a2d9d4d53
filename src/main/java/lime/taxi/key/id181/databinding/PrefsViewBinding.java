/*
 * Wraps an inflated prefs_view layout: inflate builds the view tree, the constructor looks each
 * view up once by id and keeps it in a public final field, and getRoot hands the tree to the
 * caller to place. The toolbar include is looked up first and its title is then searched inside
 * it, so a tvTitle elsewhere in the layout cannot be picked up instead. Views absent from the
 * layout leave their field null.
 */
package lime.taxi.key.id181.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.ListItemWidget;

/**
 * View binding of layout prefs_view, written by hand the way the view-binding generator would
 * (no Gradle plugin runs here): inflate, the root and the views frmPrefs uses.
 */
public final class PrefsViewBinding {

    /** Binding of the included toolbar (layout prefs_toolbar, include id toolbar). */
    public static final class PrefsToolbarBinding {
        public final TextView tvTitle;

        /**
         * rootView is the include's root; when no view has the toolbar id it is null and this
         * lookup throws NullPointerException.
         */
        private PrefsToolbarBinding(View rootView) {
            this.tvTitle = rootView.findViewById(R.id.tvTitle);
        }
    }

    private final View rootView;
    public final TextView tvAppVersion;
    public final PrefsToolbarBinding toolbar;
    public final TextView tvPhone;
    public final TextView tvUserName;
    public final TextView tvEmail;
    public final View emailRow;
    public final View emailConfirmWarning;
    public final ListItemWidget liDistrict;

    private PrefsViewBinding(View rootView) {
        this.rootView = rootView;
        this.tvAppVersion = rootView.findViewById(R.id.tvAppVersion);
        this.toolbar = new PrefsToolbarBinding(rootView.findViewById(R.id.toolbar));
        this.tvPhone = rootView.findViewById(R.id.tvPhone);
        this.tvUserName = rootView.findViewById(R.id.tvUserName);
        this.tvEmail = rootView.findViewById(R.id.tvEmail);
        this.emailRow = rootView.findViewById(R.id.emailRow);
        this.emailConfirmWarning = rootView.findViewById(R.id.emailConfirmWarning);
        // The field liDistrict is bound to id liPrefDistrict, not to a same-named id.
        this.liDistrict = rootView.findViewById(R.id.liPrefDistrict);
    }

    public View getRoot() {
        return rootView;
    }

    public static PrefsViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent without attaching still gives the root the parent's layout
        // params; when attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.prefs_view, parent, false);
        if (attachToParent)
            parent.addView(root);
        return new PrefsViewBinding(root);
    }
}
