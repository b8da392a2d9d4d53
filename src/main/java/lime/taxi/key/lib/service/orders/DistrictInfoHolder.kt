package lime.taxi.key.lib.service.orders

import lime.taxi.taxiclient.webAPIv2.DistrictInfo

/**
 * The current district, for readers anywhere in the app.
 */
object DistrictInfoHolder {
    @Volatile
    private var districtInfo: DistrictInfo? = null

    @JvmStatic
    fun update(districtInfo: DistrictInfo?) {
        this.districtInfo = districtInfo
    }

    @JvmStatic
    fun get(): DistrictInfo? = districtInfo
}
