/*
 * Runs vehicle linking as one composable driven by an integer step: -1 phone role (onboarding
 * only), 0 link method, 1 VIN plus BLE key, 2 vehicle check, 3 drive settings, and anything else
 * the done page. All input lives in MutableState holders remembered by VehiclePairingScreen and
 * handed to top-level helpers, which may change the step themselves, so the when-branches and the
 * helpers share one state. Step 2 is reached from step 1, from the Tessie dialog through
 * applyTessieVehicle, or after a Tesla login whose return is caught on ON_RESUME and read by
 * applyTeslaAccountVehicle. The vehicle itself is saved only by the step 3 save button.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ble.requiredBlePermissions
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.VoiceGender
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaOutlineButton
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.vehicle.TeslaBlePairingState
import kr.velvabex.cluster.vehicle.TeslaVehicleSpecDecoder
import kr.velvabex.cluster.vehicle.TessieVehicleSummary
import kr.velvabex.cluster.vehicle.VehicleLinkMethod
import org.json.JSONObject

/** 역할 선택 단계 (최초 온보딩에서만). 0=연동 방식, 1=VIN+BLE 키, 2=차량 확인, 3=주행 설정, 4=완료. */
private const val STEP_ROLE = -1

/**
 * 차량 연동 화면. 최초 온보딩([allowBack]=false)에서는 폰 역할부터, 설정에서 열면([allowBack]=true) 연동 방식부터 시작한다.
 */
