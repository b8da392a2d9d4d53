/*
 * Orders OrderSummary values by their sortKey, smallest first, for the sorted order list.
 */
package lime.taxi.key.lib.service.orders

import java.util.Comparator

/**
 * Sorts by OrderSummary.sortKey ascending.
 */
class OrderComparator : Comparator<OrderSummary> {
    override fun compare(left: OrderSummary, right: OrderSummary): Int {
        return compareValues(
            left.sortKey(),
            right.sortKey()
        )
    }
}
