/*
 * An OrderPayment whose getCoupon always returns null, for no order.
 */
package lime.taxi.key.lib.service.orders.state

import lime.taxi.taxiclient.webAPIv2.CouponInfo

/** Payment of no order: no coupon. */
class EmptyOrderPayment : OrderPayment {
    override fun getCoupon(): CouponInfo? = null
}
