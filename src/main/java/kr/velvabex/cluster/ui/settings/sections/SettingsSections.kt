/*
 * The settings screen's sections: one per SettingsPage, in declaration order, so each group's pages
 * stay together. SettingsSectionContent draws one page as a card of rows; every control writes
 * through the ui.settings helpers (which call settingsRepo.update) in the screen's scope. On a
 * cluster-display phone only the pages marked clusterVisible are drawn.
 */
package kr.velvabex.cluster.ui.settings.sections

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.core.settings.AlertItemKey
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import kr.velvabex.cluster.core.settings.ClusterWakeTrigger
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TrafficDataSource
import kr.velvabex.cluster.core.settings.VoiceGender
import kr.velvabex.cluster.core.settings.canUsePersonaVoices
import kr.velvabex.cluster.core.settings.effectivePersonaLabel
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.settings.PersonaStoreDialog
import kr.velvabex.cluster.ui.settings.SettingsPage
import kr.velvabex.cluster.ui.settings.applyDefaultAlerts
import kr.velvabex.cluster.ui.settings.applyExtendedAlerts
import kr.velvabex.cluster.ui.settings.applyTeslaModel
import kr.velvabex.cluster.ui.settings.applyThemeMode
import kr.velvabex.cluster.ui.settings.applyWrapPicker
import kr.velvabex.cluster.ui.settings.checkEsp32Firmware
import kr.velvabex.cluster.ui.settings.checkForOtaUpdate
import kr.velvabex.cluster.ui.settings.pickEsp32Bin
import kr.velvabex.cluster.ui.settings.resetAlertPreferences
import kr.velvabex.cluster.ui.settings.resetStoredString
import kr.velvabex.cluster.ui.settings.resetWrapStatusMessage
import kr.velvabex.cluster.ui.settings.saveCustomAiServer
import kr.velvabex.cluster.ui.settings.setAiPersona
import kr.velvabex.cluster.ui.settings.setAiProviderMode
import kr.velvabex.cluster.ui.settings.setDualAudioTarget
import kr.velvabex.cluster.ui.settings.setVoiceGender
import kr.velvabex.cluster.ui.settings.setWakeTrigger
import kr.velvabex.cluster.ui.settings.switchPhoneRole
import kr.velvabex.cluster.ui.settings.switchServiceMode
import kr.velvabex.cluster.ui.settings.settingsDistanceOptionUpdate
import kr.velvabex.cluster.ui.settings.testTeslaMateConnection
import kr.velvabex.cluster.ui.settings.selectTeslaMateCar
import kr.velvabex.cluster.ui.settings.toggleAlertAudio
import kr.velvabex.cluster.ui.settings.toggleAlertVisual
import kr.velvabex.cluster.ui.settings.updateAudioMode
import kr.velvabex.cluster.ui.settings.updatePersonaSelection
import kr.velvabex.cluster.ui.settings.updateTolOption
import kr.velvabex.cluster.ui.settings.verifyGeminiKey
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import kr.velvabex.cluster.ui.theme.TeslaSegmentedControl
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors
import kr.velvabex.cluster.vehicle.TeslaMateCarInfo

/** 설정 화면에 그릴 섹션 목록 (SettingsPage 선언 순서). */
fun toSections(): List<SettingsPage> = SettingsPage.entries

/**
 * Pairs of stored km/h value and label; the stored value is matched by indexOfFirst, so a
 * tolerance of 5 selects index 2, and a value not in the list gives -1.
 */
private val toleranceOptions = listOf(0 to "즉시", 3 to "+3", 5 to "+5", 10 to "+10")
/**
 * Distances in meters; a stored 1000 selects "1km" at index 2, and any unlisted value gives -1.
 */
private val cameraDistanceOptions = listOf(300 to "300m", 500 to "500m", 1000 to "1km", 2000 to "2km")

/**
 * Draws one SettingsPage as a card; the caller provides the settings snapshot, the coroutine scope
 * every write runs in, and the BCU, wrap-message and traffic values this function only displays or
 * passes on.
 */
