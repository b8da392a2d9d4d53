package lime.taxi.key.lib.service.orders.state.status.ongoing

import lime.taxi.key.lib.service.orders.state.status.OrderStatus

/**
 * The order is live on the server and is polled.
 */
abstract class OngoingStatus : OrderStatus()
