/*
 * Tracks the user's orders in two places: one composing order held in activeState, which is not
 * yet on the server, and server-known orders kept as OrderEntry objects in a map keyed by refId.
 * currentOrderId names whichever of these is shown. placeOrder sends the composing order to the
 * server, and onOrderCreated moves it into the map and clears activeState; startNewOrder begins a
 * fresh composing order. Entries report back through SessionCallbacks, which persist info,
 * reconcile finished orders and swap orders out. Pending orders are written by saveOrdersAsync and
 * read back by restoreSavedOrders, both holding the same monitor, and selection changes go out
 * through notifyListeners.
 */
package lime.taxi.key.lib.service.orders

import androidx.fragment.app.Fragment
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import lime.taxi.key.id181.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.dao.Settings
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.formdata.FormDataManager
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.orders.state.ActiveOrderState
import lime.taxi.key.lib.service.orders.state.EmptyOrderPayment
import lime.taxi.key.lib.service.orders.state.EmptyOrderStatus
import lime.taxi.key.lib.service.orders.state.OrderEntry
import lime.taxi.key.lib.service.orders.state.OrderHandler
import lime.taxi.key.lib.service.orders.state.OrderPayment
import lime.taxi.key.lib.service.orders.state.OrderStatusInfo
import lime.taxi.key.lib.service.orders.state.result.CancellableOrderAction
import lime.taxi.key.lib.service.orders.state.result.CardBound
import lime.taxi.key.lib.service.orders.state.result.CardListUnavailable
import lime.taxi.key.lib.service.orders.state.result.NoUnboundCard
import lime.taxi.key.lib.service.orders.state.result.PaymentFailed
import lime.taxi.key.lib.service.orders.state.result.PaymentVerified
import lime.taxi.key.lib.service.orders.state.status.SelectableStatus
import lime.taxi.key.lib.service.orders.state.status.finished.CancelledStatus
import lime.taxi.key.lib.service.orders.state.status.finished.ErrorStatus
import lime.taxi.key.lib.service.orders.state.status.finished.FormRequiredStatus
import lime.taxi.key.lib.service.orders.state.status.finished.RemoveRequiredStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.DraftStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.InProgressStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.NeedPayStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.PendingStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.WaitingStatus
import lime.taxi.key.lib.service.orders.event.ActiveOrderStatus
import lime.taxi.key.lib.service.orders.event.CardBinding
import lime.taxi.key.lib.service.orders.event.IdleOrderStatus
import lime.taxi.key.lib.service.orders.event.OrderEvent
import lime.taxi.key.lib.service.orders.event.PaymentPending
import lime.taxi.key.lib.utils.OrderDataMapper
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.DistrictInfo
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces

class OrderManager(context: OrderContext) : OrderManagerBase(context) {
    /**
     * Server-known orders keyed by refId; the composing order in activeState is not stored here
     * until onOrderCreated adds it.
     */
    private val orders = ConcurrentHashMap<String, OrderEntry>()
    /**
     * Copy-on-write list, so listeners may be added while notifyListeners is iterating.
     */
    private val listeners = CopyOnWriteArrayList<OrderListener>()
    /**
     * Monitor shared by restoreSavedOrders and the saveOrdersAsync worker, so a restore and a save
     * never interleave.
     */
    private val lock = Any()
    private val rwLock: ReadWriteLock = ReentrantReadWriteLock()
    private val sessionCallbacks by lazy { SessionCallbacks() }
    /**
     * Set by setSilent and replaceOrder and read back by isTransient.
     */
    private var silent = false
    private var activeState: ActiveOrderState? = null
    /**
     * One-shot flag: restoreSavedOrders consults it and then always clears it.
     */
    private var forceReset = false
    /**
     * Either the composing order's refId or a key of orders; it may point at neither once an entry
     * is dropped.
     */
    var currentOrderId: String = ""
        private set
    val loadingState: androidx.lifecycle.MutableLiveData<Boolean> = androidx.lifecycle.MutableLiveData()
    val actions: OrderActionsApi = OrderActions()

