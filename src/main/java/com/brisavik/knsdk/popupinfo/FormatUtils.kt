/*
 * String.format over the first count arguments, in the given locale; the last argument names the
 * call site and is not used.
 */
package com.brisavik.knsdk.popupinfo

import java.util.Locale

object FormatUtils {
    fun format(args: Array<Any>, count: Int, locale: Locale, format: String, site: String): String =
        String.format(locale, format, *args.copyOf(count))
}
