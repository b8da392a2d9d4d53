package lime.taxi.key.lib.service.orders

import java.util.Comparator

/**
 * Sorts by OrderSummary.sortKey ascending. Any other T throws ClassCastException.
 */
class OrderComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(
            (left as OrderSummary).sortKey(),
            (right as OrderSummary).sortKey()
        )
    }
}
