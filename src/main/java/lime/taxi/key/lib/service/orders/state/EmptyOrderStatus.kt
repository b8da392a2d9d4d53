package lime.taxi.key.lib.service.orders.state

/** No status event (no composing order). */
class EmptyOrderStatus : OrderStatusInfo
