/*
 * Inflates its layout into itself and shows the title line and subtitle line of an address.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import lime.taxi.key.id181.R;

/**
 * The pickup address card above the map (a CardView llAddress with a title and a subtitle line).
 */
public class AddressInfoFrmFromMapWidget extends LinearLayout {
    private final TextView tvTitle;
    private final TextView tvSubtitle;

    public AddressInfoFrmFromMapWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot set to true, the layout's views become children of this widget, which
        // the findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.widget_address_info_frm_from_map, this, true);
        tvTitle = findViewById(R.id.tvAddressTitle);
        tvSubtitle = findViewById(R.id.tvAddressSubtitle);
    }

    /**
     * Both lines are always set together; passing null leaves that TextView empty.
     */
    public void setAddress(String title, String subtitle) {
        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
    }
}
