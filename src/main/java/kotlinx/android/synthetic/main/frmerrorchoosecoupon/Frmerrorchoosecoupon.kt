// Hand-written stand-in for what the kotlin-android-extensions plugin generates from layout
// frmerrorchoosecoupon: view accessors on the activity, for the views frmErrorChooseCoupon uses.
package kotlinx.android.synthetic.main.frmerrorchoosecoupon

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import lime.taxi.key.id181.R

/**
 * Each read looks the view up again with findViewById and caches nothing; the !! throws
 * NullPointerException when the activity's current content view has no view with that id.
 */
val Activity.tvTitle: TextView
    get() = findViewById<TextView>(R.id.tvTitle)!!

/**
 * Same pattern for every accessor in this file, so reading one before setContentView also throws.
 */
val Activity.tvMessage: TextView
    get() = findViewById<TextView>(R.id.tvMessage)!!

val Activity.btnOK: Button
    get() = findViewById<Button>(R.id.btnOK)!!

val Activity.btnContinue: Button
    get() = findViewById<Button>(R.id.btnContinue)!!