    /**
     * Saved entries stay in the map; only the current selection moves to a fresh composing order.
     */
    fun resetSession() {
        cancelPending()
        startNewOrder()
    }

    @JvmOverloads
    fun clearCurrentOrder() {
        startNewOrder()
    }

    private fun newRandomId(): String {
        return UUID.randomUUID().toString()
    }

    private fun postRefresh() {
        de.greenrobot.event.EventBus.getDefault().post(OrderContext.RefreshEvent())
    }

    private fun onSessionEnd() {
        reconcileOrders()
    }

    /**
     * transientState is true only when called from startNewOrder, telling listeners the selection
     * is an unsent composing order.
     */
    private fun notifyListeners(transientState: Boolean) {
        de.greenrobot.event.EventBus.getDefault().post(OrderContext.CurrentOrderEvent(currentOrderId))
        for (l in listeners) {
            l.onCurrentOrderChanged(currentOrderId, transientState)
        }
    }

    private fun getStringRes(res: Int): String {
        return ClientApplication.getInstance().getString(res)
    }

    /**
     * After the drop, the next selection is whichever entry the map's iteration yields first, not
     * the earliest by time or sortKey; with no entries left, a new composing order is started
     * instead.
     */
    private fun removeOrder(orderId: String) {
        OrderLog.debug("order remove start count = " + readOrders().size)
        OrderLock.runWrite(rwLock) {
            dropOrder(orderId)
            if (readOrders().isEmpty()) {
                startNewOrder()
            } else {
                currentOrderId = readOrders().toList()[0].first
                notifyListeners(false)
            }
        }
        OrderLog.debug("order remove end count = " + readOrders().size)
    }

    /**
     * Clears every trace of the order: releases the entry, removes it from the map, and removes
     * its data from both settings and the session.
     */
    private fun dropOrder(orderId: String) {
        readOrders()[orderId]?.release()
        readOrders().remove(orderId)
        session.settings.removeSavedOrderData(orderId)
        deleteSavedOrder(orderId)
    }

    /**
     * An entry with the same refId already in the map is replaced by the new one.
     */
    private fun addOrder(info: ParamRespOrderInfo) {
        OrderLock.runWrite(rwLock) {
            readOrders()[info.getRefId()] = OrderEntry(sessionCallbacks, info.getRefId(), info)
        }
    }

    private fun setActiveState(state: ActiveOrderState?) {
        activeState = state
        // loadingState is only set once the session is ready, so it may change after this method
        // has returned.
        session.doWhenReady(Runnable {
            loadingState.setValue(true)
        })
    }

    private fun readOrders(): ConcurrentHashMap<String, OrderEntry> {
        rwLock.readLock().lock()
        try {
            return orders
        } finally {
            rwLock.readLock().unlock()
        }
    }

    /**
     * active = true notifies listeners of the selection; otherwise only a refresh event is posted.
     */
    private fun selectOrder(entry: OrderEntry, active: Boolean) {
        currentOrderId = entry.info().getRefId()
        entry.deactivate()
        if (active) {
            notifyListeners(false)
        } else {
            postRefresh()
        }
    }

    private fun deleteSavedOrder(orderId: String) {
        session.deleteOrderData(orderId)
    }

    /**
     * Runs when a session finishes, in three passes: drop entries that require removal, persist
     * the remaining pending ones, then reselect the current order if it is still in the map and
     * deactivate every other entry.
     */
    private fun reconcileOrders() {
        for (entry in readOrders().entries) {
            if (entry.value.isStatus(RemoveRequiredStatus::class.java)) {
                removeOrder(entry.value.info().getRefId())
            }
        }
        saveOrdersAsync()
        // If currentOrderId is the composing order, no key matches and every entry is deactivated.
        for (entry in readOrders().entries) {
            if (entry.key == currentOrderId) {
                val current = getOrderItem(currentOrderId)
                if (current != null && current.isStatus(SelectableStatus::class.java)) {
                    // finished or blocked orders always notify listeners, drafts only when the entry asks for it
                    selectOrder(
                        current,
                        if (!current.isStatus(CancelledStatus::class.java)
                            && !current.isStatus(NeedPayStatus::class.java)
                            && !current.isStatus(FormRequiredStatus::class.java)
                            && !current.isStatus(ErrorStatus::class.java)
                        ) {
                            // For example, an InProgressStatus order gives false, so only a
                            // refresh event is posted rather than a listener notification.
                            if (current.isStatus(DraftStatus::class.java)) current.shouldNotify() else false
                        } else true
                    )
                }
                continue
            }
            getOrderItem(entry.key)?.deactivate()
        }
    }

