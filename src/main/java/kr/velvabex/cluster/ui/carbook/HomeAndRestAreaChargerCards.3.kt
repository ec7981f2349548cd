/*
 * Helpers for the home charger card: they load an apartment complex's charger status into Compose
 * state, register or clear the home charger in saved settings, and draw a small rounded label
 * pill. The status fetch reads the saved coordinates, name and zscode from settings, and may write
 * a server-supplied zscode back. Registering always blanks the zscode so a later fetch can fill
 * it. Register and reset both close the setup dialog at once and persist through the given scope.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun fetchComplexStatus(settings: AppSettings,
    hasRegistered: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    container: AppContainer,
    status: MutableState<ApartmentComplexStatus?>,
) {
    val baseUrl = settings.activeBaseUrl?.trimEnd('/') ?: return
    // An unregistered home charger means nothing to query, so the loading and error states stay as
    // they were.
    if (!hasRegistered) return
    scope.launch {
        loading.value = true
        errorMsg.value = null
        // Any exception thrown by the load is caught here and becomes errorMsg, instead of
        // escaping the coroutine.
        runCatching {
            loadApartmentComplexStatus(
                baseUrl,
                settings.homeChargerLat, settings.homeChargerLon,
                settings.homeChargerName, settings.homeChargerZscode,
            )
        }.onSuccess { st ->
            status.value = st
            // 서버가 돌려준 5자리 zscode 가 설정값과 다르면 settings 에 저장
            if (st.zscode.length == 5 && settings.homeChargerZscode != st.zscode) {
                container.settingsRepo.update {
                    it.copy(homeChargerZscode = st.zscode)
                }
            }
        }.onFailure { e ->
            errorMsg.value = "빈자리 조회 실패 (${e.message})"
        }
        // This runs after both the success and the failure branch, so loading is cleared once the
        // load returns either way.
        loading.value = false
    }
}

private fun registerHomeCharger(scope: CoroutineScope,
    context: Context,
    showSetupDialog: MutableState<Boolean>,
    container: AppContainer,
    name: String,
    addr: String,
    lat: Double,
    lon: Double,
) {
    // The dialog closes synchronously, before the launched settings write has finished.
    showSetupDialog.value = false
    scope.launch {
        container.settingsRepo.update {
            it.copy(
                homeChargerName = name,
                homeChargerAddress = addr,
                homeChargerLat = lat,
                homeChargerLon = lon,
                homeChargerZscode = "",
                homeChargerRegistered = true,
            )
        }
    }
    // The toast appears immediately and does not wait for the settings update to complete.
    Toast.makeText(context, "우리집 충전기 등록: $name", Toast.LENGTH_SHORT).show()
}

private fun resetHomeCharger(scope: CoroutineScope,
    showSetupDialog: MutableState<Boolean>,
    container: AppContainer,
) {
    showSetupDialog.value = false
    scope.launch {
        container.settingsRepo.update {
            // Empty strings, 0.0 coordinates and registered = false together form the cleared
            // state.
            it.copy(
                homeChargerName = "",
                homeChargerAddress = "",
                homeChargerLat = 0.0,
                homeChargerLon = 0.0,
                homeChargerZscode = "",
                homeChargerRegistered = false,
            )
        }
    }
}

@Composable
private fun AptStatPill(
    label: String,
    fg: Color,
    bg: Color,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // maxLines = 1 keeps a long label from growing the pill to more than one line.
        Text(label, color = fg, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
