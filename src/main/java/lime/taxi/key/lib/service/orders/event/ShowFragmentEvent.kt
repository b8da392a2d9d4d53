package lime.taxi.key.lib.service.orders.event

import androidx.fragment.app.Fragment

/**
 * Asks the main window to show a fragment for the composing order.
 */
class ShowFragmentEvent(val fragment: Fragment) : OrderEvent()
