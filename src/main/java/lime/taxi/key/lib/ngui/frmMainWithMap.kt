/*
 * Shows one order, chosen by the ref id in the arguments, in one of three states. It is the
 * composing order when the order manager says the id is the active one, a placed order when
 * getOrderItem finds it, and otherwise a not-found message. Every event and every resume goes
 * through show(), which rebuilds the whole panel from the order manager, so the only state the
 * screen keeps is the placing flag. While the screen is resumed, checkRunnable asks for an order
 * check of the composing order every six seconds. onPause removes it so it stops when the screen
 * is not shown.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import lime.taxi.key.id181.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.utils.MapWithMarkersHelper
import lime.taxi.key.lib.ngui.utils.SnackbarUtils
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener
import lime.taxi.key.lib.service.orders.OrderContext
import lime.taxi.key.lib.service.orders.OrderManager
import lime.taxi.key.lib.service.orders.event.OrderEvent
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.NeedPayStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.PendingStatus
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo

/**
 * The order screen. For the composing order: pickup, destination, the estimate of the order check
 * and the nearby cars, and Place. For a placed order: its addresses, estimate, the status the
 * server reports (or "payment failed"), its car, and Cancel while it is live.
 */
class frmMainWithMap : AbstractBaseMapFragment() {
    /**
     * Set in onCreateView from the arguments; a missing id becomes the empty string rather than
     * null.
     */
    private lateinit var refId: String
    private lateinit var tvAddressFrom: TextView
    private lateinit var tvAddressTo: TextView
    private lateinit var tvEstimate: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnPlace: Button
    private lateinit var btnCancel: Button
    private lateinit var btnCheckPayment: Button
    /**
     * Null before onViewCreated and after onDestroyView, so every use goes through ?. and marker
     * updates are skipped at those times.
     */
    private var markersHelper: MapWithMarkersHelper? = null
    /**
     * True from the Place click until the server's callback arrives, so Place stays disabled and
     * cannot send a second order meanwhile.
     */
    private var placing = false
    /**
     * The handler is bound to the main looper, so checkRunnable and its reposts run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val orderManager: OrderManager
        get() = ClientApplication.getInstance().orderContext.orderManager

    /** Repeats the order check of the composing order while the screen is shown. */
    private val checkRunnable = object : Runnable {
        override fun run() {
            // Only the composing order is checked; for a placed order the loop keeps running
            // without calling the server.
            if (orderManager.isActiveOrderId(refId)) {
                orderManager.getComposingOrder().checkOrderParamsAsync()
            }
            // Reposts itself on every run, so the check repeats every CHECK_PERIOD_MS (6000 ms)
            // until onPause removes it.
            handler.postDelayed(this, CHECK_PERIOD_MS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        refId = requireArguments().getString(ARG_REF_ID) ?: ""
        val view = inflater.inflate(R.layout.frmmainwithmap, container, false)
        tvAddressFrom = view.findViewById<TextView>(R.id.tvAddressFrom)!!
        tvAddressTo = view.findViewById<TextView>(R.id.tvAddressTo)!!
        tvEstimate = view.findViewById<TextView>(R.id.tvEstimate)!!
        tvStatus = view.findViewById<TextView>(R.id.tvStatus)!!
        btnPlace = view.findViewById<Button>(R.id.btnPlace)!!
        btnCancel = view.findViewById<Button>(R.id.btnCancel)!!
        btnCheckPayment = view.findViewById<Button>(R.id.btnCheckPayment)!!
        btnPlace.setDebouncedOnClickListener { placeOrder() }
        btnCancel.setDebouncedOnClickListener { orderManager.cancelOrderRequest(refId) }
        btnCheckPayment.setDebouncedOnClickListener { orderManager.verifyPayment(refId, refId) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Released and cleared in onDestroyView, so each created view gets its own helper.
        markersHelper = MapWithMarkersHelper(mapView)
    }

    override fun onResume() {
        super.onResume()
        actionBarHolder?.setMenuIconVisibility(View.VISIBLE)
        viewController.setup()
        handler.post(checkRunnable)
        show()
    }

    override fun onPause() {
        // Removing the callbacks before super stops the loop, including a repost that is already
        // queued.
        handler.removeCallbacks(checkRunnable)
        super.onPause()
    }

    override fun onDestroyView() {
        markersHelper?.release()
        markersHelper = null
        super.onDestroyView()
    }

    /** While the order is composed, back returns to its pickup screen; a placed order keeps the default. */
    override fun onBackPressed(): Boolean {
        // Returns false for a placed or unknown order, so the default back handling applies.
        if (!orderManager.isActiveOrderId(refId)) return false
        (activity as frmRedirect).openFromMapScreen(refId)
        return true
    }

    fun onEventMainThread(event: ComposingOrderData.ComposingOrderChangedEvent) {
        show()
    }

    fun onEventMainThread(event: OrderContext.RefreshEvent) {
        show()
    }

    /** A payment or card step of an order (e.g. payment failed) changes its status text. */
    fun onEventMainThread(event: OrderEvent) {
        show()
    }

    /**
     * Creates the order on the server; once created, the main window follows the new current
     * order to the searching screen.
     */
    private fun placeOrder() {
        // The flag is set before the request and shown at once, so Place is disabled while the
        // request runs.
        placing = true
        show()
        orderManager.placeOrder { created ->
            placing = false
            // On failure, and only while the view is still alive, an error snackbar appears and
            // the panel is redrawn so Place is enabled again. On success nothing changes here.
            if (!created && isFragmentAlive()) {
                SnackbarUtils.showError(requireView(), R.string.mainwithmap_place_error)
                show()
            }
        }
    }

    private fun show() {
        // Events can arrive after the view is gone, and the lateinit views would then be stale, so
        // nothing is drawn.
        if (!isFragmentAlive()) return
        // the host's overlays: the active-orders list follows the orders' states
        mapControls.refresh()
        val om = orderManager
        if (om.isActiveOrderId(refId)) {
            val data = om.getComposingOrder()
            val addresses = data.getAddressList()
            // The first address is read without a size check, so the composing order's list must
            // not be empty. The second address is read only when the list has two or more entries;
            // otherwise the destination shows as none.
            showAddresses(titleOf(addresses[0]), if (addresses.size > 1) titleOf(addresses[1]) else null)
            showEstimate(data.estimCostInfo)
            tvStatus.visibility = View.GONE
            btnPlace.visibility = View.VISIBLE
            // Place needs a pickup. A null address at index 0 keeps the button disabled, and so
            // does a placement that is still in flight.
            btnPlace.isEnabled = !placing && !addresses[0].isNull()
            btnCancel.visibility = View.GONE
            btnCheckPayment.visibility = View.GONE
            // The nearby cars come from the last order check. Before the check answers, an empty
            // list is passed.
            markersHelper?.setAutoInfos(data.respCheckOrder?.nearestAutos ?: emptyList())
            return
        }
        // From here on the order is not the composing one, so Place is always hidden.
        btnPlace.visibility = View.GONE
        val entry = om.getOrderItem(refId)
        if (entry == null) {
            showAddresses(null, null)
            showEstimate(null)
            tvStatus.visibility = View.VISIBLE
            tvStatus.setText(R.string.mainwithmap_order_not_found)
            btnCancel.visibility = View.GONE
            btnCheckPayment.visibility = View.GONE
            return
        }
        val info = entry.info()
        // Only the first two addresses are shown. getOrNull gives null when the list is shorter,
        // and null is shown as none.
        val texts = info.addressList.map { it.text }
        showAddresses(texts.getOrNull(0), texts.getOrNull(1))
        showEstimate(info.estimCostInfo)
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = entry.getStatusText()
        // Cancel shows only in PendingStatus and the payment check only in NeedPayStatus; any
        // other status hides both.
        btnCancel.visibility = if (entry.isStatus(PendingStatus::class.java)) View.VISIBLE else View.GONE
        btnCheckPayment.visibility = if (entry.isStatus(NeedPayStatus::class.java)) View.VISIBLE else View.GONE
        // listOfNotNull passes an empty list while the order has no car, and a one-element list
        // once it has one.
        markersHelper?.setAutoInfos(listOfNotNull(info.autoInfo))
    }

    /** The address's title; a bare map point has none and shows its subtitle. */
    private fun titleOf(address: Address): String? =
        if (address.isNull()) null else address.getDisplayAddress().let { if (it.title.isNullOrEmpty()) it.subtitle else it.title }

    private fun showAddresses(from: String?, to: String?) {
        // Null and empty addresses both show the none text. For example, from null and to
        // "Airport" show none as the pickup and "Airport" as the destination.
        val none = getString(R.string.mainwithmap_address_none)
        tvAddressFrom.text = getString(R.string.mainwithmap_from, if (from.isNullOrEmpty()) none else from)
        tvAddressTo.text = getString(R.string.mainwithmap_to, if (to.isNullOrEmpty()) none else to)
    }

    /** "cost, option" of the estimate; "calculating" until the order check answered. */
    private fun showEstimate(estim: EstimCostInfo?) {
        // A missing option name becomes an empty string, so the text never shows the word null.
        tvEstimate.text = if (estim == null) {
            getString(R.string.mainwithmap_estimate_none)
        } else {
            getString(R.string.mainwithmap_estimate,
                session.settings.formatters.money.format(estim.cost), estim.optionname ?: "")
        }
    }

    companion object {
        private const val ARG_REF_ID = "param_order_ref_id"
        private const val CHECK_PERIOD_MS = 6000L

        /** frmRedirect.clearCachedState resets the screens' address-search state; this screen keeps none. */
        @JvmStatic
        fun setSuggestShowed(state: StateSuggestShowed?) {
        }

        /**
         * The ref id travels in the arguments, so the fragment still has it when Android recreates
         * it.
         */
        @JvmStatic
        fun newInstance(refId: String): frmMainWithMap {
            val f = frmMainWithMap()
            f.arguments = Bundle().apply { putString(ARG_REF_ID, refId) }
            return f
        }
    }
}