    /**
     * False whenever there is no composing order.
     */
    fun isActiveOrderId(orderId: String) = activeState?.getOrderId() == orderId

    fun getOrderInfo(orderId: String): ParamRespOrderInfo {
        // Unknown ids get an empty ParamRespOrderInfo rather than null.
        return getOrderItem(orderId)?.info() ?: ParamRespOrderInfo()
    }

    /**
     * The request runs on a background thread; when the session is not connected it is dropped and
     * the caller is not told.
     */
    fun cancelOrderRequest(orderId: String) {
        Thread(Runnable {
            if (Session.getInstance().isConnected()) {
                getOrderHandler(orderId)?.setStatus(
                    ActiveOrderStatus(CancellableOrderAction())
                )
            }
        }).start()
    }

    /**
     * Returns true whenever the composing order is current, whatever orderId is passed; otherwise
     * the entry must be in progress, waiting or a draft.
     */
    fun canEdit(orderId: String): Boolean {
        val order = getOrderItem(orderId)
        return (isCurrentOrderActive()
                || order != null && (order.isStatus(InProgressStatus::class.java)
                || order.isStatus(WaitingStatus::class.java)
                || order.isStatus(DraftStatus::class.java)))
    }

    fun isCurrentOrderActive(): Boolean {
        return activeState?.getOrderId() == currentOrderId
    }

    override fun onDistrictInfo(districtInfo: DistrictInfo?) {
        DistrictInfoHolder.update(districtInfo)
    }

    /**
     * PaymentPending is set on the caller's thread before the network call; afterwards the handler
     * is looked up again, so an order dropped in the meantime gets no result.
     */
    fun verifyPayment(orderId: String, tranId: String) {
        getOrderHandler(orderId)?.setStatus(
            IdleOrderStatus(PaymentPending())
        )
        Thread(Runnable {
            val resp: ParamRespSucces? = session.confirmPayment(tranId)
            // A null response counts as a failure, the same as one where isSuccess() is false.
            if (resp?.isSuccess() == true) {
                getOrderHandler(orderId)?.setStatus(
                    ActiveOrderStatus(PaymentVerified())
                )
            } else {
                getOrderHandler(orderId)?.setStatus(
                    ActiveOrderStatus(PaymentFailed())
                )
            }
        }).start()
    }

    /**
     * The label is picked by priority: a cancelled order shows its cancel reason, then need-pay,
     * then the form-required title, then state 8 shows the booked text, and every other order
     * shows the entry's own status text.
     */
    fun getOrderSummaries(): List<OrderSummary> {
        val res: MutableList<OrderSummary> = ArrayList()
        for (entry in readOrders()) {
            var text: String
            if (entry.value.isStatus(CancelledStatus::class.java)) {
                text = entry.value.info().getCancel_reason()
            } else if (entry.value.isStatus(NeedPayStatus::class.java)) {
                text = getStringRes(R.string.order_info_need_pay)
            } else if (entry.value.isStatus(
                    FormRequiredStatus::class.java
                )
            ) {
                text = getStringRes(
                    FormDataManager.formulationsOf(entry.value.info().getEstimCostInfo()?.getFormId())?.titleRes()
                        ?: R.string.frmchecktrip_title
                )
            } else if (entry.value.info().getState() == 8) {
                text = getStringRes(
                    FormDataManager.formulationsOf(entry.value.info().getEstimCostInfo()?.getFormId())?.bookedRes()
                        ?: R.string.order_info_predvar_booked
                )
            } else {
                text = entry.value.getStatusText()
            }
            res.add(
                OrderSummary(
                    entry.key,
                    entry.value.info().getState(),
                    text,
                    entry.value.info().getCreatetime(),
                    entry.value.isTransient()
                )
            )
        }
        // The list is returned sorted by sortKey, smallest first.
        if (res.size > 1) {
            res.sortWith(OrderComparator())
        }
        return res
    }

