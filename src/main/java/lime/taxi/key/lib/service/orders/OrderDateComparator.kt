/*
 * Sorts ParamRespOrderInfo newest first by swapping the operands: a createtime of 200 sorts before
 * one of 100.
 */
package lime.taxi.key.lib.service.orders

import java.util.Comparator
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * Newest order first, by creation time.
 */
class OrderDateComparator : Comparator<ParamRespOrderInfo> {
    override fun compare(left: ParamRespOrderInfo, right: ParamRespOrderInfo): Int {
        return right.getCreatetime().compareTo(left.getCreatetime())
    }
}
