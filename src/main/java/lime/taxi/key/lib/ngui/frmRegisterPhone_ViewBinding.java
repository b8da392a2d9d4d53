/*
 * ButterKnife view binding for frmRegisterPhone. The constructor looks up five views in source by
 * id and stores them in the fragment's fields. Each lookup uses findRequiredViewAsType, so a
 * missing view or one of the wrong type fails at bind time. unbind nulls the same fields.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import lime.taxi.key.id181.R;

public class frmRegisterPhone_ViewBinding implements Unbinder {
  private frmRegisterPhone target;

  public frmRegisterPhone_ViewBinding(frmRegisterPhone target, View source) {
    this.target = target;

    target.tvPhoneCode = Utils.findRequiredViewAsType(source, R.id.tvPhoneCode, "field 'tvPhoneCode'", TextView.class);
    target.edPhone = Utils.findRequiredViewAsType(source, R.id.edPhone, "field 'edPhone'", EditText.class);
    target.tvUserAgreement = Utils.findRequiredViewAsType(source, R.id.tvUserAgreement, "field 'tvUserAgreement'", TextView.class);
    target.llChooseCountry = Utils.findRequiredViewAsType(source, R.id.llChooseCountry, "field 'llChooseCountry'", LinearLayout.class);
    target.layPhone = Utils.findRequiredViewAsType(source, R.id.layPhone, "field 'layPhone'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    frmRegisterPhone target = this.target;
    // target is cleared on the first unbind, so a second call throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPhoneCode = null;
    target.edPhone = null;
    target.tvUserAgreement = null;
    target.llChooseCountry = null;
    target.layPhone = null;
  }
}
