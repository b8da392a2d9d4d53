package lime.taxi.key.lib.service.orders.event

import lime.taxi.key.lib.service.orders.state.OrderStatusInfo
import lime.taxi.key.lib.service.orders.state.result.OrderResult

/**
 * A result for an order: an action to run (cancel) or the outcome of a payment or card step.
 */
class ActiveOrderStatus(val result: OrderResult) : OrderEvent(), OrderStatusInfo
