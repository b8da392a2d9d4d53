package lime.taxi.key.lib.service.orders.state.status

/**
 * The status of a server-known order (OrderEntry.isStatus tests its class).
 */
abstract class OrderStatus
