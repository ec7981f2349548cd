/*
 * A key function that maps every item, including null, to null.
 */
package kr.velvabex.cluster.ui.carbook

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