    /**
     * notify = false still picks and stores a card but sets no status on the order, so the caller
     * gets no feedback.
     */
    fun selectUnboundCard(orderId: String, notify: Boolean) {
        if (notify) {
            getOrderHandler(orderId)?.setStatus(IdleOrderStatus(CardBinding()))
        }
        Thread(Runnable {
            val bindings: List<CardBindInfo>? = Session.getInstance().settings.getListCardBinds()
            val serverCards = Session.getInstance().getCardBinds()
            if (serverCards != null) {
                var unbound: CardBindInfo? = null
                // An unbound card is the first server card whose binding id is absent from the
                // locally stored binding list.
                for (card in serverCards) {
                    if (session.settings.getCardByBindingId(bindings, card.getBindingId()) == null) {
                        unbound = card
                        break
                    }
                }
                if (unbound != null) {
                    val user = session.settings.getUserInfo()
                    // The chosen card is persisted as the user's last card and also set on the
                    // composing order, if there is one.
                    user.setLastCardUsed(unbound)
                    session.settings.setAndSaveUserInfo(user)
                    activeState?.getComposingData()?.setCard(unbound)
                    if (notify) {
                        getOrderHandler(orderId)?.setStatus(
                            ActiveOrderStatus(CardBound())
                        )
                    }
                } else if (notify) {
                    getOrderHandler(orderId)?.setStatus(
                        ActiveOrderStatus(NoUnboundCard())
                    )
                }
            } else if (notify) {
                getOrderHandler(orderId)?.setStatus(
                    ActiveOrderStatus(CardListUnavailable())
                )
            }
        }).start()
    }

    @JvmOverloads
    fun replaceOrder(orderId: String, silent: Boolean = false) {
        this.silent = silent
        val initialData: ComposingOrderData = if (silent) {
            // This compares the composing order with currentOrderId, not with orderId; if the
            // composing order is current, its data is carried over as it is.
            if (activeState?.getOrderId() == currentOrderId) {
                activeState!!.getComposingData()
            } else {
                val normal = getOrderItem(orderId)
                if (normal != null && normal.isStatus(SelectableStatus::class.java)) {
                    val info = normal.info()
                    // Otherwise a selectable entry's server info is copied into fresh composing
                    // data; non-selectable or unknown ids start from empty data.
                    ComposingOrderData("").also { OrderDataMapper.fillComposingData(it, info) }
                }
                else {
                    ComposingOrderData("")
                }
            }
        }
        else {
            ComposingOrderData("")
        }
        OrderLock.runWrite(rwLock) {
            dropOrder(orderId)
            startNewOrder(initialData)
        }
    }

    fun getOrderHandler(orderId: String): OrderHandler? {
        // The composing order takes precedence over any map entry that has the same id.
        return if (isActiveOrderId(orderId)) activeState else getOrderItem(orderId)
    }

    fun getOrderItem(orderId: String): OrderEntry? {
        return readOrders()[orderId]
    }

    /**
     * Only when OrderDataMapper can fill the data is a new silent composing order started; on
     * false nothing changes.
     */
    fun tryCreateOrder(toclone: ParamRespOrderInfo): Boolean {
        val data = ComposingOrderData("")
        val res = OrderDataMapper.fillComposingData(data, toclone)
        if (res) {
            setSilent(true)
            startNewOrder(data)
        }
        return res
    }

