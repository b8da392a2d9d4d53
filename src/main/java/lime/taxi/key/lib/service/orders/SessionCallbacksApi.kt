/*
 * The callbacks an order uses to reach its manager. OrderEntry.poll calls onOrderInfo on every
 * fetched info and calls onSessionFinished once, when the order finishes.
 */
package lime.taxi.key.lib.service.orders

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * What an OrderEntry may ask of its OrderManager.
 */
interface SessionCallbacksApi {
    fun getSession(): Session

    /** A fresh order info from the server, to be stored and saved. */
    fun onOrderInfo(info: ParamRespOrderInfo)

    /** The order reached a final state and stopped polling. */
    fun onSessionFinished()

    fun onOrderRemoved(orderId: String)

    fun onOrderSwitched(newOrderId: String, transient: Boolean)
}
