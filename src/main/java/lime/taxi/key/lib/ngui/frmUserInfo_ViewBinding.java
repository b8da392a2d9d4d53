/*
 * ButterKnife binding for frmUserInfo. The constructor looks up five required views under the
 * given root and assigns them to the activity's fields, and unbind clears those fields again.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import lime.taxi.key.id181.R;

public class frmUserInfo_ViewBinding implements Unbinder {
    private frmUserInfo target;

    public frmUserInfo_ViewBinding(frmUserInfo target,
                                   View source) {
        this.target = target;

        // Each lookup is required, so a missing id or a view of another type fails here at bind
        // time.
        target.layUserName = Utils.findRequiredViewAsType(source, R.id.layUserName, "field 'layUserName'", TextInputLayout.class);
        target.edUserName = Utils.findRequiredViewAsType(source, R.id.edUserName, "field 'edUserName'", EditText.class);
        target.layEmail = Utils.findRequiredViewAsType(source, R.id.layEmail, "field 'layEmail'", TextInputLayout.class);
        target.edEmail = Utils.findRequiredViewAsType(source, R.id.edEmail, "field 'edEmail'", EditText.class);
        target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tvPhone, "field 'tvPhone'", TextView.class);
    }

    @Override
    public void unbind() {
        frmUserInfo target = this.target;
        // Because target is nulled on the first call, a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layUserName = null;
        target.edUserName = null;
        target.layEmail = null;
        target.edEmail = null;
        target.tvPhone = null;
    }
}
