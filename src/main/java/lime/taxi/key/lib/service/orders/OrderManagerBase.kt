/*
 * Base for the OrderContext states, giving each state instance its own main-looper Handler for
 * deferred results. runPending queues work on the main thread. cancelPending removes everything
 * this instance queued, and OrderContext calls it before replacing a state.
 */
package lime.taxi.key.lib.service.orders

import android.os.Handler
import android.os.Looper
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.DistrictInfo

/**
 * A state of the OrderContext: OrderManager while ordering, ExitState after exit. Results of
 * background work are delivered on the main thread through runPending, and cancelPending drops
 * those not yet delivered.
 */
abstract class OrderManagerBase(protected val context: OrderContext) {
    private val pendingHandler = Handler(Looper.getMainLooper())

    val session: Session
        get() = Session.getInstance()

    fun cancelPending() {
        // A null token removes every callback and message of this handler, not just one task.
        pendingHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs the task on the main thread unless cancelPending is called first.
     */
    fun runPending(task: Runnable) {
        pendingHandler.post(task)
    }

    /** OrderManager keeps the district; other states ignore it. */
    open fun onDistrictInfo(districtInfo: DistrictInfo?) {
    }

    fun reportError(message: String) {
        OrderLog.error(message)
    }

    fun currentState(): OrderManagerBase = context.getState()

    fun describe(): String = javaClass.simpleName
}
