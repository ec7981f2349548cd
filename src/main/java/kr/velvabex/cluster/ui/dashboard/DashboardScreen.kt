/*
 * The dashboard: the phone cluster that AppRoot shows once the user is logged in and paired. It
 * collects the instrument snapshot, the settings, the vehicle profile and the now-playing media,
 * and lays out the status row, the road-safety sign and signal capsule, speed, gear and limit, the
 * vehicle stage, the route traffic bar, battery and range, the minimap and the bottom bar to the
 * sub pages. Over it sit the overspeed red pulse, the dog-mode and charging overlays, the
 * simulator panel and the AI copilot; the side drawer holds the toggles, the garage, the ops
 * centre, the admin mock route and the two phone-link starts.
 */
package kr.velvabex.cluster.ui.dashboard

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ui.common.AiCopilotOverlay
import kr.velvabex.cluster.R
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.AmbientFullscreenTarget
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.service.VelvaBexMediaListenerService
import kr.velvabex.cluster.ui.SubPage
import kr.velvabex.cluster.ui.cluster.ChargingFullscreenOverlay
import kr.velvabex.cluster.ui.cluster.ClusterDisplayOptions
import kr.velvabex.cluster.ui.cluster.DogModeFullscreenOverlay
import kr.velvabex.cluster.ui.cluster.KoreaRoadSafetySign
import kr.velvabex.cluster.ui.cluster.OfflineBaseMap
import kr.velvabex.cluster.ui.cluster.OfflineMapStore
import kr.velvabex.cluster.ui.cluster.OverspeedRedPulseOverlay
import kr.velvabex.cluster.ui.cluster.RouteTrafficBar
import kr.velvabex.cluster.ui.cluster.TeslaVehicleStageContent
import kr.velvabex.cluster.ui.cluster.TrafficSignalCapsule
import kr.velvabex.cluster.ui.cluster.computeOverspeedFlashLevel
import kr.velvabex.cluster.ui.cluster.to3dPaintColorFilter
import kr.velvabex.cluster.ui.ops.AppOpsCenterDialog
import kr.velvabex.cluster.ui.simulator.SimulatorPanel
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette
import kr.velvabex.cluster.ui.theme.rememberResolvedDarkTheme
import kr.velvabex.cluster.ui.theme.teslaClusterPalette

/**
 * All navigation is delegated to the caller's callbacks, which are reached from both the drawer
 * and the bottom bar. isAdmin only controls whether the mock-route drawer entry exists.
 */
