/*
 * Logs each order's cost, together with the option's id and name, at info level under the tag
 * CostTracker.
 */
package lime.taxi.key.lib.service;

import android.util.Log;

/**
 * Records the estimated cost and tariff of orders (analytics); this build only logs them.
 */
public class CostTracker {
    private static final String TAG = "CostTracker";

    public void trackOrderCost(long cost, int optionId, String optionName) {
        Log.i(TAG, "order cost " + cost + ", option " + optionId + " " + optionName);
    }
}
