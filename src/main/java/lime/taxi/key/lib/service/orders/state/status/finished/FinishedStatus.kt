package lime.taxi.key.lib.service.orders.state.status.finished

import lime.taxi.key.lib.service.orders.state.status.OrderStatus
import lime.taxi.key.lib.service.orders.state.status.SelectableStatus

/**
 * The order is over on the server; it is no longer polled.
 */
abstract class FinishedStatus : OrderStatus(), SelectableStatus
