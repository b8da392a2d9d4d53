/*
 * Owns the one order state machine and picks the main window's screen. Construction and restart
 * build an OrderManager, make it the state and restore the saved orders; exit cancels its pending
 * work and switches to ExitState. restart also releases every listed order of the old manager
 * before replacing it. resolveNavigation maps registration, state and the chosen order's status to
 * a NavigationResult on each refresh.
 */
package lime.taxi.key.lib.service.orders

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import de.greenrobot.event.EventBus
import lime.taxi.key.lib.ngui.frmFromMap
import lime.taxi.key.lib.ngui.frmMainWithMap
import lime.taxi.key.lib.ngui.frmRegister
import lime.taxi.key.lib.ngui.frmSearchingForAutoChoose
import lime.taxi.key.lib.ngui.frmSearchingForAutoChooseConfirm
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.PendingStatus

/**
 * The app-wide order state machine. Its state is the OrderManager while ordering and ExitState
 * after exit. Created by ClientApplication.getOrderContext(); restores the saved orders at once.
 */
class OrderContext {
    /** Bus event: the state or an order's status changed; the main window resolves navigation again. */
    class RefreshEvent

    /** Bus event: another order became current. */
    class CurrentOrderEvent(val currentOrderId: String)

    @JvmField
    var orderManager: OrderManager

    private var state: OrderManagerBase

    init {
        orderManager = OrderManager(this)
        state = orderManager
        // Runs after state is assigned, so a getState call during restoring already returns this
        // manager.
        orderManager.restoreSavedOrders()
    }

    fun getState(): OrderManagerBase = state

    /**
     * Ends ordering: the state becomes ExitState and the main window finishes on the refresh.
     */
    fun exit() {
        // Queued main-thread deliveries of the manager are dropped, so none runs after the switch
        // to ExitState.
        orderManager.cancelPending()
        state = ExitState(this)
        EventBus.getDefault().post(RefreshEvent())
    }

    /**
     * Starts ordering again with a new OrderManager and the saved orders.
     */
    fun restart() {
        val old = orderManager
        old.cancelPending()
        for (summary in old.getOrderSummaries()) {
            // The ?. call skips an order that getOrderItem does not find.
            old.getOrderItem(summary.refId)?.release()
        }
        orderManager = OrderManager(this)
        state = orderManager
        orderManager.restoreSavedOrders()
    }

    /**
     * Not registered: the registration activity. After exit: finish. The composing order: the
     * pickup map. A placed order: the searching screen while a car is searched, the offer screen
     * when a car is offered, else the order screen. An unknown or empty orderId means the current
     * order.
     */
    fun resolveNavigation(host: Activity, orderId: String?, current: Fragment?): NavigationResult {
        if (!Session.getInstance().getSettings().isRegistered()) {
            return NavigationResult.activity(Intent(host, frmRegister::class.java))
        }
        // Any state that is not an OrderManager, such as ExitState, finishes the window.
        val manager = state as? OrderManager ?: return NavigationResult.finish()
        var id = orderId ?: ""
        // For example, a null orderId, or one that is neither stored nor active, falls back to
        // currentOrderId.
        if (id.isEmpty() || (manager.getOrderItem(id) == null && !manager.isActiveOrderId(id))) {
            id = manager.currentOrderId
        }
        val entry = manager.getOrderItem(id)
        // No stored entry, or the active id, leads to the composing order; a blank ref id makes
        // startNewOrder create one, whose id is read back through currentOrderId.
        if (entry == null || manager.isActiveOrderId(id)) {
            var composingId = manager.getComposingOrder().getRefId()
            if (composingId.isEmpty()) {
                manager.startNewOrder()
                composingId = manager.currentOrderId
            }
            return NavigationResult.fragment(frmFromMap.newInstance(composingId), composingId)
        }
        val info = entry.info()
        // Compares classes exactly, so a PendingStatus subclass would get the order screen.
        if (entry.getStatus().javaClass == PendingStatus::class.java) {
            val auto = info.getAutoInfo()
            return if (auto == null) {
                NavigationResult.fragment(frmSearchingForAutoChoose.newInstance(id), id)
            } else {
                NavigationResult.fragment(frmSearchingForAutoChooseConfirm.newInstance(auto, id), id)
            }
        }
        return NavigationResult.fragment(frmMainWithMap.newInstance(id), id)
    }
}
