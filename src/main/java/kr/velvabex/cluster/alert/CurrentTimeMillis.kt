/*
 * Function object usable wherever a () -> Long clock is expected.
 */
package kr.velvabex.cluster.alert

// Default clock: wall-clock time in milliseconds.
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
