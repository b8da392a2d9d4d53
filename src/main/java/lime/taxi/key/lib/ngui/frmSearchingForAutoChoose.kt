package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener
import lime.taxi.key.lib.service.orders.OrderContext
import lime.taxi.key.lib.service.orders.OrderManager
import lime.taxi.key.lib.service.orders.state.status.ongoing.phases.PendingStatus

/**
 * Shown while the server searches a car for a placed order. An offered car opens the confirm
 * screen; any other change of the order (cancelled, car on its way) opens the order screen.
 */
class frmSearchingForAutoChoose : AbstractBaseFragment() {
    private lateinit var refId: String
    /** Set once the screen has moved on, so a later refresh does not open the next screen twice. */
    private var movedOn = false

    private val orderManager: OrderManager
        get() = ClientApplication.getInstance().orderContext.orderManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        refId = requireArguments().getString(ARG_REF_ID) ?: ""
        val view = inflater.inflate(R.layout.frmsearchingforautochoose, container, false)
        view.findViewById<View>(R.id.btnCancel)!!.setDebouncedOnClickListener {
            orderManager.cancelOrderRequest(refId)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        checkOrder()
    }

    fun onEventMainThread(event: OrderContext.RefreshEvent) {
        checkOrder()
    }

    private fun checkOrder() {
        if (!isFragmentAlive() || movedOn) return
        val entry = orderManager.getOrderItem(refId) ?: return
        val host = activity as? frmRedirect ?: return
        val auto = entry.info().autoInfo
        if (entry.getStatus().javaClass == PendingStatus::class.java) {
            if (auto != null) {
                movedOn = true
                host.openAutoChooseConfirm(refId, auto)
            }
        } else {
            movedOn = true
            host.openMainWithMap(refId)
        }
    }

    companion object {
        private const val ARG_REF_ID = "param_order_ref_id"

        @JvmStatic
        fun newInstance(refId: String): frmSearchingForAutoChoose {
            val f = frmSearchingForAutoChoose()
            f.arguments = Bundle().apply { putString(ARG_REF_ID, refId) }
            return f
        }
    }
}
