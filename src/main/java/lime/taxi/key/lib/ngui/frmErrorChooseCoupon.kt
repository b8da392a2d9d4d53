/*
 * Shows a coupon error screen and reports the user's choice to the calling activity as a result
 * code. Title and message come from the launching intent's extras. The layout's own text stays in
 * place when an extra is absent or empty. Each button sets its result code and closes the screen,
 * so the caller reads the choice in its activity-result callback.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.text.TextUtils
import kotlinx.android.synthetic.main.frmerrorchoosecoupon.*
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedOnClickListener

class frmErrorChooseCoupon : AbstractBaseActivity() {
    companion object

    private fun returnContinue() {
        // Result code 3 tells the caller the user chose to continue; callers must match this
        // number exactly.
        setResult(3)
        finish()
    }

    private fun returnOk() {
        // Result code 2 is the OK choice, distinct from the continue code 3.
        setResult(2)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.frmerrorchoosecoupon)

        val intent = this.getIntent()
        val args = intent.extras
        if (args != null) {
            if (args.containsKey("title")) {
                val title = args.getString("title")

                // An empty or null title leaves the default title from the layout unchanged.
                if (!TextUtils.isEmpty(title)) {
                    tvTitle.setText(title)
                }

            }

            if (args.containsKey("message")) {
                val message = args.getString("message")
                if (!TextUtils.isEmpty(message)) {
                    tvMessage.setText(message)
                }
            }
        }

        // Debounced listeners stop a quick double tap from calling setResult and finish twice.
        btnOK.setDebouncedOnClickListener {
            returnOk()
        }
        btnContinue.setDebouncedOnClickListener {
            returnContinue()
        }
    }
}
