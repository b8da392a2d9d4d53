/*
 * Inflates the bar once into the given frame and rebuilds its text from the order actions on each
 * update. A chosen or automatic coupon shows its formatted nominal, and no coupon shows the prompt
 * to choose one.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import lime.taxi.common.format.Formatters;
import lime.taxi.key.id181.R;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.orders.OrderActionsApi;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;

/**
 * The coupon bar of the main window: shows the coupon chosen for the composing order, or asks to
 * choose one. frmRedirect handles the clicks on the frame it lives in.
 */
public class CouponBarController {
    private final Context host;
    private final View bar;
    private final TextView tvCoupon;

    public CouponBarController(Context host, LayoutInflater inflater, FrameLayout container) {
        this.host = host;
        bar = inflater.inflate(R.layout.coupon_bar, container, false);
        container.addView(bar);
        tvCoupon = bar.findViewById(R.id.tvCoupon);
    }

    /**
     * Refreshes the text from the order's coupon; with needAnim the bar fades in.
     */
    public void update(boolean needAnim) {
        // The coupon chosen for the payment, else the one the order check chose automatically.
        OrderActionsApi actions = Session.getInstance().getOrderManager().getActions();
        CouponInfo coupon = actions.getPayment().getCoupon();
        LiveData<CouponInfo> autoCoupon = actions.getAutoCoupon();
        // The automatic coupon is used only when the payment has none, and both the LiveData and
        // its value may be null. For example, a null payment coupon with auto value X shows X's
        // nominal, while a payment coupon Y wins over X.
        if (coupon == null && autoCoupon != null)
            coupon = autoCoupon.getValue();
        if (coupon != null) {
            Formatters fmt = Session.getInstance().getSettings().getFormatters();
            tvCoupon.setText(host.getString(R.string.coupon_bar_chosen, fmt.money.formatNominal(coupon.getNominal())));
        } else {
            tvCoupon.setText(R.string.coupon_bar_choose);
        }
        if (needAnim) {
            // Alpha is reset first so the fade runs the full 300 ms from invisible each time it is
            // requested.
            bar.setAlpha(0f);
            bar.animate().alpha(1f).setDuration(300).start();
        }
    }
}
