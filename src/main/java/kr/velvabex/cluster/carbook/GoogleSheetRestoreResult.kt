/*
 * Outcome of a spreadsheet restore; restoredState stays null unless supplied.
 */
package kr.velvabex.cluster.carbook

data class GoogleSheetRestoreResult(
    val success: Boolean,
    val restoredState: CarBookState? = null,
    val message: String = ""
)