@Composable
fun VehiclePairingScreen(
    container: AppContainer,
    onCompleted: () -> Unit,
    allowBack: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition, but the remembered holders below copy from it only on first
    // composition, so user edits survive recomposition.
    val profile = container.vehicleRepository.profile.value
    val settings by container.settingsRepo.settings.collectAsState()
    val bleState by container.teslaBleManager.state.collectAsState()

    // Onboarding (allowBack false) starts at STEP_ROLE, -1; opening from settings starts at 0, the
    // link-method page.
    val step = remember { mutableIntStateOf(if (allowBack) 0 else STEP_ROLE) }
    val selectedEsp32 = remember { mutableStateOf(false) }
    val selectedRole = remember { mutableStateOf(settings.phoneRole) }
    // A stored NONE becomes VIN_BLE so one method card is always selected on step 0; any other
    // stored method is kept as the starting choice.
    val linkMethod = remember { mutableStateOf(profile.linkMethod.takeIf { it != VehicleLinkMethod.NONE } ?: VehicleLinkMethod.VIN_BLE) }
    val nickname = remember { mutableStateOf(profile.nickname) }
    val vin = remember { mutableStateOf(profile.vin) }
    val tessieKey = remember { mutableStateOf(profile.tessieApiKey) }
    // Battery and range start null; step 2 draws the battery line only once syncedBat holds a
    // value, which here comes through the Tessie helpers.
    val syncedBat = remember { mutableStateOf<Int?>(null) }
    val syncedRange = remember { mutableStateOf<Int?>(null) }
    val tessieLoading = remember { mutableStateOf(false) }
    val tessieError = remember { mutableStateOf<String?>(null) }
    val showTessieDialog = remember { mutableStateOf(false) }
    val tessieVehicles = remember { mutableStateOf<List<TessieVehicleSummary>>(emptyList()) }
    val selectedTessieVin = remember { mutableStateOf<String?>(null) }
    val teslaLoading = remember { mutableStateOf(false) }
    val teslaError = remember { mutableStateOf<String?>(null) }
    // Handed to startTeslaOAuth; the resume observer below acts only while this is true.
    val teslaOAuthOpened = remember { mutableStateOf(false) }

    // 연동 중에는 실시간 링크를 내려 두고, 화면을 떠날 때 다시 붙인다.
    LaunchedEffect(Unit) { container.teslaLiveLink.stop() }
    // The block must return the DisposableEffectResult that TeslaDisposeEffect builds; keyed on
    // Unit, it is created once and disposed when the screen leaves composition.
    DisposableEffect(Unit) { TeslaDisposeEffect(container) }

    // 테슬라 로그인 브라우저에서 돌아오면 계정의 차량을 읽어 온다.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is set up again if the owner changes; the returned
    // effect result decides what happens on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && teslaOAuthOpened.value) {
                // Cleared before the fetch so any later ON_RESUME, from another trip away from the
                // app, does not read the account again.
                teslaOAuthOpened.value = false
                scope.launch {
                    applyTeslaAccountVehicle(container, teslaError, nickname, vin, linkMethod, step)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposeEffect(lifecycleOwner, observer)
    }

    // The scan starts only when every entry in the result map is true; a single denial leaves the
    // screen unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.all { it }) container.teslaBleManager.startScan(vin.value)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(TeslaOem.canvasBg)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back link is hidden on the done page (step 4) and never shown during onboarding.
        if (allowBack && step.intValue != 4) {
            TextButton(onClick = onBack) { Text("← 설정으로", color = TeslaOem.blueText) }
        }
        when (step.intValue) {
            STEP_ROLE -> {
                Title("이 폰을 어떻게 쓰시나요?")
                PhoneRole.entries.forEach { role ->
                    ChoiceCard(role.label, role.desc, !selectedEsp32.value && selectedRole.value == role) {
                        selectedEsp32.value = false
                        selectedRole.value = role
                    }
                }
                // Only sets the flag; selectedRole keeps its last value and is still passed to
                // switchServiceMode together with it.
                ChoiceCard("ESP32 계기판", "차량용 ESP32 디스플레이에 BLE 로 보냅니다.", selectedEsp32.value) {
                    selectedEsp32.value = true
                }
                TeslaPrimaryButton("다음", modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch { switchServiceMode(container, onCompleted, selectedEsp32, selectedRole, step) }
                })
            }
            0 -> {
                Title("차량 연동 방식")
                // NONE is never offered as a choice, matching the fallback used when the stored
                // method is NONE.
                VehicleLinkMethod.entries.filter { it != VehicleLinkMethod.NONE }.forEach { method ->
                    ChoiceCard(method.label, methodDesc(method), linkMethod.value == method) {
                        linkMethod.value = method
                    }
                }
                teslaError.value?.let { Text(it, color = TeslaOem.amber, fontSize = 13.sp) }
                // Disabled while teslaLoading is set, so a Tesla login cannot be started twice;
                // teslaError from a failed attempt stays above it.
                TeslaPrimaryButton("다음", modifier = Modifier.fillMaxWidth(), enabled = !teslaLoading.value, onClick = {
                    when (linkMethod.value) {
                        VehicleLinkMethod.TESSIE -> showTessieDialog.value = true
                        VehicleLinkMethod.TESLA_OAUTH -> scope.launch {
                            startTeslaOAuth(teslaLoading, teslaError, container, context, teslaOAuthOpened)
                        }
                        else -> step.intValue = 1
                    }
                })
                // The skip link exists only during onboarding; from settings the back link plays
                // that role.
                if (!allowBack) {
                    TextButton(onClick = { scope.launch { markVehicleOnboarded(container, onCompleted) } }) {
                        Text("나중에 연동하기", color = TeslaOem.textSecondary)
                    }
                }
            }
            1 -> {
                // Composed only while step is 1, so this effect starts when the page opens and is
                // disposed as soon as the step moves away.
                DisposableEffect(Unit) { VehicleSearchDisposeEffect() }
                Title("VIN + BLE 키 등록")
                VehicleFields(nickname, vin)
                // Tapping a vehicle found in the scan list calls connectAndPair with that vehicle.
                BleProgress(bleState) { container.teslaBleManager.connectAndPair(it) }
                // Enabled only at exactly 17 characters; without BLE permissions it requests them
                // and the launcher callback starts the scan instead.
                TeslaOutlineButton("차량 찾기", modifier = Modifier.fillMaxWidth(), enabled = vin.value.length == 17, onClick = {
                    if (container.teslaBleManager.hasPermissions()) container.teslaBleManager.startScan(vin.value)
                    else permissionLauncher.launch(requiredBlePermissions().toTypedArray())
                })
                // Both labels lead to step 2; only the wording changes once the key is Paired, so
                // key pairing is optional here.
                TeslaPrimaryButton(
                    if (bleState is TeslaBlePairingState.Paired) "다음" else "키 등록은 나중에 · 다음",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = vin.value.length == 17,
                    onClick = { step.intValue = 2 },
                )
                // stopAll is called before returning to step 0 so BLE work started on this page
                // does not keep running behind the method page.
                TextButton(onClick = { container.teslaBleManager.stopAll(); step.intValue = 0 }) {
                    Text("이전", color = TeslaOem.textSecondary)
                }
            }
            2 -> {
                Title("차량 확인")
                VehicleFields(nickname, vin)
                // Decoded again from the current VIN on each recomposition; a blank summaryLabel
                // draws nothing.
                val spec = TeslaVehicleSpecDecoder.decode(vin.value)
                if (spec.summaryLabel.isNotBlank()) Text(spec.summaryLabel, color = TeslaOem.textSecondary, fontSize = 14.sp)
                if (syncedBat.value != null) {
                    // With syncedBat 80 and syncedRange 412 this reads "배터리 80% · 412km"; with
                    // range null it is just "배터리 80%".
                    Text("배터리 ${syncedBat.value}%" + (syncedRange.value?.let { " · ${it}km" } ?: ""), color = TeslaOem.textSecondary, fontSize = 14.sp)
                }
                TeslaPrimaryButton("다음", modifier = Modifier.fillMaxWidth(), enabled = vin.value.length == 17, onClick = { step.intValue = 3 })
                // Goes back to 0, not 1, because step 2 may have been reached through Tessie or
                // the Tesla account without visiting step 1.
                TextButton(onClick = { step.intValue = 0 }) { Text("이전", color = TeslaOem.textSecondary) }
            }
            3 -> {
                Title("주행 설정")
                Text("안내 음성", color = TeslaOem.textPrimary, fontWeight = FontWeight.SemiBold)
                // Highlights come from the collected settings, not local state, so they show
                // whatever the helpers end up storing.
                VoiceGender.entries.forEach { g ->
                    ChoiceCard(g.label, null, settings.voiceGender == g) { scope.launch { saveVoiceGender(container, g) } }
                }
                Text("선호 충전기", color = TeslaOem.textPrimary, fontWeight = FontWeight.SemiBold)
                ChargerType.entries.forEach { t ->
                    ChoiceCard(t.label, null, t in settings.preferredChargerTypes) { scope.launch { toggleChargerType(container, t) } }
                }
                // The parking card is highlighted whenever the preference is anything but ANY;
                // clicks go to toggleChargerParkingPref.
                ChoiceCard(
                    "주차요금: " + settings.chargerParkingPref.shortLabel, settings.chargerParkingPref.desc,
                    settings.chargerParkingPref != ChargerParkingPref.ANY,
                ) { scope.launch { toggleChargerParkingPref(container) } }
                TeslaPrimaryButton("저장", modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch {
                        // The save helper is chosen by link method; VIN_BLE falls into the else
                        // branch.
                        when (linkMethod.value) {
                            VehicleLinkMethod.TESSIE -> saveVehicleProfile(container, allowBack, onCompleted, nickname, vin, linkMethod, tessieKey, syncedBat, syncedRange, step)
                            VehicleLinkMethod.TESLA_OAUTH -> savePairedVehicle(container, allowBack, onCompleted, nickname, vin, linkMethod, tessieKey, syncedBat, syncedRange, step)
                            else -> savePairedVehicleNormalizingMethod(container, allowBack, onCompleted, nickname, vin, linkMethod, tessieKey, syncedBat, syncedRange, step)
                        }
                    }
                })
                TextButton(onClick = { step.intValue = 2 }) { Text("이전", color = TeslaOem.textSecondary) }
            }
            else -> {
                Title("연동 완료")
                // A blank nickname is shown as "내 테슬라".
                Text("${nickname.value.ifBlank { "내 테슬라" }} · ${linkMethod.value.label}", color = TeslaOem.textSecondary, fontSize = 15.sp)
                TeslaPrimaryButton("시작하기", modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch { markVehiclePaired(container, onCompleted) }
                })
            }
        }
    }

    if (showTessieDialog.value) {
        AlertDialog(
            onDismissRequest = { showTessieDialog.value = false },
            containerColor = TeslaOem.surface,
            title = { Text("Tessie 연동", color = TeslaOem.textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = tessieKey.value,
                        onValueChange = { tessieKey.value = it.trim() },
                        label = { Text("Tessie API 키") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (tessieLoading.value) CircularProgressIndicator(Modifier.size(22.dp), color = TeslaOem.blue, strokeWidth = 2.dp)
                    tessieError.value?.let { Text(it, color = TeslaOem.amber, fontSize = 13.sp) }
                    // Empty until fetchTessieVehicles fills it; each row selects by VIN through
                    // the row click or the radio button.
                    tessieVehicles.value.forEach { v ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selectedTessieVin.value = v.vin },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = selectedTessieVin.value == v.vin, onClick = { selectedTessieVin.value = v.vin })
                            // Shows only the last four VIN characters, with "내 테슬라" for a blank
                            // display name.
                            Text("${v.displayName.ifBlank { "내 테슬라" }} · VIN …${v.vin.takeLast(4)}", color = TeslaOem.textPrimary)
                        }
                    }
                }
            },
            confirmButton = {
                val picked = tessieVehicles.value.firstOrNull { it.vin == selectedTessieVin.value }
                TextButton(enabled = !tessieLoading.value, onClick = {
                    if (picked != null) {
                        // picked is recomputed from the list and selectedTessieVin on each
                        // recomposition; with a match the button applies that vehicle, otherwise
                        // it fetches, so the first press loads vehicles and a later press confirms
                        // the chosen one.
                        applyTessieVehicle(picked, nickname, vin, syncedBat, syncedRange, linkMethod, showTessieDialog, step)
                    } else scope.launch {
                        fetchTessieVehicles(
                            container, tessieLoading, tessieError, tessieKey, nickname, vin, syncedBat, syncedRange,
                            linkMethod, showTessieDialog, step, tessieVehicles, selectedTessieVin,
                        )
                    }
                }) { Text(if (picked != null) "이 차량 선택" else "차량 불러오기") }
            },
            dismissButton = { TextButton(onClick = { showTessieDialog.value = false }) { Text("닫기") } },
        )
    }
}

