/*
 * Fills the view fields of frmInputPromoCode from its layout and clears them again on unbind.
 * Unlike the fragment binding, it attaches no listeners.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import lime.taxi.key.id181.R;

public class frmInputPromoCode_ViewBinding implements Unbinder {
  private frmInputPromoCode target;

  public frmInputPromoCode_ViewBinding(frmInputPromoCode target, View source) {
    // target is kept so unbind can reach the same activity.
    this.target = target;

    // Each lookup fails with the quoted field description when the id is missing or the view has a
    // different type.
    target.edPromoCode = Utils.findRequiredViewAsType(source, R.id.edPromoCode, "field 'edPromoCode'", EditText.class);
    target.layPromoCode = Utils.findRequiredViewAsType(source, R.id.layPromoCode, "field 'layPromoCode'", TextInputLayout.class);
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btnOK, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.tvRegisterPromoCodeInfo = Utils.findRequiredViewAsType(source, R.id.tvRegisterPromoCodeInfo, "field 'tvRegisterPromoCodeInfo'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    frmInputPromoCode target = this.target;
    // Unbinding twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edPromoCode = null;
    target.layPromoCode = null;
    target.btnOK = null;
    target.btnCancel = null;
    target.tvRegisterPromoCodeInfo = null;
    target.tvTitle = null;
  }
}
