/*
 * Describes a firmware release: its version, notes, binary URL, checksum and size.
 */
package kr.velvabex.cluster.ble

data class Esp32FirmwareInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val binUrl: String,
    val sha256: String,
    val sizeBytes: Long
)
