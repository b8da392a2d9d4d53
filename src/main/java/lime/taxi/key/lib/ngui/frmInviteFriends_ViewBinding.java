/*
 * Looks up five views by id in the given root view and stores them in the frmInviteFriends fields,
 * then clears those fields again on unbind. The constructor must run before the fields are used,
 * and unbind may run only once per binding instance.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id181.R;

public class frmInviteFriends_ViewBinding implements Unbinder {
  private frmInviteFriends target;

  /**
   * Each lookup throws an exception quoting the field description if the id is missing or the view
   * has another class, so the layout must contain all five ids.
   */
  public frmInviteFriends_ViewBinding(frmInviteFriends target, View source) {
    this.target = target;

    target.tvInfoInvite = Utils.findRequiredViewAsType(source, R.id.tvInfoInvite, "field 'tvInfoInvite'", TextView.class);
    target.tvPromoCode = Utils.findRequiredViewAsType(source, R.id.tvPromoCode, "field 'tvPromoCode'", TextView.class);
    target.llInviteTitle = Utils.findRequiredViewAsType(source, R.id.llInviteTitle, "field 'llInviteTitle'", LinearLayout.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.btnInvite = Utils.findRequiredViewAsType(source, R.id.btnInvite, "field 'btnInvite'", Button.class);
  }

  @Override
  public void unbind() {
    frmInviteFriends target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvInfoInvite = null;
    target.tvPromoCode = null;
    target.llInviteTitle = null;
    target.btnCancel = null;
    target.btnInvite = null;
  }
}
