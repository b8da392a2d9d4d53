/*
 * Lets the UI hand a status event to whichever order it concerns.
 */
package lime.taxi.key.lib.service.orders.state

/**
 * An order that takes status events: the composing order or a server-known one.
 */
interface OrderHandler {
    fun setStatus(status: OrderStatusInfo)
}
