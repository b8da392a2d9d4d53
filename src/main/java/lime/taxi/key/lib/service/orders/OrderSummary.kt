package lime.taxi.key.lib.service.orders

/**
 * One order as the active-orders list shows it.
 */
data class OrderSummary(
    val refId: String,
    val state: Int,
    val text: String,
    val createTime: Long,
    val isTransient: Boolean
) {
    /** Oldest first, so the last summary is the newest order. */
    fun sortKey(): Long = createTime
}
