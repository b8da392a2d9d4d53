/*
 * Tracks one order the server knows, keeping its latest ParamRespOrderInfo and the OrderStatus
 * derived from it. A daemon Timer calls poll each period; poll fetches the info, passes it to
 * updateInfo and to the manager, and stops the timer once the status is finished. Status events
 * from the UI arrive through setStatus: a cancel starts a server call on its own thread, and other
 * events are kept in lastStatus to drive getStatusText. Fields shared between the timer thread,
 * the cancel thread and callers are @Volatile, while the timer, released and finished flags are
 * guarded by this object's monitor.
 */
package lime.taxi.key.lib.service.orders.state

import de.greenrobot.event.EventBus
import java.util.Timer
import java.util.TimerTask
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.service.orders.OrderContext
import lime.taxi.key.lib.service.orders.SessionCallbacksApi
import lime.taxi.key.lib.service.orders.event.ActiveOrderStatus
import lime.taxi.key.lib.service.orders.event.CardBinding
import lime.taxi.key.lib.service.orders.event.IdleOrderStatus
import lime.taxi.key.lib.service.orders.event.OrderEvent
import lime.taxi.key.lib.service.orders.event.PaymentPending
import lime.taxi.key.lib.service.orders.state.result.CancellableOrderAction
import lime.taxi.key.lib.service.orders.state.result.CardBound
import lime.taxi.key.lib.service.orders.state.result.CardListUnavailable
import lime.taxi.key.lib.service.orders.state.result.NoUnboundCard
import lime.taxi.key.lib.service.orders.state.result.PaymentFailed
import lime.taxi.key.lib.service.orders.state.result.PaymentVerified
import lime.taxi.key.lib.service.orders.state.status.OrderStatus
import lime.taxi.key.lib.service.orders.state.status.finished.CancelledStatus
import lime.taxi.key.lib.service.orders.state.status.finished.ErrorStatus
import lime.taxi.key.lib.service.orders.state.status.finished.FinishedStatus
import lime.taxi.key.lib.service.orders.state.status.finished.RemoveRequiredStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.DraftStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.InProgressStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.NeedPayStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.PendingStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.WaitingStatus
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * An order known to the server. While it is not finished it polls the server for its info every
 * POLL_PERIOD_MS on a background thread; each new server state sets the status (see statusOf)
 * and posts OrderContext.RefreshEvent. A finished order stops polling and tells the manager
 * (onSessionFinished).
 */