    fun restoreSavedOrders() {
        cancelPending()
        synchronized(lock) {
            // This local list shadows the orders field; it holds the saved order infos, not the
            // OrderEntry map.
            val orders = session.settings.readLastSavedOrdersData().getValue().values.toMutableList()
            if (!orders.isEmpty()) {
                Collections.sort(orders, OrderDateComparator())
                var first: ParamRespOrderInfo? = null
                for (order in orders) {
                    val lastUserActivityTS: Long? = session.settings.getLastUserActivityTS()
                    // A missing activity timestamp counts as recent, so inactivityTooLong is false
                    // and only orders with state 71 are skipped.
                    val inactivityTooLong: Boolean = lastUserActivityTS != null
                            && System.currentTimeMillis() - lastUserActivityTS > Settings.TIMEOUT_RUNAPP_LOSTSTATEEXECUTINGONSERVER
                    OrderLog.debug("inactivityTooLong = " + inactivityTooLong)
                    // An order is kept unless its state is 71, or the user has been inactive too
                    // long and the order is not a predvar one.
                    if (!(order.getState() == 71 || inactivityTooLong && !order.getPredvar())) {
                        addOrder(order)
                        if (first == null) {
                            first = order
                        }
                    }
                }
                // forceReset still leaves the restored orders in the map, but the screen starts on
                // a new composing order.
                if (forceReset) {
                    startNewOrder()
                } else if (readOrders().isEmpty()) {
                    startNewOrder()
                } else if (first != null) {
                    // The selection is the first kept order in OrderDateComparator order.
                    currentOrderId = first.getRefId()
                    notifyListeners(false)
                }
            } else {
                startNewOrder()
            }
            forceReset = false
        }
    }

    @JvmOverloads
    fun startNewOrder(initialData: ComposingOrderData? = null) {
        // A supplied data object has its refId overwritten here, so callers cannot choose the id
        // of the new composing order.
        initialData?.setRefId(newRandomId())
        val data = initialData ?: ComposingOrderData(newRandomId())
        val state = ActiveOrderState(actions, data)
        currentOrderId = state.getComposingData().getRefId()
        setActiveState(state)
        // Called after setActiveState, so listeners see the new composing order as both active and
        // current.
        notifyListeners(true)
    }

    @JvmOverloads
    fun saveOrdersAsync(updated: ParamRespOrderInfo? = null) {
        Thread(Runnable {
            synchronized(lock) {
                if (updated != null) {
                    // The updated info is applied to the entry before the snapshot is taken, so
                    // the stored data already includes it.
                    getOrderItem(updated.getRefId())?.updateInfo(updated)
                }
                val orders: MutableList<ParamRespOrderInfo> = ArrayList()
                for (entry in readOrders().entries) {
                    if (entry.value.isStatus(PendingStatus::class.java)) {
                        orders.add(entry.value.info())
                    }
                }
                session.settings.saveLastOrdersData(orders)
            }
        }).start()
    }

    fun setForceReset(forceReset: Boolean) {
        this.forceReset = forceReset
    }

    fun setSilent(silent: Boolean) {
        this.silent = silent
    }

    fun addListener(listener: OrderListener) {
        listeners.add(listener)
    }

    /**
     * An id not in the map falls back to the composing order, even if it does not match orderId;
     * with no composing order, nothing changes.
     */
    fun switchToOrder(orderId: String) {
        for (entry in readOrders()) {
            if (entry.key != orderId) continue
            currentOrderId = entry.key
            // Only map entries are reported to the session as its active order.
            session.setActiveOrder(entry.key)
            notifyListeners(false)
            return
        }
        activeState?.let {
            currentOrderId = it.getOrderId()
            notifyListeners(false)
        }
    }

    /**
     * True as soon as any entry has a PendingStatus.
     */
    fun needServiceRunning(): Boolean {
        var count = 0
        for (order in readOrders()) {
            if (order.value.isStatus(PendingStatus::class.java)) {
                count++
            }
        }
        return count > 0
    }

