// Hand-written stand-in for what the kotlin-android-extensions plugin generates from layout
// frmfrommap: view accessors on the fragment, for the views frmFromMap uses.
package kotlinx.android.synthetic.main.frmfrommap

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import lime.taxi.key.id181.R

/**
 * Each read goes through the fragment's view, so it only works between onCreateView and
 * onDestroyView: view!! throws NullPointerException outside that span, and the second !! throws
 * when the layout has no such id.
 */
val Fragment.rvAddressToTips: RecyclerView
    get() = view!!.findViewById<RecyclerView>(R.id.rvAddressToTips)!!

/**
 * Typed as plain View, so callers only get View methods for this control.
 */
val Fragment.buttonWithImageOval: View
    get() = view!!.findViewById<View>(R.id.buttonWithImageOval)!!

val Fragment.fbCurrentLocation: FloatingActionButton
    get() = view!!.findViewById<FloatingActionButton>(R.id.fbCurrentLocation)!!

val Fragment.btnWithOutTo: Button
    get() = view!!.findViewById<Button>(R.id.btnWithOutTo)!!

val Fragment.btnImHere: Button
    get() = view!!.findViewById<Button>(R.id.btnImHere)!!

/**
 * Looked up again on every read, so calls in a loop repeat the search.
 */
val Fragment.llBottomWithTips: LinearLayout
    get() = view!!.findViewById<LinearLayout>(R.id.llBottomWithTips)!!
