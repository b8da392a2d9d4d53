/*
 * Declares the calls that act on the order still being composed, from showing its screens and
 * posting its bus events to reading its cost, coupon and status. Unlike
 * ActiveOrderState.getStatus, getStatus here returns a non-null OrderStatusInfo, so an
 * implementation must return some value, such as EmptyOrderStatus, when no status is set.
 */
package lime.taxi.key.lib.service.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.service.orders.event.OrderEvent
import lime.taxi.key.lib.service.orders.state.OrderPayment
import lime.taxi.key.lib.service.orders.state.OrderStatusInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * Calls on the composing order (OrderManager.actions).
 */
interface OrderActionsApi {
    fun showFragment(fragment: Fragment)
    fun postEvent(event: OrderEvent)
    fun notifyClosed()
    fun reloadOrders(info: ParamRespOrderInfo)
    fun getEstimCost(): EstimCostInfo?
    fun showMessage(resId: Int)
    fun getFragmentInfo(fragment: Fragment): OrderPayment?
    fun getStatus(runUi: Boolean): OrderStatusInfo
    fun resetOrder()
    /** The coupon the order check chose automatically. */
    fun getAutoCoupon(): MutableLiveData<CouponInfo>?
    fun getPayment(): OrderPayment
    fun getComposingData(): ComposingOrderData
}
