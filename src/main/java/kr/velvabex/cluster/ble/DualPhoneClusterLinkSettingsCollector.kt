/*
 * Restarts the link when the phone role in emitted settings changes and, on the main sender,
 * rebuilds the wrap cache in the background whenever the wrap file changes or the cache isn't
 * ready.
 */
package kr.velvabex.cluster.ble

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.PhoneRole

/** 역할 변경·커스텀 랩 동기화 */
internal class DualPhoneClusterLinkSettingsCollector(
    private val link: DualPhoneClusterLink,
) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        // Checks and updates activeRole and restarts under roleLock, so the comparison and restart
        // happen together.
        synchronized(link.roleLock) {
            if (value.phoneRole != link.activeRole) {
                link.activeRole = value.phoneRole
                link.restartForRole(value.phoneRole)
            }
        }
        if (value.phoneRole == PhoneRole.MAIN_SENDER) {
            // A blank file name becomes null, so switching between blank and null doesn't trigger
            // a rebuild.
            val src = value.customWrapFileName?.takeIf { it.isNotBlank() }
            if (src != link.lastPreparedWrapSource || !link.wrapCacheReady) {
                link.lastPreparedWrapSource = src
                link.wrapCacheReady = false
                // emit returns without waiting for the cache build.
                link.scope.launch(Dispatchers.IO) { link.prepareMainPhoneWrapCache(src) }
            }
        }
    }
}
