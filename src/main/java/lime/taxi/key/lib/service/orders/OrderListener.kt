/*
 * Callback told the new current order id and whether that order is transient.
 */
package lime.taxi.key.lib.service.orders

interface OrderListener {
    fun onCurrentOrderChanged(orderId: String, transient: Boolean)
}