@Composable
fun SettingsSectionContent(
    section: SettingsPage,
    current: AppSettings,
    container: AppContainer,
    scope: CoroutineScope,
    wrapStatusMsg: String,
    onWrapStatusMsgChange: (String) -> Unit,
    bcuIcMasterOk: Boolean,
    bcuIcGranted: Boolean,
    bcuIcFocusName: String,
    bcuIcFallback: Boolean,
    onRefreshBcuStatus: () -> Unit,
    trafficSourceOptions: List<Pair<TrafficDataSource, String>>,
    onTrafficSourceChanged: () -> Unit,
    onBack: () -> Unit = {},
    onOpenPairing: () -> Unit = {},
) {
    // Returns before drawing anything, so on a cluster-display phone a page without clusterVisible
    // leaves no empty card.
    if (current.phoneRole == PhoneRole.CLUSTER_DISPLAY && !section.clusterVisible) return
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(TeslaOem.cardShape)
            .background(TeslaOem.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The group name is drawn small above each page title, so pages of one group read
        // together.
        Text(section.group, color = TeslaOem.textMuted, fontSize = 11.sp)
        Text(section.label, color = TeslaOem.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        when (section) {
            SettingsPage.AUDIO_GUIDE -> {
                // The switch value is written straight into soundEnabled; the new state shows when
                // current arrives again with it.
                ToggleRow("음성 · 비프 안내", current.soundEnabled) { on ->
                    scope.launch { container.settingsRepo.update { it.copy(soundEnabled = on) } }
                }
                // The selected index is the enum ordinal, which lines up because the labels are
                // built from the same entries list in the same order.
                Choice("안내음", AlertAudioMode.entries.map { it.label }, current.alertAudioMode.ordinal) { idx ->
                    scope.launch { updateAudioMode(container, AlertAudioMode.entries, idx) }
                }
                Choice("음성", VoiceGender.entries.map { it.label }, current.voiceGender.ordinal) { idx ->
                    scope.launch { setVoiceGender(container, VoiceGender.entries, idx) }
                }
                // Selection is found by value, not ordinal, because toleranceOptions is a
                // hand-made list; the clicked index goes to updateTolOption with the list.
                Choice(
                    "과속 경고 허용치 (km/h)",
                    toleranceOptions.map { it.second },
                    toleranceOptions.indexOfFirst { it.first == current.overSpeedToleranceKmh },
                ) { idx -> scope.launch { updateTolOption(container, toleranceOptions, idx) } }
                // Same value-to-index pattern as the tolerance control, using
                // cameraDistanceOptions.
                Choice(
                    "단속 카메라 알림 거리",
                    cameraDistanceOptions.map { it.second },
                    cameraDistanceOptions.indexOfFirst { it.first == current.cameraAlertDistanceM },
                ) { idx -> scope.launch { settingsDistanceOptionUpdate(container, cameraDistanceOptions, idx) } }
            }
            SettingsPage.ALERT_ITEMS -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three buttons share the row equally through weight(1f); each runs its
                    // helper in the screen scope.
                    TeslaSecondaryButton("기본", { scope.launch { applyDefaultAlerts(container) } }, Modifier.weight(1f))
                    TeslaSecondaryButton("확장", { scope.launch { applyExtendedAlerts(container) } }, Modifier.weight(1f))
                    TeslaSecondaryButton("초기화", { scope.launch { resetAlertPreferences(container) } }, Modifier.weight(1f))
                }
                // One row per alert key; channelFor gives that key's visual and audio flags, and
                // each chip sends its own toggle.
                AlertItemKey.entries.forEach { key ->
                    val ch = current.channelFor(key)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(key.label, color = TeslaOem.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Chip("화면", ch.visual) { scope.launch { toggleAlertVisual(container, key) } }
                        Chip("음성", ch.audio) { scope.launch { toggleAlertAudio(container, key) } }
                    }
                }
                // The options are given by the caller; a stored source missing from them gives
                // index -1.
                Choice(
                    "교통 정보 소스",
                    trafficSourceOptions.map { it.second },
                    trafficSourceOptions.indexOfFirst { it.first == current.trafficDataSource },
                ) { idx ->
                    scope.launch {
                        // The options list is indexed by the clicked position, so it must be the
                        // same list the labels were built from.
                        container.settingsRepo.update { it.copy(trafficDataSource = trafficSourceOptions[idx].first) }
                        // Runs after update returns, in the same coroutine, so the callback sees
                        // the stored source already changed.
                        onTrafficSourceChanged()
                    }
                }
            }
            // The AI and persona pages are built by separate composables below, each with its own
            // remembered edit fields.
            SettingsPage.AI_COPILOT -> AiSection(current, container, scope)
            SettingsPage.PERSONA_TTS -> PersonaSection(current, container, scope)
            SettingsPage.VEHICLE_DUAL -> {
                // Passes whether the phone is in ESP32 mode, the new role and onBack, so
                // switchPhoneRole can act on the current mode.
                Choice("이 폰의 역할", PhoneRole.entries.map { it.label }, current.phoneRole.ordinal) { idx ->
                    scope.launch {
                        switchPhoneRole(
                            current.serviceMode == ServiceMode.ESP32_BLE,
                            PhoneRole.entries[idx],
                            container,
                            context,
                            onBack,
                        )
                    }
                }
                // The two labels are matched to ServiceMode by position, through ordinal for
                // display and entries[idx] on select.
                Choice("보조 계기판", listOf("투폰 / 단독", "ESP32"), current.serviceMode.ordinal) { idx ->
                    scope.launch {
                        // The third argument is true for every role except STANDALONE.
                        switchServiceMode(
                            container,
                            ServiceMode.entries[idx],
                            current.phoneRole != PhoneRole.STANDALONE,
                            context,
                        )
                    }
                }
                Choice("계기판 켜짐", ClusterWakeTrigger.entries.map { it.label }, current.clusterWakeTrigger.ordinal) { idx ->
                    scope.launch { setWakeTrigger(container, ClusterWakeTrigger.entries, idx) }
                }
                Choice("듀얼폰 음성", DualAudioTarget.entries.map { it.label }, current.dualAudioTarget.ordinal) { idx ->
                    scope.launch { setDualAudioTarget(container, DualAudioTarget.entries, idx) }
                }
                // With no peer id it says none; otherwise it shows the peer name, or the id when
                // the name is blank.
                Text(
                    if (current.pairedPeerId.isBlank()) "페어링된 기기 없음"
                    else "페어링: ${current.pairedPeerName.ifBlank { current.pairedPeerId }}",
                    color = TeslaOem.textSecondary,
                    fontSize = 13.sp,
                )
                TeslaPrimaryButton("차량 · 폰 페어링 열기", onOpenPairing, Modifier.fillMaxWidth())
                // The home charger row and its clear button appear only when a charger name is
                // stored.
                if (current.homeChargerName.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "우리집 충전기: ${current.homeChargerName}\n${current.homeChargerAddress}",
                            color = TeslaOem.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        TeslaSecondaryButton("해제", {
                            // Clears the home charger by writing empty name and address and NaN
                            // coordinates.
                            scope.launch { container.settingsRepo.updateHomeCharger("", Double.NaN, Double.NaN, "") }
                        })
                    }
                }
                // Built only from the parameters; nothing here reads BCU state, so it changes only
                // after onRefreshBcuStatus leads the caller to pass new values.
                Text(
                    "BCU 계기판: ${if (bcuIcMasterOk) "연결됨" else "없음"} · 권한 ${if (bcuIcGranted) "허용" else "없음"}\n" +
                        "표시 화면: $bcuIcFocusName${if (bcuIcFallback) " (폰 화면 대체)" else ""}",
                    color = TeslaOem.textSecondary,
                    fontSize = 12.sp,
                )
                TeslaSecondaryButton("BCU 상태 새로고침", onRefreshBcuStatus, Modifier.fillMaxWidth())
            }
            SettingsPage.ADVANCED_LINK -> LinkSection(current, container, scope)
            SettingsPage.DISPLAY_THEME -> {
                Choice("계기판 테마", ClusterThemeMode.entries.map { it.label }, current.clusterThemeMode.ordinal) { idx ->
                    scope.launch { applyThemeMode(container, ClusterThemeMode.entries, idx) }
                }
                // Car models are listed as a radio-style list rather than a segmented control; the
                // clicked entry is passed as the enum itself.
                OptionList(TeslaCarModel.entries.map { it.label }, current.teslaCarModel.ordinal) { idx ->
                    scope.launch { applyTeslaModel(container, TeslaCarModel.entries[idx]) }
                }
                // Adapts the caller's message string and change callback into the MutableState
                // that applyWrapPicker and resetWrapStatusMessage take.
                val wrapMsg = wrapMessageState(wrapStatusMsg, onWrapStatusMsgChange)
                // Registered during composition of this branch; a null Uri, from a cancelled
                // picker, does nothing.
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
                    if (uri != null) scope.launch { applyWrapPicker(container, wrapMsg, context, uri) }
                }
                // A null customWrapFileName shows as "없음".
                Text("커스텀 랩핑: ${current.customWrapFileName ?: "없음"}", color = TeslaOem.textSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TeslaPrimaryButton("랩핑 이미지 선택", { picker.launch("image/*") }, Modifier.weight(1f))
                    TeslaSecondaryButton("해제", { scope.launch { resetWrapStatusMessage(container, wrapMsg) } }, Modifier.weight(1f))
                }
                // Shows the shared wrap message held by the caller, so it survives leaving this
                // page.
                if (wrapStatusMsg.isNotBlank()) Text(wrapStatusMsg, color = TeslaOem.blueText, fontSize = 12.sp)
            }
            SettingsPage.LABS -> {
                // Screen and mirror toggles write their flag straight into settings, like the
                // sound switch above.
                ToggleRow("화면 항상 켜기", current.keepScreenOn) { on ->
                    scope.launch { container.settingsRepo.update { it.copy(keepScreenOn = on) } }
                }
                ToggleRow("HUD 미러 모드", current.hudMirrorModeEnabled) { on ->
                    scope.launch { container.settingsRepo.update { it.copy(hudMirrorModeEnabled = on) } }
                }
            }
            SettingsPage.APP_INFO -> {
                // The version comes from BuildConfig, fixed when the app is built.
                Text("버전 ${kr.velvabex.cluster.BuildConfig.VERSION_NAME}", color = TeslaOem.textSecondary, fontSize = 13.sp)
                TeslaSecondaryButton("업데이트 확인", { scope.launch { checkForOtaUpdate(container) } }, Modifier.fillMaxWidth())
                kr.velvabex.cluster.ui.common.AccountSection(container)
            }
        }
    }
}

