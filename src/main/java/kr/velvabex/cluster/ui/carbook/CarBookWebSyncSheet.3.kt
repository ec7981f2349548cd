/*
 * Builds the state for the web-sync sheet by collecting the car book state, settings and TeslaMate
 * snapshot as Compose state, alongside local flags for login, background sync and dialogs. After a
 * Naver Pay or EV or KR extraction, the enrichment helper fetches TeslaMate charges in a coroutine
 * and merges them into existing records. When records change, it saves a sync message, shows a
 * toast and bumps refreshTick.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

@Composable
fun CarBookWebSyncSheet(
    container: AppContainer,
    currentOdoKm: Int?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val carBookState by container.carBookRepository.state.collectAsState()
    // Until the settings flow emits, a default AppSettings is used, so the TeslaMate checks below
    // see those defaults.
    val settings by container.settingsRepository.settings.collectAsState(initial = AppSettings())
    val tmSnapshot by container.teslaMateRepository.snapshot.collectAsState(initial = TeslaMateSnapshot())

    // 저장 후 UI 새로고침 트리거
    var refreshTick by remember { mutableIntStateOf(0) }

    // ★ 로그인 모달 모드 (Naver Pay / EV or KR 공용 WebView)
    var loginModalSource by remember { mutableStateOf<WebSyncSource?>(null) }

    // ★ 백그라운드 silent syncNow 실행 컨텍스트 (어떤 source 를 돌리고 있는지 UI 가 알아야 함)
    var bgSyncSource by remember { mutableStateOf<WebSyncSource?>(null) }

    // ★ TeslaMate 수동 동기화 진행 상태
    var isTeslaMateSyncing by remember { mutableStateOf(false) }

    // ★ 매일 자동 추출 섹션 state
    var showAddKeywordDialog by remember { mutableStateOf(false) }
    var showPaymentAppPicker by remember { mutableStateOf(false) }

    var autoDailyEnabled by remember { mutableStateOf(false) }
    var autoDailyHour by remember { mutableIntStateOf(23) }

    // Passes the repository and current odometer value to applyExtractedWebSyncJson and returns
    // its string result unchanged.
    fun applyExtractedJson(source: WebSyncSource, rawJson: String): String =
        applyExtractedWebSyncJson(container.carBookRepository, currentOdoKm, source, rawJson)

    // ★ EV or KR 또는 네이버페이 추출 후 TeslaMate 가 연결되어 있으면
    //   기존 충전 기록의 충전량·충전소·주행거리를 TeslaMate 충전 내역으로 자동 보강.
    fun triggerTeslaMateEnrichmentIfEnabled(source: WebSyncSource, baseMsg: String) {
        // Only these two sources trigger enrichment; any other source returns before any network
        // call.
        if (source != WebSyncSource.NAVER_PAY && source != WebSyncSource.EV_OR_KR) return
        // Settings are read when this is called, so a later settings change does not affect a
        // fetch already launched.
        if (!(settings.teslaMateEnabled && settings.teslaMateBaseUrl.isNotBlank())) return
        // The composition-bound scope cancels this work if the sheet leaves composition.
        scope.launch {
            val result = container.teslaMateRepository.apiClient.fetchAllCharges(
                settings.teslaMateBaseUrl.trim(),
                settings.teslaMateApiToken.trim(),
                settings.teslaMateCarId,
                4,
            )
            // A failed fetch ends the coroutine quietly, with no toast and no saved meta.
            val charges = result.getOrNull() ?: return@launch
            val enriched = container.carBookRepository.enrichExistingChargesWithTeslaMate(charges)
            // When zero records are enriched, the meta, toast and refresh counter all stay
            // untouched.
            if (enriched > 0) {
                // For example, 3 enriched records appends a TeslaMate 3건 note to baseMsg.
                val msg = "$baseMsg · TeslaMate ${enriched}건(충전량·충전소·주행거리) 자동 보강"
                saveSyncMeta(context, source, msg)
                Toast.makeText(context,
                    "TeslaMate 연동으로 ${enriched}건의 충전량·충전소·주행거리를 자동 반영했습니다.",
                    Toast.LENGTH_LONG).show()
                // Changing this state value makes readers of refreshTick recompose after the save.
                refreshTick += 1
            }
        }
    }

}
