/*
 * Fills the six view fields of a frmCardSetupAdd from an inflated layout and clears them again.
 * The constructor finds each id in source with a type check, and unbind nulls the same fields
 * once; a second unbind throws IllegalStateException.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id181.R;

public class frmCardSetupAdd_ViewBinding implements Unbinder {
  private frmCardSetupAdd target;

  public frmCardSetupAdd_ViewBinding(frmCardSetupAdd target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when a view is missing, so no field is left
    // null.
    target.edCardNum = Utils.findRequiredViewAsType(source, R.id.edCardNum, "field 'edCardNum'", EditText.class);
    target.edExpDate = Utils.findRequiredViewAsType(source, R.id.edExpDate, "field 'edExpDate'", EditText.class);
    target.edCVV = Utils.findRequiredViewAsType(source, R.id.edCVV, "field 'edCVV'", EditText.class);
    target.btnAdd = Utils.findRequiredViewAsType(source, R.id.btnAdd, "field 'btnAdd'", Button.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    frmCardSetupAdd target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so a repeated call fails the check
    // above.
    this.target = null;

    target.edCardNum = null;
    target.edExpDate = null;
    target.edCVV = null;
    target.btnAdd = null;
    target.tvTitle = null;
    target.llBack = null;
  }
}