@Composable
private fun AiSection(current: AppSettings, container: AppContainer, scope: CoroutineScope) {
    // The clicked provider is passed to setAiProviderMode as the enum entry.
    OptionList(AiProviderMode.entries.map { it.label }, current.aiProviderMode.ordinal) { idx ->
        scope.launch { setAiProviderMode(container, AiProviderMode.entries[idx]) }
    }
    // A local edit copy keyed on the stored key: typing changes only this copy, and a new stored
    // key resets it.
    val key = remember(current.aiApiKey) { mutableStateOf(current.aiApiKey) }
    val busy = remember { mutableStateOf(false) }
    val testMsg = remember { mutableStateOf("") }
    Field("Gemini API 키", key, secret = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while a check runs or the field is blank; the key is trimmed before
        // verifyGeminiKey receives it with the current model id.
        TeslaPrimaryButton(
            "키 확인 후 저장",
            { scope.launch { verifyGeminiKey(key.value.trim(), current.aiModelId, busy, testMsg, container) } },
            Modifier.weight(1f),
            enabled = !busy.value && key.value.isNotBlank(),
            loading = busy.value,
        )
        // Clears the stored key through resetStoredString; the field then resets because its
        // remember key changes.
        TeslaSecondaryButton("키 삭제", { scope.launch { resetStoredString(container) } }, Modifier.weight(1f))
    }
    Text("모델: ${current.aiModelId}", color = TeslaOem.textSecondary, fontSize = 12.sp)
    if (testMsg.value.isNotBlank()) Text(testMsg.value, color = TeslaOem.blueText, fontSize = 12.sp)
    // The custom server fields follow the same pattern: local copies reset whenever the stored
    // values change.
    val url = remember(current.aiCustomBaseUrl) { mutableStateOf(current.aiCustomBaseUrl) }
    val model = remember(current.aiCustomModelId) { mutableStateOf(current.aiCustomModelId) }
    val customKey = remember(current.aiCustomApiKey) { mutableStateOf(current.aiCustomApiKey) }
    val savedMsg = remember { mutableStateOf("") }
    Field("개인 AI 서버 주소 (OpenAI 호환)", url)
    Field("모델", model)
    Field("API 키 (선택)", customKey, secret = true)
    // All three fields and savedMsg go to saveCustomAiServer together, so one press stores them as
    // a set.
    TeslaSecondaryButton(
        "개인 AI 서버 저장",
        { scope.launch { saveCustomAiServer(container, url, model, customKey, savedMsg) } },
        Modifier.fillMaxWidth(),
    )
    if (savedMsg.value.isNotBlank()) Text(savedMsg.value, color = TeslaOem.blueText, fontSize = 12.sp)
}

