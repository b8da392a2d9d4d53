/*
 * Shows a waiting screen for one placed order, whose ref id comes in the arguments. Its only
 * action is cancelling that order through the order manager. The screen keeps no state of its own,
 * and moving on from it is left to the main window.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener

/**
 * Shown while the server searches a car for a placed order; the main window moves on when the
 * order changes (a car offered, cancelled).
 */
class frmSearchingForAutoChoose : AbstractBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing id becomes the empty string, and the Cancel click passes it on unchanged.
        val refId = requireArguments().getString(ARG_REF_ID) ?: ""
        val view = inflater.inflate(R.layout.frmsearchingforautochoose, container, false)
        view.findViewById<View>(R.id.btnCancel)!!.setDebouncedOnClickListener {
            ClientApplication.getInstance().orderContext.orderManager.cancelOrderRequest(refId)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        actionBarHolder?.setMenuIconVisibility(View.VISIBLE)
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
