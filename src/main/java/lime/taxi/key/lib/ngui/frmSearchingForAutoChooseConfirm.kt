/*
 * Shows the description of the car offered for one order. On OK it asks the host frmRedirect to
 * open the order screen for the same ref id. Both the car and the id come only from the arguments
 * set by newInstance.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener
import lime.taxi.taxiclient.webAPIv2.AutoInfo

/**
 * The car the server offers for the order; OK goes on to the order screen.
 */
class frmSearchingForAutoChooseConfirm : AbstractBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = requireArguments()
        val refId = args.getString(ARG_REF_ID) ?: ""
        // The screen must be created through newInstance. Without the car argument, the cast to
        // the non-null AutoInfo throws.
        val autoInfo = args.getSerializable(ARG_AUTO_INFO) as AutoInfo
        val view = inflater.inflate(R.layout.frmsearchingforautochooseconfirm, container, false)
        view.findViewById<TextView>(R.id.tvAutoInfo)!!.text = autoInfo.description
        view.findViewById<View>(R.id.btnOK)!!.setDebouncedOnClickListener {
            (activity as frmRedirect).openMainWithMap(refId)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        actionBarHolder?.setMenuIconVisibility(View.VISIBLE)
    }

    companion object {
        private const val ARG_REF_ID = "param_order_ref_id"
        private const val ARG_AUTO_INFO = "param_auto_info"

        @JvmStatic
        fun newInstance(autoInfo: AutoInfo, refId: String): frmSearchingForAutoChooseConfirm {
            val f = frmSearchingForAutoChooseConfirm()
            f.arguments = Bundle().apply {
                // putSerializable needs AutoInfo to be Serializable; the stored copy survives the
                // fragment being recreated.
                putSerializable(ARG_AUTO_INFO, autoInfo)
                putString(ARG_REF_ID, refId)
            }
            return f
        }
    }
}
