/*
 * Adds a View extension that sets a click listener which ignores taps coming too soon after the
 * last accepted one.
 */
package lime.taxi.key.lib.ngui.utils.debounce

import android.os.SystemClock
import android.view.View

/** Taps closer together than this (ms) after the last accepted one are ignored. */
private const val DEBOUNCE_INTERVAL_MS = 500L

/**
 * Sets a click listener that runs [action] at most once per [DEBOUNCE_INTERVAL_MS], so a double tap
 * does not open a screen twice.
 */
fun View.setDebouncedOnClickListener(action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            // A value of 0 marks that no tap has been accepted yet. Taps at 1000, 1300 and 1600 ms
            // run the action at 1000 and 1600 only.
            if (lastClickTime != 0L && now - lastClickTime < DEBOUNCE_INTERVAL_MS) return
            lastClickTime = now
            action()
        }
    })
}
