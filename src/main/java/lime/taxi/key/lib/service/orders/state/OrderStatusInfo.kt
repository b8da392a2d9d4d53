package lime.taxi.key.lib.service.orders.state

/**
 * A status event set on an order through OrderHandler.setStatus.
 */
interface OrderStatusInfo
