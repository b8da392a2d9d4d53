/*
 * A process-wide holder for the last DistrictInfo passed in; @Volatile makes a write from any
 * thread visible to later readers.
 */
package lime.taxi.key.lib.service.orders

import lime.taxi.taxiclient.webAPIv2.DistrictInfo

/**
 * Keeps the current district that OrderManager.onDistrictInfo is given; nothing in this build
 * reads it.
 */
object DistrictInfoHolder {
    @Volatile
    private var districtInfo: DistrictInfo? = null

    @JvmStatic
    fun update(districtInfo: DistrictInfo?) {
        this.districtInfo = districtInfo
    }
}