@Composable
fun DashboardScreen(
    container: AppContainer,
    onOpenSettings: () -> Unit,
    onOpenCarBook: () -> Unit,
    onOpenChargers: () -> Unit,
    onOpenVehicleControl: () -> Unit,
    isAdmin: Boolean,
    onOpenAdminMockRoute: () -> Unit,
    onStartAsCluster: () -> Unit,
    onStartAsMain: () -> Unit,
) {
    // Each collected flow is read through a delegate, so any emission recomposes the whole
    // dashboard.
    val localSnapshot by container.instrumentEngine.snapshot.collectAsState()
    val settings by container.settingsRepo.settings.collectAsState()
    // 계기판 전용폰은 메인폰이 BLE 로 보내 준 스냅샷을 그린다.
    val remoteSnapshot by container.dualPhoneLink.remoteSnapshot.collectAsState()
    // A remote snapshot is used only when the role is CLUSTER_DISPLAY and one has arrived. On any
    // other role, or before the first remote snapshot, the local engine's snapshot is drawn. For
    // example, CLUSTER_DISPLAY with remoteSnapshot still null shows localSnapshot.
    val snapshot = remoteSnapshot?.takeIf { settings.phoneRole == PhoneRole.CLUSTER_DISPLAY } ?: localSnapshot
    val profile by container.vehicleRepository.profile.collectAsState()
    val simState by container.simulator.state.collectAsState()
    val isPeerConnected by container.dualPhoneLink.isPeerConnected.collectAsState()
    // Now-playing media and the latest notification come from flows on the listener service's
    // companion, not from the container.
    val nowPlaying by VelvaBexMediaListenerService.nowPlaying.collectAsState()
    val incoming by VelvaBexMediaListenerService.latestIncomingNotification.collectAsState()
    val installedMaps by OfflineMapStore.installed.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isClusterDisplayRole = settings.phoneRole == PhoneRole.CLUSTER_DISPLAY

    // Theme resolution receives the current position and weather label as well as the mode, so the
    // resolved darkness can change as the snapshot moves. The palette is rebuilt from that boolean
    // on every composition.
    val isDark = rememberResolvedDarkTheme(settings.clusterThemeMode, snapshot.currentLat, snapshot.currentLon, snapshot.weatherLabel)
    val palette = teslaClusterPalette(isDark)

    // 미디어 볼륨 0 여부 — 무음이면 과속 경고를 화면으로 강조한다.
    val mediaVolumeZero = remember { mutableStateOf(false) }
    // The receiver is registered for volume-change broadcasts for as long as the context stays the
    // same. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
    DisposableEffect(context) {
        val receiver = VolumeZeroReceiver(context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager, mediaVolumeZero)
        // A manual onReceive with an empty Intent seeds mediaVolumeZero before the first real
        // broadcast arrives. Without it, the flag would start false even on a muted device.
        receiver.onReceive(context, Intent())
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // As the last expression of the effect block, this handle is the DisposableEffect's
        // dispose result. It is built from the effect scope, the context and the receiver.
        ReceiverUnregisterHandle(this, context, receiver)
    }

    // Gathers the display flags from settings into one value shared by the status row, stage,
    // notification line and overspeed overlay. isSilentOrMuted is true if either source is silent;
    // for example, volume 5 with sound disabled still gives true.
    val options = ClusterDisplayOptions(
        showNavDestination = settings.showNavDestination,
        showGearBar = settings.showGearBar,
        showSpeedLimitSign = settings.showSpeedLimitSign,
        showBatteryRange = settings.showBatteryRange,
        showStatusChips = settings.showStatusChips,
        showTpms = settings.showTpms,
        tirePressureUnit = settings.tirePressureUnit,
        showCabinTemp = settings.showCabinTemp,
        showClosureAlert = settings.showClosureAlert,
        showMediaAndOdo = settings.showMediaAndOdo,
        showMiniMap = settings.showMiniMap,
        showWeather = settings.weatherDisplayEnabled,
        showClock = settings.showClock,
        fullChargeRangeKm = settings.fullChargeRangeKm,
        isDarkTheme = isDark,
        carModel = settings.teslaCarModel,
        carColor = settings.teslaCarColor,
        customWrapFileName = settings.customWrapFileName,
        useRealtime3dModel = settings.useRealtime3dModel,
        incomingNotification = incoming,
        overspeedFlashMode = settings.overspeedFlashMode,
        isSilentOrMuted = mediaVolumeZero.value || !settings.soundEnabled,
    )

    // 충전소 추천 이벤트 (메인 폰에서만).
    LaunchedEffect(isClusterDisplayRole) { collectOpenOptimalChargerEvents(isClusterDisplayRole, container) }

    // 도그모드 / 충전 풀스크린 — 설정된 기기에서만, 닫으면 둘 다 꺼질 때까지 다시 뜨지 않는다.
    val ambientHere = when (settings.ambientFullscreenTarget) {
        // BOTH shows the ambient overlays on either phone role. CLUSTER_ONLY and MAIN_ONLY key off
        // the role, and OFF suppresses both.
        AmbientFullscreenTarget.BOTH -> true
        AmbientFullscreenTarget.CLUSTER_ONLY -> isClusterDisplayRole
        AmbientFullscreenTarget.MAIN_ONLY -> !isClusterDisplayRole
        AmbientFullscreenTarget.OFF -> false
    }
    // Each overlay needs three things: this device selected, its own fullscreen setting, and the
    // live condition. Charging means charger power above zero, with a null power counted as 0 kW,
    // so no reading never counts as charging.
    val isDogActiveNow = ambientHere && settings.dogModeFullscreenEnabled && snapshot.dogModeActive
    val isChargingActiveNow = ambientHere && settings.chargingFullscreenEnabled && (snapshot.chargerPowerKw ?: 0) > 0
    val ambientDismissed = remember { mutableStateOf(false) }
    // The effect restarts whenever either active flag changes and hands both flags, plus the
    // shared dismissed state, to dismissAmbientIfIdle.
    LaunchedEffect(isDogActiveNow, isChargingActiveNow) { dismissAmbientIfIdle(isDogActiveNow, isChargingActiveNow, ambientDismissed) }

    // 목적지 도착 배터리가 부족하면 그 경로 값을 잡아두고 충전소 안내를 띄운다 (목적지마다 한 번).
    val lastShownLowBatDest = remember { mutableStateOf("") }
    // The latched values copy the route figures at the moment the condition fires. The dialog text
    // therefore stays fixed while the live snapshot keeps changing underneath it.
    val lowBatDialogActive = remember { mutableStateOf(false) }
    val lowBatLatchedDest = remember { mutableStateOf("") }
    val lowBatLatchedDistKm = remember { mutableStateOf(0.0) }
    val lowBatLatchedRangeKm = remember { mutableStateOf(0) }
    val lowBatLatchedBatPct = remember { mutableStateOf(0) }
    val lowBatLatchedEstPct = remember { mutableStateOf(0) }
    val lowBatLatchedStartLat = remember { mutableStateOf(0.0) }
    val lowBatLatchedStartLon = remember { mutableStateOf(0.0) }
    val lowBatLatchedDestLat = remember { mutableStateOf(0.0) }
    val lowBatLatchedDestLon = remember { mutableStateOf(0.0) }
    // A missing destination becomes an empty string. Destination coordinates are only resolved
    // from the navigation engine when a name exists.
    val activeDestName = snapshot.routeDestination.orEmpty()
    val destCoords = if (activeDestName.isBlank()) null else container.tbtNavEngine.resolvedDestinationCoords()
    // True only on a non-cluster phone, for a destination not yet warned about, with every figure
    // present, and with the arrival estimate under the user's minimum. A null arrival estimate
    // becomes Int.MAX_VALUE, so it never fires. For example, with a minimum of 15, an arrival of
    // 12 gives true, while a null arrival gives MAX_VALUE < 15, which is false.
    val shouldTriggerLowBat = !isClusterDisplayRole &&
        activeDestName.isNotBlank() &&
        activeDestName != lastShownLowBatDest.value &&
        snapshot.routeDistanceKm != null && snapshot.estimatedRangeKm != null && snapshot.batteryPercent != null &&
        snapshot.currentLat != null && snapshot.currentLon != null && destCoords != null &&
        (snapshot.routeArrivalBatteryPct ?: Int.MAX_VALUE) < settings.minArrivalBatteryPct
    // Keyed only on the boolean, so it reruns when the condition flips, not on every snapshot. The
    // figures it latches are those of the composition in which the flip happened.
    LaunchedEffect(shouldTriggerLowBat) {
        latchLowBattery(
            shouldTriggerLowBat, activeDestName, snapshot.routeDistanceKm, snapshot.estimatedRangeKm,
            snapshot.batteryPercent, snapshot.routeArrivalBatteryPct, snapshot.currentLat, snapshot.currentLon, destCoords,
            lastShownLowBatDest, lowBatLatchedDest, lowBatLatchedDistKm, lowBatLatchedRangeKm, lowBatLatchedBatPct,
            lowBatLatchedEstPct, lowBatLatchedStartLat, lowBatLatchedStartLon, lowBatLatchedDestLat, lowBatLatchedDestLon,
            lowBatDialogActive,
        )
    }
    // Restarts whenever the destination name changes, including when it becomes blank.
    LaunchedEffect(activeDestName) { clearLowBatDialogAfterDelay(activeDestName, lastShownLowBatDest, lowBatDialogActive) }

    // Plain local UI flags for the drawer's dialogs and the simulator panel. They are remembered
    // only while this screen stays composed.
    var showSimulator by remember { mutableStateOf(false) }
    var showGarage by remember { mutableStateOf(false) }
    var showAddVehicle by remember { mutableStateOf(false) }
    var showOps by remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The drawer column scrolls because its item count varies, and the admin entry
                // adds one more.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    // Falls back to the car model's label when the profile has no nickname.
                    Text(
                        profile.nickname.ifBlank { settings.teslaCarModel.label },
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Every entry runs closeDrawer first and its action after, in one coroutine,
                    // so the action starts only once closeDrawer returns. No entry is ever shown
                    // as selected.
                    val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
                        NavigationDrawerItem(
                            label = { Text(label) },
                            selected = false,
                            onClick = {
                                scope.launch {
                                    closeDrawer(drawerState)
                                    action()
                                }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    // The sound and baby-mode labels are read from settings, so they flip once the
                    // toggle has been persisted and the settings flow emits.
                    item(if (settings.soundEnabled) "음성 안내 끄기" else "음성 안내 켜기") { scope.launch { toggleSound(container) } }
                    item(if (settings.babyModeEnabled) "애기모드 끄기" else "애기모드 켜기") { scope.launch { toggleBabyMode(container) } }
                    // The garage, simulator and ops entries only flip local flags; the dialogs and
                    // panel are drawn further down.
                    item("내 차량") { showGarage = true }
                    item(if (showSimulator) "시뮬레이터 닫기" else "시뮬레이터") { showSimulator = !showSimulator }
                    item("공지 · 피드백") { showOps = true }
                    // Both phone-link starts are passed straight to the caller's callbacks.
                    item("이 폰을 계기판으로 연결") { onStartAsCluster() }
                    item("계기판 폰 찾기") { onStartAsMain() }
                    if (isAdmin) item("모의 경로 (관리자)") { onOpenAdminMockRoute() }
                    // The sub-page entries reuse the SubPage labels, so they match the bottom-bar
                    // tabs.
                    item(SubPage.VEHICLE_CONTROL.label, onOpenVehicleControl)
                    item(SubPage.CHARGERS.label, onOpenChargers)
                    item(SubPage.CAR_BOOK.label, onOpenCarBook)
                    item(SubPage.SETTINGS.label, onOpenSettings)
                }
            }
        },
    ) {
        // pointerInput is keyed on Unit, so the detector is installed once. onPress fires on every
        // touch, so each press on the dashboard launches a wake request.
        Box(
            Modifier
                .fillMaxSize()
                .background(palette.outerBg)
                .pointerInput(Unit) {
                    // 대시보드를 누르면 계기판 폰 화면을 깨운다.
                    detectTapGestures(onPress = { scope.launch { wakeDualPhoneLink(container) } })
                },
        ) {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                // Weather shows the label plus the temperature truncated to an integer, so "Clear"
                // at 21.7 becomes "Clear 21°"; with no temperature, only the label shows. Media
                // joins title and artist with " · " and skips nulls; if both are null the string
                // is blank, and the row hides it.
                DashboardStatusRow(
                    options = options,
                    palette = palette,
                    weather = snapshot.weatherLabel?.let { label -> snapshot.weatherTempC?.let { "$label ${it.toInt()}°" } ?: label },
                    media = nowPlaying?.let { listOfNotNull(it.title, it.artist).joinToString(" · ") },
                    onMenu = { scope.launch { openDrawer(drawerState) } },
                )
                // Distance uses Locale.US with one decimal place, so 12.345 prints "12.3km"
                // whatever the device locale. A missing distance leaves an empty segment after the
                // separator, and missing minutes drop the last part.
                if (options.showNavDestination && activeDestName.isNotBlank()) {
                    Text(
                        "$activeDestName · ${snapshot.routeDistanceKm?.let { String.format(Locale.US, "%.1fkm", it) }.orEmpty()}" +
                            (snapshot.routeMinutesToArrival?.let { " · ${it}분" }.orEmpty()),
                        color = palette.textSecondary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The speed column takes all the width the limit disc and signs leave free.
                    Column(Modifier.weight(1f)) {
                        Text("${snapshot.speedKmh}", color = palette.textPrimary, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text("km/h", color = palette.textSecondary, fontSize = 13.sp)
                        if (options.showGearBar) GearBar(snapshot.gear, palette)
                    }
                    // The disc appears only for a positive limit; a null limit counts as 0 and
                    // hides it.
                    if (options.showSpeedLimitSign && (snapshot.speedLimitKmh ?: 0) > 0) SpeedLimitDisc(snapshot.speedLimitKmh ?: 0, snapshot.isOverSpeed)
                    // The compact road-safety sign appears for every alert state except NORMAL.
                    if (snapshot.alertState != AlertState.NORMAL) KoreaRoadSafetySign(snapshot, palette, compact = true)
                    // The signal capsule needs both the user setting and a non-blank signal state.
                    if (settings.showTrafficSignalTimer && !snapshot.signalState.isNullOrBlank()) {
                        TrafficSignalCapsule(snapshot.signalState.orEmpty(), snapshot.signalRemainSec, snapshot.speedKmh, snapshot.speedLimitKmh, compact = true)
                    }
                }
                // weight(1f) gives the vehicle stage all the leftover height, so the rows above
                // and below keep their natural size.
                DashboardVehicleStage(snapshot = snapshot, options = options, palette = palette, modifier = Modifier.weight(1f).fillMaxWidth())
                if (settings.showRouteTrafficColors && !snapshot.trafficBar.isNullOrBlank()) {
                    RouteTrafficBar(snapshot.trafficBar.orEmpty(), Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                }
                // Missing battery or range values print "--". The odometer is appended only when
                // the media-and-odo option is on and a reading exists.
                if (options.showBatteryRange) {
                    Text(
                        "🔋 ${snapshot.batteryPercent?.let { "$it%" } ?: "--"}  ·  ${snapshot.estimatedRangeKm?.let { "${it}km" } ?: "--"}" +
                            (if (options.showMediaAndOdo) snapshot.odometerKm?.let { "  ·  ODO ${it}km" }.orEmpty() else ""),
                        color = palette.textPrimary,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                // The minimap is drawn only once at least one offline map is installed, even if
                // the setting is on.
                if (options.showMiniMap && installedMaps.isNotEmpty()) {
                    OfflineBaseMap(
                        snapshot,
                        isDark,
                        Modifier.fillMaxWidth().height(140.dp).padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)),
                    )
                }
                // Shows the notification's app label, then its title and text joined by a space,
                // skipping whichever is null.
                options.incomingNotification?.let { n ->
                    Text(
                        "${n.appLabel}: ${listOfNotNull(n.title, n.text).joinToString(" ")}",
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    )
                }
                // Hidden on the cluster-display phone. That phone reaches the sub pages only
                // through the drawer.
                if (!isClusterDisplayRole) {
                    DashboardBottomBar(
                        palette,
                        listOf(
                            Triple(SubPage.VEHICLE_CONTROL, Icons.Rounded.Bolt, onOpenVehicleControl),
                            Triple(SubPage.CHARGERS, Icons.Rounded.EvStation, onOpenChargers),
                            Triple(SubPage.CAR_BOOK, Icons.AutoMirrored.Rounded.ReceiptLong, onOpenCarBook),
                            Triple(SubPage.SETTINGS, Icons.Rounded.Settings, onOpenSettings),
                        ),
                    )
                }
            }

            // Declared after the column inside the Box, so it draws over the whole dashboard. Its
            // level is computed from the snapshot, the flash mode and the silent flag.
            OverspeedRedPulseOverlay(
                level = computeOverspeedFlashLevel(snapshot, options.overspeedFlashMode, options.isSilentOrMuted),
                isDarkTheme = isDark,
                isSilentBoost = options.isSilentOrMuted,
                modifier = Modifier.fillMaxSize(),
            )

            // The panel anchors to the bottom above the navigation bar. Changing the input source
            // persists it through settings, while the sliders call the simulator directly.
            if (showSimulator) {
                SimulatorPanel(
                    inputSource = settings.driveInputSource,
                    simState = simState,
                    onInputSourceChange = { src -> scope.launch { container.settingsRepo.update { it.copy(driveInputSource = src) } } },
                    onSpeedChange = container.simulator::setSpeed,
                    onGearChange = container.simulator::setGear,
                    onSpeedLimitChange = container.simulator::setSpeedLimit,
                    onBatteryChange = container.simulator::setBattery,
                    onScenarioSelect = container.simulator::applyScenario,
                    onDistanceChange = container.simulator::setDistance,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(),
                )
            }

            // AI 코파일럿: 음성/텍스트 질문, 답변 카드, 충전소 버튼.
            AiCopilotOverlay(
                state = container.aiCopilot.uiState,
                settingsFlow = container.settingsRepo.settings,
                onDismiss = { container.aiCopilot.dismiss() },
                onOpenMap = onOpenChargers,
            )

            // Dog mode takes precedence: when both conditions hold, only the dog overlay shows.
            // One dismissed flag covers both overlays, so closing either hides both.
            if (!ambientDismissed.value && isDogActiveNow) {
                DogModeFullscreenOverlay(snapshot.insideTempC, isPeerConnected, onDismiss = { ambientDismissed.value = true })
            } else if (!ambientDismissed.value && isChargingActiveNow) {
                ChargingFullscreenOverlay(
                    batteryPercent = snapshot.batteryPercent,
                    estimatedRangeKm = snapshot.estimatedRangeKm,
                    chargerPowerKw = snapshot.chargerPowerKw,
                    chargeEnergyAddedKwh = snapshot.chargeEnergyAddedKwh,
                    chargeMinutesRemaining = snapshot.chargeMinutesRemaining,
                    chargeLimitPct = snapshot.chargeLimitPct,
                    isPeerConnected = isPeerConnected,
                    lastChargingRxMs = snapshot.timestampMs,
                    onDismiss = { ambientDismissed.value = true },
                )
            }
        }
    }

    // The "add" action sets showAddVehicle without clearing showGarage, so the add dialog opens on
    // top of the still-open garage list.
    if (showGarage) {
        AlertDialog(
            onDismissRequest = { showGarage = false },
            confirmButton = { TextButton(onClick = { showGarage = false }) { Text("닫기") } },
            title = { Text("내 차량") },
            text = {
                VehicleSwitcherList(container, profile, { showGarage = false }, { showAddVehicle = true })
            },
        )
    }
    if (showAddVehicle) {
        // Both the dismiss callback and the done callback only close the dialog.
        AddVehicleDialog(container, profile, { showAddVehicle = false }, { showAddVehicle = false })
    }
    if (showOps) {
        AppOpsCenterDialog(container.httpClient) { showOps = false }
    }
    // The message is built from the latched values, not the live snapshot. "View chargers" closes
    // the dialog before navigating.
    if (lowBatDialogActive.value) {
        AlertDialog(
            onDismissRequest = { lowBatDialogActive.value = false },
            confirmButton = {
                TextButton(onClick = {
                    lowBatDialogActive.value = false
                    onOpenChargers()
                }) { Text("충전소 보기") }
            },
            dismissButton = { TextButton(onClick = { lowBatDialogActive.value = false }) { Text("닫기") } },
            title = { Text("배터리 부족 예상") },
            text = {
                Text(
                    "${lowBatLatchedDest.value}까지 ${String.format(Locale.US, "%.1f", lowBatLatchedDistKm.value)}km · " +
                        "현재 ${lowBatLatchedBatPct.value}% (주행가능 ${lowBatLatchedRangeKm.value}km) · 도착 예상 ${lowBatLatchedEstPct.value}%",
                )
            },
        )
    }
}

// 상단 상태 줄: 메뉴 버튼, 시계, 날씨, 재생 중인 미디어.
@Composable
private fun DashboardStatusRow(
    options: ClusterDisplayOptions,
    palette: TeslaClusterPalette,
    weather: String?,
    media: String?,
    onMenu: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onMenu) { Icon(Icons.Rounded.Menu, contentDescription = "메뉴", tint = palette.textPrimary) }
        if (options.showClock) {
            // The clock state is refreshed only at minute boundaries. The delay is the time left
            // in the current minute: at 45.3 s past the minute it waits 60000 − 45300 = 14700 ms.
            var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000L - System.currentTimeMillis() % 60_000L)
                    nowMs = System.currentTimeMillis()
                }
            }
            // Formats in 24-hour HH:mm with the Korean locale, and creates a new formatter on each
            // recomposition.
            Text(SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(nowMs)), color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        if (options.showWeather && weather != null) Text(weather, color = palette.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        if (options.showMediaAndOdo && !media.isNullOrBlank()) {
            // The media text is capped at 180 dp and ellipsized, so a long title cannot push the
            // clock or weather off the row.
            Text("♪ $media", color = palette.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 12.dp).width(180.dp))
        }
    }
}