/** 테슬라 계정 연동 뒤 백엔드가 아는 첫 차량을 입력 상태에 옮긴다. */
private suspend fun applyTeslaAccountVehicle(
    container: AppContainer,
    teslaError: MutableState<String?>,
    nickname: MutableState<String>,
    vin: MutableState<String>,
    linkMethod: MutableState<VehicleLinkMethod>,
    step: MutableIntState,
) {
    // Any network or JSON exception becomes the error text in onFailure; the return inside leaves
    // the whole function, since runCatching is inline.
    runCatching {
        val obj = JSONObject(container.httpClient.getRaw("/api/v1/tesla/status?refresh=1"))
        // Only the first vehicle is read; a missing array or empty list gives null here.
        val first = obj.optJSONArray("vehicles")?.optJSONObject(0)
        // A missing VIN becomes an empty string, which then fails the length check; a lowercase
        // 17-character VIN is uppercased and accepted.
        val foundVin = first?.optString("vin", "")?.trim()?.uppercase().orEmpty()
        // Both a true "connected" flag and a 17-character VIN are needed; otherwise the state
        // holders stay as they were.
        if (!obj.optBoolean("connected", false) || foundVin.length != 17) {
            teslaError.value = "테슬라 계정에서 차량을 찾지 못했습니다."
            return
        }
        vin.value = foundVin
        // The nickname is replaced only by a non-blank displayName, so a name the user typed
        // survives an empty one.
        first?.optString("displayName", "")?.takeIf { it.isNotBlank() }?.let { nickname.value = it }
        linkMethod.value = VehicleLinkMethod.TESLA_OAUTH
        // Jumps straight to the vehicle check page, skipping the VIN and BLE step.
        step.intValue = 2
    }.onFailure { teslaError.value = it.message ?: "테슬라 계정 상태를 확인하지 못했습니다." }
}

