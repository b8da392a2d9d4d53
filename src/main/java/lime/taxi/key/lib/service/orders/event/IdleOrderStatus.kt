package lime.taxi.key.lib.service.orders.event

import lime.taxi.key.lib.service.orders.state.OrderStatusInfo

/**
 * The order waits for a payment check or a card binding.
 */
class IdleOrderStatus(val reason: IdleReason) : OrderEvent(), OrderStatusInfo
