package kr.velvabex.cluster.ota

import kotlinx.serialization.Serializable

/** Server OTA manifest describing the latest available app build. */
@Serializable
data class AppVersionInfo(
    val versionCode: Int = 1,
    val versionName: String = "0.1.0",
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
    val minVersionCode: Int = 0,
    val apkFileName: String = "velvabex-latest.apk",
    val apkUrl: String = "/api/app/apk",
    val updatedAt: String? = null,
    val sizeBytes: Long = 0,
    val sha256: String = ""
)
