/*
 * Turns a per-item content type function into a per-index one via items[index]; an out-of-range
 * index throws.
 */
package kr.velvabex.cluster.ui.carbook

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
