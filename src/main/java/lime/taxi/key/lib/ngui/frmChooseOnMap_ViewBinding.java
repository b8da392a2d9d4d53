/*
 * Binds the fragment's address views: the constructor finds the two text lines and the icon in the
 * inflated view and assigns them to the fragment's fields, and unbind nulls those fields. unbind
 * works once; a second call throws because the target has already been cleared.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id181.R;

public class frmChooseOnMap_ViewBinding implements Unbinder {
  private frmChooseOnMap target;

  public frmChooseOnMap_ViewBinding(frmChooseOnMap target, View source) {
    this.target = target;

    target.tvFirstLine = Utils.findRequiredViewAsType(source, R.id.tvFirstLine, "field 'tvFirstLine'", TextView.class);
    target.tvSecondLine = Utils.findRequiredViewAsType(source, R.id.tvSecondLine, "field 'tvSecondLine'", TextView.class);
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    frmChooseOnMap target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFirstLine = null;
    target.tvSecondLine = null;
    target.ivIcon = null;
  }
}
