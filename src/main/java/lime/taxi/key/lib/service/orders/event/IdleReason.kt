package lime.taxi.key.lib.service.orders.event

/**
 * Why an order waits (IdleOrderStatus).
 */
abstract class IdleReason
