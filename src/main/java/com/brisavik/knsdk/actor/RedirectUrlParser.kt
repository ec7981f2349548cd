/*
 * Takes the first all-digit segment between slashes as the point id, e.g. "/a/42/b" gives 42.
 * Otherwise it uses the configuration's pointId, or -1.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.config.KNConfiguration

object RedirectUrlParser {
    fun parsePointId(configuration: KNConfiguration?, reDirectUrl: String): Int {
        return reDirectUrl.split("/")
            .firstOrNull { segment -> segment.isNotBlank() && segment.all { it.isDigit() } }
            ?.toIntOrNull()
            ?: configuration?.pointId
            ?: -1
    }
}
