package lime.taxi.key.lib.service.orders.state

import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo

/** Payment of no order: cash, no coupon, no bonus. */
class EmptyOrderPayment : OrderPayment {
    override fun getCard(): CardBindInfo? = null
    override fun getCoupon(): CouponInfo? = null
    override fun isWithbonus(): Boolean = false
}
