package kr.velvabex.cluster.ota

/** OTA 업데이트 모달 UI 상태 */
data class OtaUiState(
    val isModalOpen: Boolean = false,
    val isChecking: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val isMandatory: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgress: Int = 0,
    val info: AppVersionInfo? = null,
    val errorMessage: String? = null,
    val statusText: String? = null,
)
