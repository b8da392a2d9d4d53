/*
 * Wires the frmRedirect fields to the views of its layout. The constructor finds twenty-one views
 * by id in the source root and writes them into the target, and unbind nulls the same fields and
 * drops the target. Binding and unbinding are paired one to one, so a second unbind throws because
 * the target reference is already cleared.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.maps.MapView;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.widgets.ActiveOrdersWidget;
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget;
import lime.taxi.key.lib.ngui.widgets.ChoosedCouponAutomaticallyWidget;

public class frmRedirect_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses its null state to detect a repeated call.
   */
  private frmRedirect target;

  public frmRedirect_ViewBinding(frmRedirect target, View source) {
    this.target = target;

    // Every lookup here is required: a missing id or a view of a different class throws at
    // construction, with the quoted field description in the message.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.scroll_drawer_layout = Utils.findRequiredViewAsType(source, R.id.scroll_drawer_layout, "field 'scroll_drawer_layout'", ScrollView.class);
    // Only connErrorMsg is fetched without a class check, so the field receives a plain View.
    target.connErrorMsg = Utils.findRequiredView(source, R.id.connErrorMsg, "field 'connErrorMsg'");
    target.llAddItems = Utils.findRequiredViewAsType(source, R.id.llAddItems, "field 'llAddItems'", LinearLayout.class);
    // The field name and the layout id differ here and for llAddressInfoWidget below, so renaming
    // either id means changing the matching line, not the field.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapViewMain, "field 'mapView'", MapView.class);
    target.flMap = Utils.findRequiredViewAsType(source, R.id.flMap, "field 'flMap'", FrameLayout.class);
    target.ivCurrent = Utils.findRequiredViewAsType(source, R.id.ivCurrent, "field 'ivCurrent'", ImageView.class);
    target.ivRing = Utils.findRequiredViewAsType(source, R.id.ivRing, "field 'ivRing'", ImageView.class);
    target.fbAlignMap = Utils.findRequiredViewAsType(source, R.id.fbAlignMap, "field 'fbAlignMap'", FloatingActionButton.class);
    target.llDrawerMenuIconContainer = Utils.findRequiredViewAsType(source, R.id.llDrawerMenuIconContainer, "field 'llDrawerMenuIconContainer'", CardView.class);
    target.cardBonus = Utils.findRequiredViewAsType(source, R.id.cardBonus, "field 'cardBonus'", CardView.class);
    target.llAddressInfoWidget = Utils.findRequiredViewAsType(source, R.id.llAddressInfo, "field 'llAddressInfoWidget'", AddressInfoFrmFromMapWidget.class);
    target.ivCurrentFromMap = Utils.findRequiredViewAsType(source, R.id.ivCurrentFromMap, "field 'ivCurrentFromMap'", ImageView.class);
    target.activeOrdersWidget = Utils.findRequiredViewAsType(source, R.id.activeOrdersWidget, "field 'activeOrdersWidget'", ActiveOrdersWidget.class);
    target.ivCurrentFromMapCenterCircle = Utils.findRequiredViewAsType(source, R.id.ivCurrentFromMapCenterCircle, "field 'ivCurrentFromMapCenterCircle'", ImageView.class);
    target.progressSearchAddress = Utils.findRequiredViewAsType(source, R.id.progressSearchAddress, "field 'progressSearchAddress'", ProgressBar.class);
    // ListItemWidget is used without an import, so it resolves from the same package as
    // frmRedirect.
    target.liNewOrder = Utils.findRequiredViewAsType(source, R.id.liNewOrder, "field 'liNewOrder'", ListItemWidget.class);
    target.ivCurrentFromMapClickable = Utils.findRequiredViewAsType(source, R.id.ivCurrentFromMapClickable, "field 'ivCurrentFromMapClickable'", FrameLayout.class);
    target.llBonus = Utils.findRequiredViewAsType(source, R.id.llBonus, "field 'llBonus'", LinearLayout.class);
    target.frameBonus = Utils.findRequiredViewAsType(source, R.id.frameBonus, "field 'frameBonus'", FrameLayout.class);
    target.choosedCouponAutomaticallyWidget = Utils.findRequiredViewAsType(source, R.id.choosedCouponAutomaticallyWidget, "field 'choosedCouponAutomaticallyWidget'", ChoosedCouponAutomaticallyWidget.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled before the views are cleared, so a
    // second call sees null and throws instead of clearing twice.
    frmRedirect target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is cleared here; a field added to one list must be added
    // to the other, so that no view reference outlives the binding.
    target.drawerLayout = null;
    target.scroll_drawer_layout = null;
    target.connErrorMsg = null;
    target.llAddItems = null;
    target.mapView = null;
    target.flMap = null;
    target.ivCurrent = null;
    target.ivRing = null;
    target.fbAlignMap = null;
    target.llDrawerMenuIconContainer = null;
    target.cardBonus = null;
    target.llAddressInfoWidget = null;
    target.ivCurrentFromMap = null;
    target.activeOrdersWidget = null;
    target.ivCurrentFromMapCenterCircle = null;
    target.progressSearchAddress = null;
    target.liNewOrder = null;
    target.ivCurrentFromMapClickable = null;
    target.llBonus = null;
    target.frameBonus = null;
    target.choosedCouponAutomaticallyWidget = null;
  }
}
