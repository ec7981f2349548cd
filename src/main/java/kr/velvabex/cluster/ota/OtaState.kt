/*
 * Models the stages of an over-the-air app update as a closed set of states, several carrying
 * version info and, once downloaded, the APK file.
 */
package kr.velvabex.cluster.ota

import java.io.File

/** OTA 업데이트 상태 */
sealed interface OtaState {
    data object Idle : OtaState
    data object Checking : OtaState
    data class UpdateAvailable(val info: AppVersionInfo) : OtaState
    data class UpToDate(val currentVersion: String) : OtaState
    data class Downloading(val info: AppVersionInfo, val progressPercent: Int) : OtaState
    data class ReadyToInstall(val info: AppVersionInfo, val apkFile: File) : OtaState
    /**
     * Carries the same version info and APK file as ReadyToInstall.
     */
    data class PermissionNeeded(val info: AppVersionInfo, val apkFile: File) : OtaState
    data class Error(val message: String) : OtaState
}
