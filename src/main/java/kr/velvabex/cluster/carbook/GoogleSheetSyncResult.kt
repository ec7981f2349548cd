/*
 * Outcome of a spreadsheet sync, with its id, URL and message.
 */
package kr.velvabex.cluster.carbook

data class GoogleSheetSyncResult(
    val success: Boolean,
    val spreadsheetId: String = "",
    val spreadsheetUrl: String = "",
    val message: String = ""
)
