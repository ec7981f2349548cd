/*
 * Turns a per-item key function into a per-index one via items[index]; an out-of-range index
 * throws.
 */
package kr.velvabex.cluster.ui.carbook

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
