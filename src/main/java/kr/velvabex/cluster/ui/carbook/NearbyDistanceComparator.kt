/*
 * Nearest first: for distances 1.2 and 3.5, compare is negative, so 1.2 precedes.
 */
package kr.velvabex.cluster.ui.carbook

/** distanceKm 오름차순. */
private class NearbyDistanceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both arguments must be NearbyChargerGuideItem, or the cast throws.
        a as NearbyChargerGuideItem; b as NearbyChargerGuideItem
        return compareValues(a.distanceKm, b.distanceKm)
    }
}
