/*
 * A vertical LinearLayout that rebuilds its rows from a list of order summaries. The row whose
 * refId matches the order manager's current order id is bold. Tapping a row asks the order manager
 * to switch to that order, then tells the map holder, if one was set, to refresh its active
 * orders.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.IMapHolder;
import lime.taxi.key.lib.service.orders.OrderContext;
import lime.taxi.key.lib.service.orders.OrderManager;
import lime.taxi.key.lib.service.orders.OrderSummary;

/**
 * The list of the user's orders over the map: one row per order with its text. The current order's
 * row is bold; a click on a row makes that order current and opens its screen.
 */
public class ActiveOrdersWidget extends LinearLayout {
    private IMapHolder mapHolder;

    public ActiveOrdersWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMapHolder(IMapHolder mapHolder) {
        this.mapHolder = mapHolder;
    }

    public void setOrders(List<OrderSummary> orders) {
        // Each call replaces all rows, so the widget always mirrors the last list passed. An empty
        // list leaves it empty.
        removeAllViews();
        OrderManager om = ClientApplication.getInstance().getOrderContext().orderManager;
        for (final OrderSummary order : orders) {
            TextView row = new TextView(getContext());
            // These padding values are raw pixels.
            row.setPadding(16, 12, 16, 12);
            row.setText(order.getText());
            // equals is called on the order's refId, so a null current order id leaves every row
            // plain.
            if (order.getRefId().equals(om.getCurrentOrderId())) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.setOnClickListener(v -> switchTo(order.getRefId()));
            addView(row);
        }
    }

    /**
     * Makes the order current; the main window follows the current-order event to its screen.
     */
    private void switchTo(String refId) {
        OrderContext orderContext = ClientApplication.getInstance().getOrderContext();
        orderContext.orderManager.switchToOrder(refId);
        if (mapHolder != null) {
            mapHolder.updateActiveOrders();
        }
    }
}