    fun onOrderCreated(info: ParamRespOrderInfo?) {
        // With no composing order, the creation is reported as an error and nothing is stored.
        if (activeState != null) {
            if (info == null) {
                val fake = activeState!!.getComposingData().asParamRespOrderInfo(ParamRespOrderInfo.STATE_SEARCHING)
                session.costTracker.trackOrderCost(
                    fake.getEstimCostInfo().getCost().toLong(),
                    fake.getEstimCostInfo().getOptionid(),
                    fake.getEstimCostInfo().getOptionname()
                )
                addOrder(fake)
                saveOrdersAsync(fake)
            }
            else {
                addOrder(info)
                saveOrdersAsync(info)
            }
            // Clearing activeState turns the order from composing into a map entry, so
            // getOrderHandler now resolves it through the map.
            setActiveState(null)
            notifyListeners(false)
        }
        else reportError("creatingOrderOnServerSuccess not handled by state " + currentState().describe())
    }

    fun isTransient(): Boolean = silent

    /**
     * With no composing order, OrderActions returns fresh throwaway data, so changes made to it
     * are lost.
     */
    fun getComposingOrder(): ComposingOrderData = actions.getComposingData()

    /**
     * Places the composing order: creates it on the server on a background thread, then on the
     * main thread makes the new order current and stores it (onOrderCreated). onResult gets false
     * when the server could not be reached or refused the order.
     */
    @JvmOverloads
    fun placeOrder(onResult: ((Boolean) -> Unit)? = null) {
        // The data is captured before the thread starts, so the request always sends the order
        // that was composing at call time.
        val data = getComposingOrder()
        Thread(Runnable {
            val info = data.createOrderOnServer()
            runPending(Runnable {
                // If a new composing order was started while the request ran, a server order is
                // not added here and onResult gets false.
                val created = info != null && isActiveOrderId(data.getRefId())
                if (created) {
                    currentOrderId = info!!.getRefId()
                    onOrderCreated(info)
                }
                onResult?.invoke(created)
            })
        }).start()
    }

    /**
     * Each OrderEntry receives this object and uses it to route events back: info updates are
     * saved, a finished session reconciles all orders, a removal deletes saved data, and a switch
     * replaces the order.
     */
    private inner class SessionCallbacks : SessionCallbacksApi {
        override fun getSession(): Session {
            return this@OrderManager.session
        }

        override fun onOrderInfo(info: ParamRespOrderInfo) {
            saveOrdersAsync(info)
        }

        override fun onSessionFinished() {
            onSessionEnd()
        }

        override fun onOrderRemoved(orderId: String) {
            deleteSavedOrder(orderId)
        }

        override fun onOrderSwitched(newOrderId: String, transient: Boolean) {
            replaceOrder(newOrderId, transient)
        }
    }

    /**
     * Every call goes to the current composing order; with none, actions do nothing and queries
     * return empty placeholders or null.
     */
    private inner class OrderActions : OrderActionsApi {
        override fun showFragment(fragment: Fragment) {
            activeState?.showFragment(fragment)
        }

        override fun postEvent(event: OrderEvent) {
            activeState?.postEvent(event)
        }

        override fun notifyClosed() {
            activeState?.notifyClosed()
        }

        /**
         * The info argument is not used; only the pending orders already in the map are saved.
         */
        override fun reloadOrders(info: ParamRespOrderInfo) {
            saveOrdersAsync()
        }

        override fun getEstimCost(): EstimCostInfo? {
            return activeState?.getEstimCost()
        }

        override fun showMessage(resId: Int) {
            activeState?.showMessage(resId)
        }

        override fun getFragmentInfo(fragment: Fragment): OrderPayment? {
            return activeState?.getFragmentInfo(fragment)
        }

        override fun getStatus(runUi: Boolean): OrderStatusInfo {
            return activeState?.getStatus(runUi) ?: EmptyOrderStatus()
        }

        override fun resetOrder() {
            activeState?.resetOrder()
        }

        override fun getAutoCoupon(): androidx.lifecycle.MutableLiveData<CouponInfo>? {
            return activeState?.getAutoCoupon()
        }

        override fun getPayment(): OrderPayment {
            return activeState?.getPayment() ?: EmptyOrderPayment()
        }

        override fun getComposingData(): ComposingOrderData {
            return activeState?.getComposingData() ?: ComposingOrderData("")
        }
    }
}