@Composable
private fun GearBar(gear: Gear, palette: TeslaClusterPalette) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Draws one letter per Gear entry in declaration order; only the current gear is bold and
        // in the active colour.
        Gear.entries.forEach { g ->
            Text(
                g.code.toString(),
                color = if (g == gear) palette.gearActive else palette.gearInactive,
                fontSize = 18.sp,
                fontWeight = if (g == gear) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

// 제한속도 원형 표지 — 과속이면 숫자가 빨갛다.
@Composable
private fun SpeedLimitDisc(limitKmh: Int, overSpeed: Boolean) {
    // A white disc with a 6 dp red ring, clipped to a circle before the background so the fill
    // stays round.
    Box(
        Modifier.size(58.dp).clip(CircleShape).background(Color.White).border(6.dp, Color(0xFFE53935), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text("$limitKmh", color = if (overSpeed) Color(0xFFDC2626) else Color(0xFF111317), fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}

// 차량 스테이지: 정차(P, 0km/h)에서 주행으로 넘어가는 전환값, 도로 위상, 가속 스쿼트를 만들어 넘긴다.
@Composable
private fun DashboardVehicleStage(
    snapshot: kr.velvabex.cluster.core.model.InstrumentSnapshot,
    options: ClusterDisplayOptions,
    palette: TeslaClusterPalette,
    modifier: Modifier,
) {
    // Parked means gear P and exactly 0 km/h; creeping in P counts as not parked.
    val parked = snapshot.gear == Gear.P && snapshot.speedKmh == 0
    val driveTransition = animateFloatAsState(if (parked) 0f else 1f, tween(900), label = "driveTransition")
    // The car drops to 97% scale while power is above 80 kW, with a null power counted as zero. It
    // eases over 400 ms.
    val accelSquat = animateFloatAsState(if ((snapshot.powerKw ?: 0) > 80) 0.97f else 1f, tween(400), label = "accelSquat")
    val roadPhase = remember { mutableFloatStateOf(0f) }
    val moving = !parked && snapshot.gear != Gear.N && snapshot.speedKmh >= 1
    // The keys include speed and gear, so the loop restarts with a fresh factor whenever either
    // changes. When the car is not moving, the effect returns at once and roadPhase freezes where
    // it was.
    LaunchedEffect(moving, snapshot.speedKmh, snapshot.gear) {
        if (!moving) return@LaunchedEffect
        // Road cycles per second are speed / 28, floored at 0.45 and negated in reverse. For
        // example, 56 km/h gives 2.0, 5 km/h gives 0.18, raised to 0.45, and R at 5 km/h gives
        // −0.45.
        val factor = (snapshot.speedKmh / 28f).coerceAtLeast(0.45f) * (if (snapshot.gear == Gear.R) -1f else 1f)
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Advances by factor × elapsed seconds, then wraps into [0, 1). The second modulo
            // handles negative phases. For example, phase 0.1 with factor −0.45 over 0.5 s gives
            // −0.125, which wraps to 0.875.
            roadPhase.floatValue = ((roadPhase.floatValue + factor * (now - last) / 1e9f) % 1f + 1f) % 1f
            last = now
        }
    }
    val carModel = options.carModel
    // True when any of the four corners has reported a pressure, even if the other three are null.
    val hasAnyTpms = listOf(snapshot.tpmsFlBar, snapshot.tpmsFrBar, snapshot.tpmsRlBar, snapshot.tpmsRrBar).any { it != null }
    // BoxWithConstraints supplies maxHeight, which switches the stage to compact below 260 dp.
    BoxWithConstraints(modifier) {
        TeslaVehicleStageContent(
            driveTransition = driveTransition,
            palette = palette,
            isReverse = snapshot.gear == Gear.R,
            isNeutral = snapshot.gear == Gear.N,
            speedKmh = snapshot.speedKmh,
            showClosureAlert = options.showClosureAlert,
            anyDoorOrTrunkOpen = snapshot.anyDoorOrTrunkOpen,
            openClosuresLabel = snapshot.openClosuresLabel,
            useRealtime3dModel = options.useRealtime3dModel,
            gear = snapshot.gear,
            powerKw = snapshot.powerKw,
            carModel = carModel,
            carColor = options.carColor,
            customWrapFileName = options.customWrapFileName.orEmpty(),
            weatherFx = snapshot.weatherFx.orEmpty(),
            accelSquat = accelSquat,
            showTpms = options.showTpms,
            hasAnyTpms = hasAnyTpms,
            tpmsFlBar = snapshot.tpmsFlBar,
            tpmsFrBar = snapshot.tpmsFrBar,
            tpmsRlBar = snapshot.tpmsRlBar,
            tpmsRrBar = snapshot.tpmsRrBar,
            tpmsShowWarningOnly = options.tpmsShowWarningOnly,
            tpmsWarning = snapshot.tpmsWarning,
            tirePressureUnit = options.tirePressureUnit,
            tbtManeuver = snapshot.tbtManeuver,
            tbtDistanceM = snapshot.tbtDistanceM,
            tbtRoadName = snapshot.tbtRoadName,
            nextTbtManeuver = snapshot.nextTbtManeuver,
            nextTbtDistanceM = snapshot.nextTbtDistanceM,
            tbtLanes = snapshot.tbtLanes,
            compact = maxHeight < 260.dp,
            onTbtClick = null,
            roadPhase = roadPhase,
            parkedDrawableRes = when (carModel) {
                // This when has no else, so every TeslaCarModel case needs its own parked drawable
                // here.
                TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_parked_3d
                TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_parked_3d
                TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_parked_3d
                TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_parked_3d
                TeslaCarModel.MODEL_S -> R.drawable.tesla_s_parked_3d
                TeslaCarModel.MODEL_X -> R.drawable.tesla_x_parked_3d
            },
            carTintFilter = options.carColor.to3dPaintColorFilter() ?: ColorFilter.tint(Color.White, BlendMode.Modulate),
            rearDrawableRes = when (carModel) {
                // This when also has no else, so every TeslaCarModel case needs a rear drawable as
                // well.
                TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_rear_3d
                TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_rear_3d
                TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_rear_3d
                TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_rear_3d
                TeslaCarModel.MODEL_S -> R.drawable.tesla_s_rear_3d
                TeslaCarModel.MODEL_X -> R.drawable.tesla_x_rear_3d
            },
            isBraking = (snapshot.powerKw ?: 0) < -5 && snapshot.speedKmh > 0,
        )
    }
}

// 하단 바: 서브 페이지 네 곳으로 가는 탭.
@Composable
private fun DashboardBottomBar(
    palette: TeslaClusterPalette,
    tabs: List<Triple<SubPage, androidx.compose.ui.graphics.vector.ImageVector, () -> Unit>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.cardBg)
            .navigationBarsPadding()
            .heightIn(min = 60.dp)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab takes an equal share of the width. The whole cell is clickable, with the ripple
        // clipped to a 10 dp rounded shape.
        tabs.forEach { (page, icon, onClick) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, contentDescription = page.label, tint = palette.textSecondary, modifier = Modifier.size(21.dp))
                Spacer(Modifier.height(2.dp))
                Text(page.label, color = palette.textSecondary, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
