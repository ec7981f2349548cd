/*
 * Orders pairs by their Double second element, ascending, using compareValues.
 */
package kr.velvabex.cluster.engine

import kotlin.Pair
import kotlin.comparisons.compareValues

class HazardPinComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int = compareValues(a.second, b.second)
}