@Composable
private fun PersonaSection(current: AppSettings, container: AppContainer, scope: CoroutineScope) {
    // effectivePersonaLabel reports the persona in force, built-in or from the store.
    Text("현재: ${current.effectivePersonaLabel()}", color = TeslaOem.textPrimary, fontSize = 13.sp)
    // The warning only informs; the persona list below stays clickable either way.
    if (!current.canUsePersonaVoices()) {
        Text("페르소나 음성은 Gemini API 키가 있을 때만 쓸 수 있습니다.", color = TeslaOem.amber, fontSize = 12.sp)
    }
    // With a store persona active (customPersonaId not blank) the index is -1, so no built-in
    // entry is marked.
    OptionList(
        AiPersona.entries.map { it.label },
        if (current.customPersonaId.isBlank()) current.aiPersona.ordinal else -1,
    ) { idx -> scope.launch { setAiPersona(container, AiPersona.entries[idx]) } }
    // Dialog visibility is local to this section and resets when the section leaves composition.
    var showStore by remember { mutableStateOf(false) }
    TeslaPrimaryButton("페르소나 스토어", { showStore = true }, Modifier.fillMaxWidth())
    if (showStore) {
        // A fixed base string is used when activeBaseUrl is null; the active id is the custom id
        // or the built-in enum name in lowercase.
        PersonaStoreDialog(
            httpClient = container.httpClient,
            baseUrl = current.activeBaseUrl ?: "https://store.example",
            enabledPersonaIds = current.enabledStorePersonaIds,
            activePersonaId = current.customPersonaId.ifBlank { current.aiPersona.name.lowercase() },
            onUsePersona = { item ->
                val normId = item.id.trim().lowercase()
                val builtIn = AiPersona.entries.firstOrNull { it.name.lowercase() == normId }
                scope.launch { updatePersonaSelection(container, normId, builtIn, item) }
            },
            onDismiss = { showStore = false },
        )
    }
}

