package kr.velvabex.cluster.ble

/**
 * 원격 OTA 알림 데이터: 버전 코드, 버전 이름, 강제 업데이트 여부.
 */
data class RemoteOtaNotice(
    val versionCode: Int,
    val versionName: String,
    val forceUpdate: Boolean,
)
