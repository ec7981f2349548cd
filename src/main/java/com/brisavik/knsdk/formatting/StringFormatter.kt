/*
 * String.format over the first count arguments in the default locale; the last argument names the
 * call site and is not used.
 */
package com.brisavik.knsdk.formatting

object StringFormatter {
    fun format(args: Array<out Any?>, count: Int, format: String, site: String): String =
        String.format(format, *args.copyOf(count))
}
