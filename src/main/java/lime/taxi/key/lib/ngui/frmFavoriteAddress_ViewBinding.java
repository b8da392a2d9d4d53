/*
 * Connects frmFavoriteAddress to its inflated layout. The constructor looks up each required view,
 * stores it in the fragment's fields and routes list item clicks to onAddressItemClick. unbind
 * undoes all of this, once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id181.R;

public class frmFavoriteAddress_ViewBinding implements Unbinder {
  private frmFavoriteAddress target;

  /**
   * Kept so unbind can detach the item click listener even after the fragment's field is cleared.
   */
  private View listView;

  public frmFavoriteAddress_ViewBinding(final frmFavoriteAddress target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails, citing the quoted description, if the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.favoriteAddressList, "field 'lvFavoriteAddresses' and method 'onAddressItemClick'");
    target.lvFavoriteAddresses = Utils.castView(view, R.id.favoriteAddressList, "field 'lvFavoriteAddresses'", ListView.class);
    listView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onAddressItemClick(p0, p1, p2, p3);
      }
    });
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tvEmpty, "field 'tvEmpty'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    frmFavoriteAddress target = this.target;
    // A second unbind throws, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvFavoriteAddresses = null;
    target.tvEmpty = null;
    target.tvTitle = null;
    target.llBack = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    // Dropping the view reference lets the layout be released.
    listView = null;
  }
}
