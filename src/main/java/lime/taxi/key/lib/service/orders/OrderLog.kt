/*
 * Sends order debug and error messages to the Android log under one shared tag.
 */
package lime.taxi.key.lib.service.orders

import android.util.Log

object OrderLog {
    private const val TAG = "Orders"

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }
}