/**
 * NONE maps to an empty text; it is never drawn, since NONE is filtered out of the method cards.
 */
private fun methodDesc(method: VehicleLinkMethod): String = when (method) {
    VehicleLinkMethod.VIN_BLE -> "VIN 을 입력하고 차량에 폰 키를 등록해 블루투스로 직접 연결합니다."
    VehicleLinkMethod.TESSIE -> "Tessie API 키로 계정의 차량을 불러옵니다."
    VehicleLinkMethod.TESLA_OAUTH -> "테슬라 계정으로 로그인해 원격 명령과 실시간 스트리밍을 씁니다."
    VehicleLinkMethod.NONE -> ""
}

@Composable
private fun Title(text: String) {
    Text(text, color = TeslaOem.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

/**
 * Selection is shown only by the border: 2dp in blue when selected, 1dp in the border color
 * otherwise.
 */
@Composable
private fun ChoiceCard(title: String, desc: String?, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) TeslaOem.blue else TeslaOem.border, TeslaOem.CardShape)
            .background(TeslaOem.surface, TeslaOem.CardShape)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(title, color = TeslaOem.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A null or blank description draws no second line.
        if (!desc.isNullOrBlank()) Text(desc, color = TeslaOem.textSecondary, fontSize = 12.5.sp)
    }
}

