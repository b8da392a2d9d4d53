/*
 * Gives access to an order's coupon, where null means no coupon.
 */
package lime.taxi.key.lib.service.orders.state

import lime.taxi.taxiclient.webAPIv2.CouponInfo

/**
 * How the composing order is paid: its coupon.
 */
interface OrderPayment {
    fun getCoupon(): CouponInfo?
}
