/*
 * Sorts saved places by the declaration order of their type's enum constants.
 */
package kr.velvabex.cluster.automation

class SavedPlaceTypeComparator : Comparator<SavedPlace> {
    override fun compare(a: SavedPlace, b: SavedPlace): Int {
        // Reordering the enum's constants changes this sort order.
        return compareValues(a.type.ordinal, b.type.ordinal)
    }
}