class OrderEntry(
    private val callbacks: SessionCallbacksApi,
    private val refId: String,
    info: ParamRespOrderInfo
) : OrderHandler {
    @Volatile
    private var info: ParamRespOrderInfo = info
    /**
     * Derived at construction too, so an order built from an already finished info starts without
     * a timer.
     */
    @Volatile
    private var status: OrderStatus = statusOf(info)
    /** The last status event (payment or card step, idle marker) set on this order. */
    @Volatile
    private var lastStatus: OrderStatusInfo? = null
    @Volatile
    private var notify = true
    /**
     * Set while the cancel request is in flight and cleared when its answer arrives, whatever that
     * answer is.
     */
    @Volatile
    private var cancelling = false
    private var timer: Timer? = null
    private var released = false
    /**
     * Guards onSessionFinished so it runs once even if a timer poll and a cancel poll both see the
     * finish.
     */
    private var finished = false

    init {
        // An info in STATE_CANCELLED gives CancelledStatus, a FinishedStatus, so no timer is
        // created.
        if (status !is FinishedStatus) startPolling()
    }

    fun info(): ParamRespOrderInfo = info

    fun getStatus(): OrderStatus = status

    /**
     * Matches subclasses too: isStatus(FinishedStatus::class.java) is true for both
     * CancelledStatus and ErrorStatus.
     */
    fun isStatus(statusClass: Class<*>): Boolean = statusClass.isInstance(status)

    /** True when the status changed since the last deactivate. */
    fun shouldNotify(): Boolean = notify

    /** True while a cancel, a payment check or a card binding is under way. */
    fun isTransient(): Boolean = cancelling || lastStatus is IdleOrderStatus

    /**
     * Marks the order as seen. A finished order stops polling; a live one goes on.
     */
    fun deactivate() {
        notify = false
        if (status is FinishedStatus) stopPolling()
    }

    /** The order leaves the manager: polling stops for good. */
    @Synchronized
    fun release() {
        released = true
        stopPolling()
    }

    fun updateInfo(fresh: ParamRespOrderInfo) {
        val oldState = info.getState()
        val oldStatus = status
        info = fresh
        status = statusOf(fresh)
        // A change in either the raw state or the status class counts: STATE_SEARCHING to
        // STATE_CAR_OFFERED keeps PendingStatus yet still notifies.
        if (fresh.getState() != oldState || status.javaClass != oldStatus.javaClass) {
            notify = true
            // On a change an outcome event is dropped, so getStatusText falls back to the server
            // text; an idle marker stays until setStatus replaces it.
            if (lastStatus is ActiveOrderStatus) lastStatus = null
            EventBus.getDefault().post(OrderContext.RefreshEvent())
        }
    }

    /**
     * A payment or card event first, then the server's status text, then a text for the status.
     */
    fun getStatusText(): String {
        val last = lastStatus
        val eventRes = when {
            last is IdleOrderStatus && last.reason is PaymentPending -> R.string.order_status_payment_pending
            last is IdleOrderStatus && last.reason is CardBinding -> R.string.order_status_card_binding
            last is ActiveOrderStatus && last.result is PaymentFailed -> R.string.order_status_payment_failed
            last is ActiveOrderStatus && last.result is PaymentVerified -> R.string.order_status_payment_verified
            last is ActiveOrderStatus && last.result is CardBound -> R.string.order_status_card_bound
            last is ActiveOrderStatus && last.result is NoUnboundCard -> R.string.order_status_no_unbound_card
            last is ActiveOrderStatus && last.result is CardListUnavailable -> R.string.order_status_card_list_unavailable
            else -> 0
        }
        if (eventRes != 0) return getString(eventRes)
        val serverText = info.getStateText()
        if (!serverText.isNullOrEmpty()) return serverText
        // PendingStatus splits on autoInfo: with a car present the text is the offer, otherwise it
        // is the searching text; the else branch covers any other OrderStatus.
        val res = when (status) {
            is CancelledStatus -> R.string.order_status_cancelled
            is RemoveRequiredStatus -> R.string.order_status_done
            is ErrorStatus -> R.string.order_status_error
            is NeedPayStatus -> R.string.order_info_need_pay
            is DraftStatus -> R.string.order_info_predvar_booked
            is WaitingStatus -> R.string.order_status_waiting
            is InProgressStatus -> R.string.order_status_in_progress
            is PendingStatus -> if (info.getAutoInfo() != null) R.string.order_status_car_offered
                                else R.string.order_status_searching
            else -> R.string.order_status_error
        }
        return getString(res)
    }

    /**
     * ActiveOrderStatus(CancellableOrderAction) cancels the order on the server. Other events are
     * recorded (getStatusText) and posted on the EventBus with this order's id.
     */
    override fun setStatus(status: OrderStatusInfo) {
        if (status is ActiveOrderStatus && status.result is CancellableOrderAction) {
            // The cancel is neither recorded in lastStatus nor posted; isTransient reports it
            // through cancelling instead.
            cancel()
            return
        }
        lastStatus = status
        if (status is OrderEvent) {
            status.orderId = refId
            EventBus.getDefault().post(status)
        }
    }

    private fun cancel() {
        // Set before the thread starts, so isTransient is true as soon as setStatus returns.
        cancelling = true
        Thread(Runnable {
            val session = callbacks.getSession()
            val resp = session.getApi().cancelOrder(session.getSettings().getAuthRec(), refId)
            // Cleared before the answer is handled, so the refresh or poll below already sees the
            // cancel as over.
            cancelling = false
            if (resp != null && resp.isSuccess()) {
                // A successful cancel polls at once instead of waiting up to POLL_PERIOD_MS, so
                // the new state shows sooner; a failure only refreshes the UI.
                poll()
            } else {
                EventBus.getDefault().post(OrderContext.RefreshEvent())
            }
        }).start()
    }

    @Synchronized
    private fun startPolling() {
        // Idempotent: a second call, or a call after release, creates no new timer.
        if (released || timer != null) return
        // A daemon timer named after the order; the first poll runs POLL_PERIOD_MS after start,
        // 2000 ms, not at once.
        timer = Timer("order-$refId", true).also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    poll()
                }
            }, POLL_PERIOD_MS, POLL_PERIOD_MS)
        }
    }

    @Synchronized
    private fun stopPolling() {
        timer?.cancel()
        timer = null
    }

    private fun poll() {
        val session = callbacks.getSession()
        // A null answer skips this round; a running timer tries again next period.
        val fresh = session.getApi().getOrderInfo(session.getSettings().getAuthRec(), refId) ?: return
        // Checked after the blocking fetch, so an order released during the request does not store
        // the answer.
        synchronized(this) {
            if (released) return
        }
        updateInfo(fresh)
        callbacks.onOrderInfo(fresh)
        if (status is FinishedStatus) {
            // Test and set under the monitor, so only the first poll to see a finished status
            // stops polling and calls onSessionFinished.
            synchronized(this) {
                if (finished) return
                finished = true
            }
            stopPolling()
            callbacks.onSessionFinished()
        }
    }

    private fun getString(res: Int): String = ClientApplication.getInstance().getString(res)

    companion object {
        // Serves as both the initial delay and the period of the polling timer.
        const val POLL_PERIOD_MS = 2000L

        /**
         * Server state -> status: 1 searching and 2 car offered -> PendingStatus (2 carries the
         * car in info.autoInfo), 3 car arriving -> WaitingStatus, 4 in progress -> InProgressStatus,
         * 5 done -> RemoveRequiredStatus, 6 cancelled -> CancelledStatus, 7 need pay ->
         * NeedPayStatus, 8 pre-order booked -> DraftStatus, any other -> ErrorStatus.
         */
        @JvmStatic
        fun statusOf(info: ParamRespOrderInfo): OrderStatus = when (info.getState()) {
            ParamRespOrderInfo.STATE_SEARCHING, ParamRespOrderInfo.STATE_CAR_OFFERED -> PendingStatus()
            ParamRespOrderInfo.STATE_CAR_ARRIVING -> WaitingStatus()
            ParamRespOrderInfo.STATE_IN_PROGRESS -> InProgressStatus()
            ParamRespOrderInfo.STATE_DONE -> RemoveRequiredStatus()
            ParamRespOrderInfo.STATE_CANCELLED -> CancelledStatus()
            7 -> NeedPayStatus()
            8 -> DraftStatus()
            else -> ErrorStatus()
        }
    }
}