@Composable
private fun LinkSection(current: AppSettings, container: AppContainer, scope: CoroutineScope) {
    val context = LocalContext.current
    // The endpoint choice is stored immediately, while the addresses below wait for their save
    // button.
    Choice("서버", EndpointMode.entries.map { it.label }, current.endpointMode.ordinal) { idx ->
        scope.launch { container.settingsRepo.update { it.copy(endpointMode = EndpointMode.entries[idx]) } }
    }
    // Local copies of both addresses, reset when the stored values change, so unsaved edits are
    // dropped then.
    val nasUrl = remember(current.nasBaseUrl) { mutableStateOf(current.nasBaseUrl) }
    val localUrl = remember(current.localDevBaseUrl) { mutableStateOf(current.localDevBaseUrl) }
    Field("NAS 서버 주소", nasUrl)
    Field("로컬 개발 서버 주소", localUrl)
    TeslaSecondaryButton(
        "서버 주소 저장",
        {
            scope.launch {
                // Both addresses are written in one update, so they are never stored half-changed.
                container.settingsRepo.update { it.copy(nasBaseUrl = nasUrl.value, localDevBaseUrl = localUrl.value) }
            }
        },
        Modifier.fillMaxWidth(),
    )
    ToggleRow("TeslaMate 연동", current.teslaMateEnabled) { on ->
        scope.launch { container.settingsRepo.update { it.copy(teslaMateEnabled = on) } }
    }
    // Gives testTeslaMateConnection a State that always reads the latest settings, even if they
    // change while it is suspended.
    val settingsState = rememberUpdatedState(current)
    val tmUrl = remember(current.teslaMateBaseUrl) { mutableStateOf(current.teslaMateBaseUrl) }
    val tmToken = remember(current.teslaMateApiToken) { mutableStateOf(current.teslaMateApiToken) }
    // Test text and the car list live only in this composition and start empty each time the
    // section appears.
    val tmTestText = remember { mutableStateOf("") }
    val tmCars = remember { mutableStateOf<List<TeslaMateCarInfo>>(emptyList()) }
    Field("TeslaMate API 주소", tmUrl)
    Field("API 토큰", tmToken, secret = true)
    TeslaPrimaryButton(
        "연결 테스트",
        { scope.launch { testTeslaMateConnection(container, tmUrl, tmToken, tmTestText, tmCars, settingsState) } },
        Modifier.fillMaxWidth(),
        enabled = tmUrl.value.isNotBlank(),
    )
    if (tmTestText.value.isNotBlank()) Text(tmTestText.value, color = TeslaOem.blueText, fontSize = 12.sp)
    // The car list appears only after a test has filled tmCars; the stored car is matched by
    // carId, or -1 if absent.
    if (tmCars.value.isNotEmpty()) {
        OptionList(
            tmCars.value.map { "#${it.carId} ${it.name}" },
            tmCars.value.indexOfFirst { it.carId == current.teslaMateCarId },
        ) { idx -> scope.launch { selectTeslaMateCar(container, tmCars.value[idx]) } }
    }
    val binPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickEsp32Bin(context, container, uri) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TeslaSecondaryButton("ESP32 펌웨어 확인", { scope.launch { checkEsp32Firmware(container) } }, Modifier.weight(1f))
        TeslaSecondaryButton("로컬 .bin 설치", { binPicker.launch("*/*") }, Modifier.weight(1f))
    }
}