@Composable
private fun VehicleFields(nickname: MutableState<String>, vin: MutableState<String>) {
    OutlinedTextField(
        value = nickname.value,
        onValueChange = { nickname.value = it.take(20) },
        label = { Text("별칭 (선택)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = vin.value,
        onValueChange = { vin.value = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(17) },
        label = { Text("VIN (17자)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        supportingText = { Text("${vin.value.length}/17자") },
    )
}

@Composable
private fun BleProgress(
    state: TeslaBlePairingState,
    onPick: (kr.velvabex.cluster.vehicle.DiscoveredTeslaVehicle) -> Unit,
) {
    // The when covers every pairing state; Idle maps to null, so nothing is drawn for it.
    val text = when (state) {
        TeslaBlePairingState.Idle -> null
        TeslaBlePairingState.PermissionRequired -> "블루투스 권한이 필요합니다."
        TeslaBlePairingState.BluetoothOff -> "블루투스를 켜 주세요."
        is TeslaBlePairingState.Scanning -> "차량 찾는 중 (${state.expectedLocalName}) · 주변 ${state.totalBleSeen}대"
        is TeslaBlePairingState.Connecting -> "${state.localName} 연결 중"
        is TeslaBlePairingState.SendingKeyRequest -> "${state.localName} 에 키 등록 요청 중"
        is TeslaBlePairingState.WaitingForCardTap -> state.detail
        is TeslaBlePairingState.Paired -> state.detail
        is TeslaBlePairingState.Error -> state.message
    }
    text?.let {
        // Only Error text is drawn in amber; every other state uses the secondary color.
        Text(it, color = if (state is TeslaBlePairingState.Error) TeslaOem.amber else TeslaOem.textSecondary, fontSize = 13.sp)
    }
    if (state is TeslaBlePairingState.Scanning) {
        // The found list is drawn only while scanning; a blank localName falls back to the
        // address, and a vehicle whose matchesVin is true gets the selected border.
        state.found.forEach { v ->
            ChoiceCard(v.localName.ifBlank { v.address }, "신호 ${v.rssi} dBm · 눌러서 키 등록", v.matchesVin) { onPick(v) }
        }
    }
}
