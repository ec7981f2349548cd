/*
 * The vehicle control page (SubPage.VEHICLE_CONTROL): the Tesla account link and live telemetry,
 * the commute climate routines kept on the backend, and the automation hub. Backend calls run in
 * this composition's scope and report back through one feedback line.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import org.json.JSONObject

/**
 * Every backend call on this page is launched in the coroutine scope remembered here, so the calls
 * are tied to this composition. Every result, success or error, is written into the single
 * feedback state shown under the header. A later message replaces the one before it.
 */
@Composable
fun VehicleControlScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by container.settingsRepo.settings.collectAsState()
    val profile by container.vehicleRepository.profile.collectAsState()
    // Keyed on container, so a different container builds a new view model. The routine list,
    // feedback and busy flags are remembered without keys, so they live only while this screen
    // stays composed.
    val viewModel = remember(container) { ControlViewModel(container.automationRepository) }
    val snapshotState = remember(container) { mutableStateOf<ControlSnapshot?>(null) }
    val feedback = remember { mutableStateOf("") }
    val telemetryBusy = remember { mutableStateOf(false) }
    // The routine list starts from the defaults so the card can render before the backend answers.
    // The switches stay disabled until routinesLoaded becomes true, so the defaults can never be
    // saved over the stored routines.
    val routines = remember { mutableStateOf(CommuteRoutines.DEFAULTS) }
    val routinesLoaded = remember { mutableStateOf(false) }

    // The position shown to the hub follows the engine's snapshot; it stays null until a fix.
    LaunchedEffect(container) {
        // When a snapshot has no latitude, the previous value is kept. A lost fix therefore leaves
        // the last known position in place instead of clearing it, and the value stays null only
        // until the first fix arrives.
        container.instrumentEngine.snapshot.collect { snap ->
            snapshotState.value = if (snap.currentLat != null) ControlSnapshot.from(snap) else snapshotState.value
        }
    }
    LaunchedEffect(container) {
        // Runs once per container. The raw response body must parse as a JSON object. Any failure,
        // whether network or parse, keeps the defaults and leaves the switches disabled. The
        // exception's message goes to the feedback line, or a fixed fallback text when the message
        // is null.
        runCatching { CommuteRoutines.parse(JSONObject(container.httpClient.getRaw("/api/v1/tesla/schedules"))) }
            .onSuccess { routines.value = it; routinesLoaded.value = true }
            .onFailure { feedback.value = it.message ?: "루틴 불러오기 실패" }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TeslaOem.canvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 뒤로", color = TeslaOem.blueText) }
            Text("차량 제어", color = TeslaOem.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // A blank feedback string hides the line entirely, so the page starts with no message row.
        if (feedback.value.isNotBlank()) {
            Text(feedback.value, color = TeslaOem.textSecondary, fontSize = 13.sp)
        }

        SectionCard(title = "테슬라 계정") {
            TeslaSecondaryButton(
                text = "테슬라 계정 연결",
                onClick = { scope.launch { startTeslaOAuth(container.httpClient, context, feedback) } },
            )
            Spacer(Modifier.height(8.dp))
            TeslaSecondaryButton(
                text = if (telemetryBusy.value) "요청 중…" else "실시간 스트리밍 켜기",
                onClick = {
                    if (!telemetryBusy.value) {
                        telemetryBusy.value = true
                        // profile.vin is the value from the current composition at tap time, so it
                        // follows the active vehicle profile.
                        scope.launch { enableTeslaTelemetry(container.httpClient, profile.vin, feedback, telemetryBusy) }
                    }
                },
            )
        }

        SectionCard(title = "출퇴근 공조 루틴") {
            routines.value.forEach { routine ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(routine.label, color = TeslaOem.textPrimary, fontWeight = FontWeight.SemiBold)
                        Text(CommuteRoutines.summary(routine), color = TeslaOem.textSecondary, fontSize = 12.sp)
                    }
                    // Toggling builds the next list by replacing only the matching id, then
                    // publishes it to state before the save. The switch therefore flips at once.
                    // The list keeps the new value whether or not the save succeeds; only the
                    // feedback line reports the outcome.
                    Switch(
                        checked = routine.enabled,
                        enabled = routinesLoaded.value,
                        onCheckedChange = { on ->
                            val next = routines.value.map { if (it.id == routine.id) it.copy(enabled = on) else it }
                            routines.value = next
                            scope.launch {
                                // The position is read when the coroutine runs. With no fix yet,
                                // both coordinates are sent as null.
                                val snap = snapshotState.value
                                // The whole routine list is saved, not just the toggled entry,
                                // along with the VIN and the last position.
                                runCatching { CommuteRoutines.save(container.httpClient, next, profile.vin, snap?.latitude, snap?.longitude) }
                                    .onSuccess { feedback.value = "${routine.label} 루틴을 저장했습니다." }
                                    .onFailure { feedback.value = it.message ?: "루틴 저장 실패" }
                            }
                        },
                    )
                }
            }
        }

        // The hub shares the same snapshot state and reports through the same feedback line as the
        // rest of the page. The AI provider mode is passed as its enum constant name, not the enum
        // value.
        AutomationHubSection(
            viewModel = viewModel,
            snapshotState = snapshotState,
            vehicleVin = profile.vin,
            aiApiKey = settings.aiApiKey,
            aiProviderHint = settings.aiProviderMode.name,
            onFeedback = { feedback.value = it },
        )
    }
}