/** 화면 공용 메시지를 ui.settings 헬퍼가 받는 MutableState 로 넘긴다. */
private fun wrapMessageState(shown: String, onChange: (String) -> Unit): MutableState<String> =
    object : MutableState<String> {
        // The getter always returns the string passed at composition, so after a set it still
        // reads the old text until the caller recomposes with the new one.
        override var value: String
            get() = shown
            set(v) = onChange(v)
        override fun component1(): String = shown
        override fun component2(): (String) -> Unit = onChange
    }

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TeslaOem.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A label above TeslaSegmentedControl; selected is passed as given, -1 included.
 */
@Composable
private fun Choice(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label, color = TeslaOem.textSecondary, fontSize = 12.sp)
    TeslaSegmentedControl(options, selected, onSelect)
}

@Composable
private fun OptionList(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The selected row is marked with a filled dot and the blue color; a selected index of -1
    // marks none.
    options.forEachIndexed { idx, label ->
        Text(
            (if (idx == selected) "● " else "○ ") + label,
            color = if (idx == selected) TeslaOem.blueText else TeslaOem.textPrimary,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(idx) }
                .padding(vertical = 6.dp),
        )
    }
}

@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (on) TeslaOem.blueText else TeslaOem.textMuted,
        fontSize = 12.sp,
        modifier = Modifier
            .padding(start = 6.dp)
            .clip(TeslaOem.buttonShape)
            .background(if (on) TeslaOem.activePill else TeslaOem.track)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun Field(label: String, state: MutableState<String>, secret: Boolean = false) {
    // Every keystroke is written to the state as typed, without trimming; secret fields are masked
    // with PasswordVisualTransformation.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = TeslaOem.buttonShape,
        colors = teslaTextFieldColors(),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}
