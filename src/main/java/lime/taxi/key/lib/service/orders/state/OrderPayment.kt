package lime.taxi.key.lib.service.orders.state

import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo

/**
 * How the composing order is paid.
 */
interface OrderPayment {
    fun getCard(): CardBindInfo?
    fun getCoupon(): CouponInfo?
    fun isWithbonus(): Boolean
}
