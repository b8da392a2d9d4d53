/*
 * Base of order bus events, with a mutable orderId stamped before posting.
 */
package lime.taxi.key.lib.service.orders.event

/**
 * Bus event about an order; orderId is set by the order it concerns before it is posted.
 */
open class OrderEvent {
    var orderId: String = ""
}
