/*
 * Loads the app settings by taking a snapshot from the repository, then waiting on the settings
 * flow for a value that agrees with it.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.first
import kr.velvabex.cluster.core.settings.AppSettings

// 설정 로딩 — awaitSettings() 로 읽은 값과 endpointMode·activeBaseUrl 이 같은 설정이 나올 때까지 대기
internal class SettingsLoader(private val container: AppContainer) {

    suspend fun load(): AppSettings {
        val loaded = container.settingsRepo.awaitSettings()
        // first suspends until an emission matches the snapshot on both fields, and waits forever
        // if none ever does.
        return container.settingsRepo.settings.first {
            it.endpointMode == loaded.endpointMode && it.activeBaseUrl == loaded.activeBaseUrl
        }
    }
}
