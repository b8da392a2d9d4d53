/*
 * Builds the row in code rather than from a layout: a horizontal container holding a 24 dp icon
 * and a vertical column with the two text lines, where the icon and second line start as GONE.
 * create fills a row from an address list item, and the XML constructor reads only android:text,
 * for the first line.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lime.taxi.key.lib.ngui.address.IAddressListItem;

/**
 * A list row: an optional icon, then a first line and an optional second line. In XML the first
 * line is given by android:text.
 */
public class ListItemWidget extends LinearLayout {
    private final ImageView ivIcon;
    private final TextView tvFirstLine;
    private final TextView tvSecondLine;

    public ListItemWidget(Context context) {
        this(context, null);
    }

    public ListItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are converted from dp at the current density; see dp for the rounding.
        int pad = dp(12);
        setPadding(dp(16), pad, dp(16), pad);
        setClickable(true);

        ivIcon = new ImageView(context);
        LayoutParams iconLp = new LayoutParams(dp(24), dp(24));
        iconLp.rightMargin = dp(16);
        ivIcon.setVisibility(GONE);
        addView(ivIcon, iconLp);

        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(VERTICAL);
        // Width 0 with weight 1 makes the text column take all the space left after the icon, so
        // long text wraps instead of widening the row.
        addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        tvFirstLine = new TextView(context);
        tvFirstLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lines.addView(tvFirstLine);

        tvSecondLine = new TextView(context);
        tvSecondLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvSecondLine.setVisibility(GONE);
        lines.addView(tvSecondLine);

        if (attrs != null) {
            // A one-entry attribute array, so the text is read at index 0. The TypedArray is
            // recycled before the text is used, and a missing attribute leaves the first line
            // empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                tvFirstLine.setText(text);
            }
        }
    }

    /**
     * A row for a list item: its title, subtitle (when not empty) and icon (when given).
     */
    public static ListItemWidget create(Context context, IAddressListItem item) {
        ListItemWidget w = new ListItemWidget(context);
        w.setFirstLine(item.getTitle());
        w.setSecondLine(item.getSubtitle());
        Integer icon = item.getIcon();
        // A null icon keeps the icon view GONE, so the text column starts at the left padding.
        if (icon != null) {
            w.ivIcon.setImageResource(icon);
            w.ivIcon.setVisibility(VISIBLE);
        }
        return w;
    }

    public void setFirstLine(String text) {
        tvFirstLine.setText(text);
    }

    public void setFirstLineTextColor(int color) {
        tvFirstLine.setTextColor(color);
    }

    private void setSecondLine(String text) {
        tvSecondLine.setText(text);
        tvSecondLine.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at density 2.625, 12 dp is 31.5,
     * plus 0.5 gives 32 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
