/*
 * Connects the PIN fragment's annotated fields to views in its inflated layout: the constructor
 * looks up each id in the source view, checks its type and assigns it, and unbind sets them all
 * back to null. Utils.findRequiredViewAsType throws when a required view is missing or has another
 * type. unbind may run only once, because it clears the target reference before clearing the
 * fields.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import lime.taxi.key.id181.R;

public class frmRegisterPinCode_ViewBinding implements Unbinder {
    private frmRegisterPinCode target;

    public frmRegisterPinCode_ViewBinding(frmRegisterPinCode target, View source) {
        this.target = target;

        target.layPinCode = Utils.findRequiredViewAsType(source, R.id.layPinCode, "field 'layPinCode'", TextInputLayout.class);
        target.tvPhoneInfo = Utils.findRequiredViewAsType(source, R.id.tvPhoneInfo, "field 'tvPhoneInfo'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
        target.btnResend = Utils.findRequiredViewAsType(source, R.id.btnResend, "field 'btnResend'", Button.class);
        target.llPasswordEditor = Utils.findRequiredViewAsType(source, R.id.llPasswordEditor, "field 'llPasswordEditor'", LinearLayout.class);
        target.llPasswordEditorClick = Utils.findRequiredViewAsType(source, R.id.llPasswordEditorClick, "field 'llPasswordEditorClick'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        frmRegisterPinCode target = this.target;
        // A null target means unbind already ran, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layPinCode = null;
        target.tvPhoneInfo = null;
        target.tvTime = null;
        target.btnResend = null;
        target.llPasswordEditor = null;
        target.llPasswordEditorClick = null;
    }
}
