/*
 * Spreadsheet backup settings plus the last backup's time and status.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class GoogleBackupMeta(
    val autoBackupEnabled: Boolean = false,
    val spreadsheetId: String = "",
    val spreadsheetUrl: String = "",
    val lastBackupAtMs: Long = 0L,
    val lastBackupStatus: String = ""
)
