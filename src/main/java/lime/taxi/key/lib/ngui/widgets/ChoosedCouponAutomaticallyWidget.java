/*
 * Inflates a single-message layout and shows an HTML message in it, with a maximum width set by
 * the caller.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import lime.taxi.key.id181.R;

/**
 * The message that slides in on the main window when a coupon was chosen automatically.
 */
public class ChoosedCouponAutomaticallyWidget extends LinearLayout {
    private final TextView tvMessage;

    public ChoosedCouponAutomaticallyWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_choosed_coupon_automatically, this, true);
        tvMessage = findViewById(R.id.tvCouponMessage);
    }

    public void setMaxMessageWidth(int maxWidth) {
        // The width is in pixels, as TextView.setMaxWidth takes it; longer text wraps.
        tvMessage.setMaxWidth(maxWidth);
    }

    /**
     * The message is HTML (the amount comes with &#160; entities).
     */
    public void setMessage(String message) {
        // Legacy mode separates block elements such as paragraphs with blank lines. Entities like
        // &#160; become plain characters.
        tvMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
