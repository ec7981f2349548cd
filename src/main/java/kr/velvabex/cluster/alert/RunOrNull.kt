/*
 * Catches every Throwable, so a null result can also mean failure.
 */
package kr.velvabex.cluster.alert

// Runs the block, returning null if it throws.
internal fun runOrNull(block: () -> Any?): Any? = try {
    block()
} catch (e: Throwable) {
    null
}
