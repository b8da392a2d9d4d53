/*
 * Connects the user-info fragment's name and email fields and their input layouts to views in the
 * inflated layout, throwing when a required view is missing or has another type. unbind clears
 * those fields and the target reference, so a second call throws IllegalStateException.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import lime.taxi.key.id181.R;

public class frmRegisterUserInfo_ViewBinding implements Unbinder {
    private frmRegisterUserInfo target;

    public frmRegisterUserInfo_ViewBinding(frmRegisterUserInfo target, View source) {
        this.target = target;

        target.layUserName = Utils.findRequiredViewAsType(source, R.id.layUserName, "field 'layUserName'", TextInputLayout.class);
        target.edUserName = Utils.findRequiredViewAsType(source, R.id.edUserName, "field 'edUserName'", EditText.class);
        target.layEmail = Utils.findRequiredViewAsType(source, R.id.layEmail, "field 'layEmail'", TextInputLayout.class);
        target.edEmail = Utils.findRequiredViewAsType(source, R.id.edEmail, "field 'edEmail'", EditText.class);
    }

    @Override
    public void unbind() {
        frmRegisterUserInfo target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layUserName = null;
        target.edUserName = null;
        target.layEmail = null;
        target.edEmail = null;
    }
}
