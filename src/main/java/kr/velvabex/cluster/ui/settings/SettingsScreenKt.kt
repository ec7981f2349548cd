/*
 * Renders the settings screen on a black background as one scrolling column: a close button
 * (also bound to system back), a feature-level switch, a debug-only override toggle, then every section returned by toSections(). Every value
 * shown comes from container.settingsRepo.settings collected as state. Every button writes back
 * through settingsRepo.update in a coroutine from rememberCoroutineScope, so the screen redraws
 * only once the repository emits the new settings. The wrap status message and the BCU display
 * checks are held here and handed to each section along with setters or a refresh callback.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

@Suppress("LongMethod")
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenPairing: () -> Unit,
    trafficSourceRefreshNonce: Int = 0,
    onTrafficSourceChanged: () -> Unit = {},
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Until the repository's first emission, the screen shows a default AppSettings(), and a
    // button tapped in that moment computes its new value from those defaults.
    val current by container.settingsRepo.settings.collectAsState(initial = AppSettings())
    // Held here so that all sections read and set one shared message through
    // onWrapStatusMsgChange; it survives recomposition but not leaving the screen.
    var wrapStatusMsg by remember { mutableStateOf("") }

    // 트래픽 정보 소스 드롭다운 옵션 (상수 - 캡처할 상태 없음)
    val trafficSourceOptions = remember {
        // Each pair maps a TrafficDataSource value to its dropdown label; remember builds the list
        // once while the screen stays composed.
        listOf(
            kr.velvabex.cluster.core.settings.TrafficDataSource.AUTO to "자동 (HUD 트리거 + 폰 보조)",
            kr.velvabex.cluster.core.settings.TrafficDataSource.HUD_PEEK_ONLY to "HUD 전용 (TMAP 트리거가 있을 때만)",
            kr.velvabex.cluster.core.settings.TrafficDataSource.PHONE_ONLY to "폰 전용 (백그라운드 없이)",
        )
    }

    // Outside the list, so back still reaches onBack once the close button has scrolled away.
    androidx.activity.compose.BackHandler(onBack = onBack)
    @Suppress("UnusedMaterial3ScaffoldPaddingParameter")
    Scaffold(
        modifier = Modifier.background(androidx.compose.ui.graphics.Color.Black),
        containerColor = androidx.compose.ui.graphics.Color.Black,
    ) {
        LazyColumn(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                androidx.compose.material3.TextButton(onClick = onBack) { Text("← 설정 닫기") }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("기능 레벨", style = MaterialTheme.typography.labelMedium)
                        // The level is matched after uppercase(), so a stored "b" shows as B; any
                        // value other than B or C, including A, shows as A.
                        Text(
                            when (current.featureLevel.uppercase()) {
                                "B" -> "B (교통 강화)"
                                "C" -> "C (풀스펙)"
                                else -> "A (관제 수신만)"
                            },
                            style = androidx.compose.ui.text.TextStyle(
                                fontWeight = FontWeight.SemiBold,
                                fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
                            ),
                        )
                    }
                    Spacer(Modifier.size(12.dp))
                    // Cycles A to B to C and back to A, and an unrecognised stored level goes to
                    // A. next is computed from the value on screen at tap time, not inside update,
                    // so two taps made before the repository emits both write the same level.
                    Button(onClick = {
                        val next = when (current.featureLevel.uppercase()) {
                            "A" -> "B"
                            "B" -> "C"
                            else -> "A"
                        }
                        scope.launch {
                            // 기능 레벨만 바꾸고 다른 필드는 유지
                            container.settingsRepo.update {
                                it.copy(featureLevel = next)
                            }
                        }
                    }) {
                        Text("전환")
                    }
                }
            }

            // 디버그 레벨이 허용된 빌드에서만 안전 오버라이드 토글을 노출한다.
            if (kr.velvabex.cluster.BuildConfig.DEBUG_LEVEL_ENABLED) {
                item {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("[v0.21 테스트] 안전 오버라이드 (debug)", style = MaterialTheme.typography.labelMedium)
                                // Shows the stored featureLevelAForcedFlag1; applyFlag1 changes
                                // only that field and leaves featureLevel as it is.
                                Text(
                                    if (current.featureLevelAForcedFlag1) "ON (주행 중에도 작업 허용)" else "OFF",
                                    style = androidx.compose.ui.text.TextStyle(
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
                                    ),
                                )
                                Text(
                                    "기능 레벨은 A 로 유지되지만, After Contacts / 데이터 요청 / " +
                                        "응답 발송 / 트래픽 업로드를 주행 중에도 허용한다 (디버그 한정)",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Spacer(Modifier.size(12.dp))
                            // Writes the negation of the displayed flag through applyFlag1, so the
                            // button label names the state the flag will switch to, not its
                            // current state.
                            Button(onClick = {
                                scope.launch { applyFlag1(container, !current.featureLevelAForcedFlag1) }
                            }) { Text(if (current.featureLevelAForcedFlag1) "OFF" else "ON") }
                        }
                    }
                }
            }

            item {
                // BCU 클러스터 표시 상태 (새로고침 시 다시 조회)
                var bcuIcGranted by remember { mutableStateOf(kr.velvabex.cluster.util.BcuDisplayGuard.hasWriteSecure(context)) }
                var bcuIcMasterOk by remember {
                    mutableStateOf(kr.velvabex.cluster.util.BcuDisplayGuard.isMasterClusterEnabled(context))
                }
                var bcuIcFocusName by remember {
                    mutableStateOf(kr.velvabex.cluster.util.BcuDisplayGuard.getFocusDisplayName(container.ic))
                }
                var bcuIcFallback by remember {
                    mutableStateOf(kr.velvabex.cluster.util.BcuDisplayGuard.isFallbackActive(container.ic))
                }
                // All sections are composed inside this single lazy item, so they load together,
                // and each receives the same settings snapshot, scope and shared state.
                kr.velvabex.cluster.ui.settings.sections.toSections().forEach { section ->
                    kr.velvabex.cluster.ui.settings.sections.SettingsSectionContent(
                        section = section,
                        current = current,
                        container = container,
                        scope = scope,
                        wrapStatusMsg = wrapStatusMsg,
                        onWrapStatusMsgChange = { wrapStatusMsg = it },
                        bcuIcMasterOk = bcuIcMasterOk,
                        bcuIcGranted = bcuIcGranted,
                        bcuIcFocusName = bcuIcFocusName,
                        bcuIcFallback = bcuIcFallback,
                        onRefreshBcuStatus = {
                            runCatching {
                                bcuIcGranted = kr.velvabex.cluster.util.BcuDisplayGuard.hasWriteSecure(context)
                                bcuIcMasterOk = kr.velvabex.cluster.util.BcuDisplayGuard.isMasterClusterEnabled(context)
                                bcuIcFocusName = kr.velvabex.cluster.util.BcuDisplayGuard.getFocusDisplayName(container.ic)
                                bcuIcFallback = kr.velvabex.cluster.util.BcuDisplayGuard.isFallbackActive(container.ic)
                            }
                        },
                        trafficSourceOptions = trafficSourceOptions,
                        onTrafficSourceChanged = onTrafficSourceChanged,
                        onBack = onBack,
                        onOpenPairing = onOpenPairing,
                    )
                }
            }
        }
    }
}
