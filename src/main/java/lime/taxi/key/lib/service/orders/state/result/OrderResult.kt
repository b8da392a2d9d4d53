package lime.taxi.key.lib.service.orders.state.result

/**
 * What a status event of an order says (ActiveOrderStatus).
 */
abstract class OrderResult
