/*
 * Wraps the ComposingOrderData of an order not yet sent to the server, exposing it to the UI and
 * routing status events for it. Construction moves any addresses left by an order link into the
 * data and clears them from the settings. Later calls read cost, coupon and payment from the data
 * and post events stamped with its ref id.
 */
package lime.taxi.key.lib.service.orders.state

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import de.greenrobot.event.EventBus
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.orders.OrderActionsApi
import lime.taxi.key.lib.service.orders.event.ActiveOrderStatus
import lime.taxi.key.lib.service.orders.event.OrderEvent
import lime.taxi.key.lib.service.orders.event.ShowFragmentEvent
import lime.taxi.key.lib.service.orders.state.result.CancellableOrderAction
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo

/**
 * The composing order (not yet on the server). A new one takes the addresses an order link left
 * in the settings. It is placed by OrderManager.placeOrder.
 */
class ActiveOrderState(actions: OrderActionsApi, private val data: ComposingOrderData) : OrderHandler {
    /** The last status event set on this order (payment or card step), until the UI takes it. */
    @Volatile
    private var status: OrderStatusInfo? = null

    init {
        val settings = Session.getInstance().getSettings()
        val linkAddresses = settings.getAddressListRefererCreateOrder()
        if (linkAddresses != null && linkAddresses.isNotEmpty()) {
            // Cleared before use, so the same link addresses fill only this one new order.
            settings.setAddressListRefererCreateOrder(null)
            for ((i, address) in linkAddresses.withIndex()) {
                // Link address i goes to ident i + 1, so the first address goes to getNthIdent(1);
                // ident counting starts at 1 here.
                data.setAddressByIdent(address, data.getNthIdent(i + 1))
            }
        }
    }

    fun getOrderId(): String = data.getRefId()

    fun getComposingData(): ComposingOrderData = data

    fun showFragment(fragment: Fragment) {
        postEvent(ShowFragmentEvent(fragment))
    }

    fun postEvent(event: OrderEvent) {
        event.orderId = getOrderId()
        EventBus.getDefault().post(event)
    }

    /** The order screen closed: a check answer still on its way is dropped. */
    fun notifyClosed() {
        data.cancelCheck()
    }

    fun getEstimCost(): EstimCostInfo? = data.getEstimCostInfo()

    fun showMessage(resId: Int) {
        // Deferred until the session is ready, and shown with the application context so no
        // activity is needed.
        Session.getInstance().doWhenReady {
            Toast.makeText(ClientApplication.getInstance(), resId, Toast.LENGTH_SHORT).show()
        }
    }

    fun getFragmentInfo(fragment: Fragment): OrderPayment? = if (fragment.isAdded) getPayment() else null

    /**
     * The last status event set on this order; with runUi the UI takes it, so it is cleared.
     */
    fun getStatus(runUi: Boolean): OrderStatusInfo? {
        val current = status
        // With runUi false the status stays for the next read; of two reads with true and no
        // setStatus between them, the first sees it and the second gets null.
        if (runUi) status = null
        return current
    }

    fun resetOrder() {
        data.reset()
    }

    fun getAutoCoupon(): MutableLiveData<CouponInfo>? = data.getAutoCoupon()

    /**
     * A new view on each call; getCoupon reads data when called, so it reflects later coupon
     * changes.
     */
    fun getPayment(): OrderPayment = object : OrderPayment {
        override fun getCoupon(): CouponInfo? = data.getCoupon()
    }

    /**
     * Cancelling the composing order clears it. Other events are kept (getStatus) and posted on
     * the EventBus.
     */
    override fun setStatus(status: OrderStatusInfo) {
        if (status is ActiveOrderStatus && status.result is CancellableOrderAction) {
            // Returns before storing, so a cancel is never seen by getStatus and is never posted.
            data.reset()
            return
        }
        this.status = status
        if (status is OrderEvent) {
            postEvent(status)
        }
    }
}
