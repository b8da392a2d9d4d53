/*
 * Lists the user's orders as plain text. onCreateView starts OrderHistoryTask, and onTaskFinished
 * filters the result and fills the list, or shows a load error. The activeOnly flag comes from the
 * arguments and decides both the title and the filter. describe turns each order into two lines of
 * text, so the list holds strings rather than orders.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import lime.taxi.key.id181.R
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * The user's orders as the server lists them, newest first. With activeOnly, only the orders that
 * are not done or cancelled.
 */
class frmTripHistory : AbstractBaseFragment() {
    private var activeOnly = false
    private lateinit var lvHistory: ListView
    private lateinit var tvEmpty: TextView

    /** Reads the user's order history from the server; orders stays null when it cannot be reached. */
    class OrderHistoryTask : Runnable {
        var orders: List<ParamRespOrderInfo>? = null

        override fun run() {
            val session = Session.getInstance()
            orders = session.api.getOrderHistory(session.settings.authRec)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activeOnly = requireArguments().getBoolean(ARG_ACTIVE_ONLY)
        val view = inflater.inflate(R.layout.frmtriphistory, container, false)
        view.findViewById<TextView>(R.id.tvTitle)!!.setText(
            if (activeOnly) R.string.triphistory_active_title else R.string.triphistory_title
        )
        lvHistory = view.findViewById<ListView>(R.id.lvHistory)!!
        tvEmpty = view.findViewById<TextView>(R.id.tvEmpty)!!
        // The task starts on every view creation, so returning to this screen loads the history
        // again.
        runTask(OrderHistoryTask())
        return view
    }

    override fun onTaskFinished(requestCode: Int, task: Runnable) {
        if (task is OrderHistoryTask) {
            val orders = task.orders
            // A null list means the request failed and shows the error. An empty list is a success
            // and shows the empty text instead.
            if (orders == null) {
                tvEmpty.setText(R.string.triphistory_load_error)
                tvEmpty.visibility = View.VISIBLE
            } else {
                val shown = orders.filter {
                    // Without activeOnly every order passes. With it, only done and cancelled
                    // orders are dropped, so any other state counts as active.
                    !activeOnly || (it.state != ParamRespOrderInfo.STATE_DONE && it.state != ParamRespOrderInfo.STATE_CANCELLED)
                }
                lvHistory.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, shown.map { describe(it) })
                tvEmpty.setText(R.string.triphistory_empty)
                // The empty text shows only when nothing passes the filter, for example when
                // activeOnly is on and all three orders are done.
                tvEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        super.onTaskFinished(requestCode, task)
    }

    /** "date time: from → to" on the first line, then the status and the cost. */
    private fun describe(order: ParamRespOrderInfo): String {
        // Formats the creation time as day.month.year hours:minutes on a 24-hour clock.
        val date = DateFormat.format("dd.MM.yyyy HH:mm", order.createtime)
        // Missing address texts become empty strings, so the arrows stay in place; a blank pickup
        // gives " → Airport".
        val route = order.addressList.joinToString(" → ") { it.text ?: "" }
        // Without an estimate nothing is added; otherwise a space and the formatted cost follow
        // the status.
        val cost = order.estimCostInfo?.let { " " + session.settings.formatters.money.format(it.cost) } ?: ""
        return "$date: $route\n${order.stateText ?: ""}$cost"
    }

    companion object {
        private const val ARG_ACTIVE_ONLY = "active_only"

        @JvmStatic
        fun newInstance(activeOnly: Boolean): frmTripHistory {
            val f = frmTripHistory()
            f.arguments = Bundle().apply { putBoolean(ARG_ACTIVE_ONLY, activeOnly) }
            return f
        }
    }
}
