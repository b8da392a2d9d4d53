/*
 * Packs one navigation target into an immutable value. The factories fix its shape: finish carries
 * nothing, activity only an intent, and fragment a new fragment with its order id, the only kind
 * marked animated. Equality ignores intent extras and fragment arguments. So two activity results
 * whose intents name the same component but carry different extras compare equal, and so do two
 * fragment results built for one order.
 */
package lime.taxi.key.lib.service.orders

import android.content.ComponentName
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Where the main window goes: finish, an activity, or a fragment for an order. Two results are
 * equal when they lead to the same place (intent component, or fragment class and order id), so
 * the window does not open the same screen twice.
 */
class NavigationResult private constructor(
    val isFinish: Boolean,
    val intent: Intent?,
    val fragment: Fragment?,
    private val orderId: String?,
    val isAnimated: Boolean
) {
    /**
     * Read once at construction, so later edits to the intent do not change equals or hashCode.
     */
    private val component: ComponentName? = intent?.component
    private val fragmentClass: Class<*>? = fragment?.javaClass

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavigationResult) return false
        return isFinish == other.isFinish && component == other.component
                && fragmentClass == other.fragmentClass && orderId == other.orderId
                && isAnimated == other.isAnimated
    }

    override fun hashCode(): Int {
        var h = isFinish.hashCode()
        h = 31 * h + (component?.hashCode() ?: 0)
        h = 31 * h + (fragmentClass?.hashCode() ?: 0)
        h = 31 * h + (orderId?.hashCode() ?: 0)
        return 31 * h + isAnimated.hashCode()
    }

    override fun toString(): String =
        "NavigationResult(finish=$isFinish, intent=$component, fragment=${fragmentClass?.simpleName}, order=$orderId)"

    companion object {
        @JvmStatic
        fun finish() = NavigationResult(true, null, null, null, false)

        @JvmStatic
        fun activity(intent: Intent) = NavigationResult(false, intent, null, null, false)

        @JvmStatic
        fun fragment(fragment: Fragment, orderId: String) = NavigationResult(false, null, fragment, orderId, true)
    }
}
