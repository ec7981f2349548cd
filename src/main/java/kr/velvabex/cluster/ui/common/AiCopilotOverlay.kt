/*
 * Overlays the copilot's answer card, a text-question box, two charger popups and a charger button
 * on the enclosing Box, reading copilot state and settings as flows and keeping the rest in local
 * remembered flags. The card shows listening/thinking progress, the question input, or the last
 * transcript and reply with any charts, rankings, prices, waypoint offer and charger hits.
 * Background scrims, a multi-finger gesture and a countdown all end in closing the input or
 * calling dismissCard. The charger button opens a route-based dialog when a destination exists,
 * and the mini popup otherwise. The route dialog also falls back to the mini popup when
 * coordinates are missing.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.NavActionTarget
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.carbook.RouteLowBatteryChargerDialog
import kr.velvabex.cluster.ui.theme.ClusterColors

/** AI 코파일럿 결과 카드, 충전소 팝업과 충전소 FAB 를 그리는 오버레이. */
@Composable
fun BoxScope.AiCopilotOverlay(container: AppContainer, onOpenFullChargers: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by container.aiCopilot.uiState.collectAsState()
    val settings by container.settingsRepo.settings.collectAsState()
    var showTextInput by remember { mutableStateOf(false) }
    var showChargerMiniPopup by remember { mutableStateOf(false) }
    var showRouteChargerPopup by remember { mutableStateOf(false) }
    var textQuestion by remember { mutableStateOf("") }
    // Seconds left before auto-close; the countdown effect below resets it to 15 and lowers it by
    // one each second.
    var cardAutoCloseSec by remember { mutableIntStateOf(15) }

    // 카드가 보이고 음성 듣기/생각 중이 아니며 텍스트 입력이 닫혀 있을 때 15초 뒤 카드를 자동으로 닫음.
    // 응답이나 도착 배터리 경고 충전소가 바뀌면 다시 15초부터 셈.
    val shouldRunCardAutoClose =
        uiState.isCardVisible && !uiState.isListening && !uiState.isThinking && !showTextInput
    val lastReply = uiState.lastReply
    val lowArrivalAlertCharger = uiState.lowArrivalAlertCharger
    // Any change to one of the three keys cancels the running countdown and starts a new one. When
    // the condition turns false, the new run returns at once, so the old countdown is simply
    // cancelled.
    LaunchedEffect(shouldRunCardAutoClose, lastReply, lowArrivalAlertCharger?.statId) {
        if (!shouldRunCardAutoClose) return@LaunchedEffect
        cardAutoCloseSec = 15
        // Takes about 15 seconds in total (15 delays of 1 s); if the effect is cancelled midway,
        // dismissCard is never reached.
        while (cardAutoCloseSec > 0) { kotlinx.coroutines.delay(1_000L); cardAutoCloseSec-- }
        container.aiCopilot.dismissCard()
    }

    // 카드나 텍스트 입력이 떠 있고 음성 듣기/생각 중이 아닐 때 배경을 탭하면 텍스트 입력 또는 카드를 닫음.
    if ((uiState.isCardVisible || showTextInput) && !uiState.isListening && !uiState.isThinking) {
        // The scrim is placed before the card, so the card draws above it and only taps outside
        // the card reach this click handler; indication = null keeps the tap invisible.
        val cardOnlyInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(interactionSource = cardOnlyInteraction, indication = null) {
                    // A background tap first closes only the text input; the card is dismissed on
                    // a later tap, once the input is gone.
                    if (showTextInput) showTextInput = false else container.aiCopilot.dismissCard()
                },
        )
    }

    AnimatedVisibility(
        visible = uiState.isCardVisible || showTextInput,
        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 14.dp, end = 78.dp, bottom = 14.dp),
        enter = slideInVertically { it / 2 } + fadeIn(),
        exit = slideOutVertically { it / 2 } + fadeOut(),
    ) {
        // The key restarts the gesture loop whenever showTextInput changes. The Initial pass reads
        // pointer events before the card's children do, and nothing is consumed, so buttons and
        // the text field still get their taps.
        Surface(shape = RoundedCornerShape(28.dp), color = Color(0xF2141820), tonalElevation = 10.dp, modifier = Modifier.pointerInput(showTextInput) {
            awaitEachGesture {
                var gestureStarted = false
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Counts the pointers that are down in this event; zero means every finger has
                    // been lifted and the gesture is over.
                    val active = event.changes.count { it.pressed }
                    if (active == 0) {
                        // Closing happens only if two or more fingers were down at some point in
                        // the gesture. A plain one-finger tap leaves gestureStarted false, so it
                        // never closes the card.
                        if (gestureStarted) {
                            if (showTextInput) showTextInput = false else container.aiCopilot.dismissCard()
                        }
                        break
                    }
                    // Once set, the flag stays true until the end of the gesture, so a two-finger
                    // touch that drops to one finger still counts on release.
                    if (active >= 2) gestureStarted = true
                }
            }
        }) {
            Column(modifier = Modifier.padding(14.dp)) {
                // Progress has priority: while listening or thinking, neither the input nor the
                // reply is shown, even if showTextInput is true.
                if (uiState.isThinking || uiState.isListening) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), strokeWidth = 2.dp, color = ClusterColors.gold)
                            Text(if (uiState.isListening) settings.assistantName + " 듣는 중..." else settings.assistantName + " 생각 중...", color = ClusterColors.gold, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        // The stop control appears only while listening, not while thinking,
                        // because it calls stopListening.
                        if (uiState.isListening) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Color(0xFF2A1A10))
                                    .border(1.dp, Color(0xFFFF8A3D).copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                                    .clickable { container.aiCopilot.stopListening() }
                                    .padding(horizontal = 12.dp, vertical = 4.dp),
                            ) {
                                Text("중단", color = Color(0xFFFFB074), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                } else if (showTextInput) {
                    val focusRequester = remember { FocusRequester() }
                    // Runs once, when the input branch enters composition. The focusRequester
                    // modifier is already attached by then, so focus goes straight to the field.
                    LaunchedEffect(Unit) { focusRequester.requestFocus() }
                    // The question is kept in textQuestion outside this branch, so unsent text
                    // survives the card closing and reopening.
                    OutlinedTextField(
                        value = textQuestion,
                        onValueChange = { textQuestion = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                        placeholder = { Text("질문 입력…") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send, autoCorrect = true),
                        keyboardActions = KeyboardActions(onSend = {
                            if (textQuestion.isNotBlank()) {
                                // Enter-to-send and the send button follow the same path: blank
                                // input is ignored, and otherwise the trimmed question is sent,
                                // the field is cleared and the input box closes.
                                container.aiCopilot.onQuestion(textQuestion.trim())
                                textQuestion = ""
                                showTextInput = false
                            }
                        }),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                .background(ClusterColors.emerald)
                                .clickable {
                                    if (textQuestion.isNotBlank()) {
                                        // Same rule as the keyboard action: with text such as "
                                        // hi " the copilot receives "hi", and whitespace-only text
                                        // does nothing.
                                        container.aiCopilot.onQuestion(textQuestion.trim())
                                        textQuestion = ""
                                        showTextInput = false
                                    }
                                }
                                .padding(horizontal = 18.dp, vertical = 6.dp),
                        ) { Text("전송", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                    }
                } else {
                    // Shows the assistant name and the last transcript, cut to two lines with an
                    // ellipsis.
                    Text(
                        "${settings.assistantName}에게 명령 > ${uiState.lastTranscript}",
                        color = ClusterColors.gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The reply is cut to three lines. Any structured results follow below it,
                    // each after an 8 dp spacer, in a fixed order: charts, song rankings, prices,
                    // waypoint offer, charger hits.
                    Text(uiState.lastReply, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    uiState.charts.forEach { chart ->
                        Spacer(Modifier.height(8.dp))
                        com.velvabex.ui.chat.ChartView(chart.labels, chart.values, chart.title)
                    }
                    uiState.songRankings.forEach { ranking ->
                        Spacer(Modifier.height(8.dp))
                        com.velvabex.ui.chat.SongRankingView(ranking)
                    }
                    uiState.singlePrices.forEach { priceData ->
                        Spacer(Modifier.height(8.dp))
                        com.velvabex.ui.chat.SinglePriceView(priceData)
                    }
                    // The waypoint offer appears only when the pending pool is non-empty. The pool
                    // itself is not passed to the view; only the picked id comes back.
                    uiState.pendingWaypointPool.takeIf { it.isNotEmpty() }?.let { pool ->
                        Spacer(Modifier.height(8.dp))
                        // Navigation failures arrive through the callback and are shown as a long
                        // toast. The card is dismissed right after the start call, whether or not
                        // that callback fires.
                        com.velvabex.ui.chat.WaypointPickOfferView(onPick = { stncId ->
                            container.tbtNavEngine.startWaypointNavigation(stncId) { err ->
                                android.widget.Toast.makeText(context, err, android.widget.Toast.LENGTH_LONG).show()
                            }
                            // 경유지 안내를 시작한 뒤 카드를 닫음.
                            container.aiCopilot.dismissCard()
                        })
                    }
                    uiState.nearbyCandidateHits.takeIf { it.isNotEmpty() }?.let { hits ->
                        Spacer(Modifier.height(8.dp))
                        // The route-map button is shown when canShowNearbyMap allows it with
                        // requireInRange = false. Showing the map passes the full hit list and 0
                        // to presentNearbyMap.
                        com.velvabex.ui.chat.ChargerPickListView(
                            hits = hits,
                            show2WayRouteButton = container.tbtNavEngine.canShowNearbyMap(requireInRange = false),
                            onShowMap = { container.aiCopilot.presentNearbyMap(hits, 0) },
                        )
                    }
                }
            }
        }
    }

    if (showChargerMiniPopup) {
        // Full-size scrim behind the mini popup: tapping anywhere outside it closes only this
        // popup.
        val popupInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier.matchParentSize()
                .clickable(interactionSource = popupInteraction, indication = null) { showChargerMiniPopup = false },
        )
        kr.velvabex.cluster.ui.carbook.ChargerMiniPopupOverlay(
            container = container,
            onDismiss = { showChargerMiniPopup = false },
            onOpenFullList = { showChargerMiniPopup = false; onOpenFullChargers() },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 76.dp, bottom = 52.dp),
        )
    }

    if (showRouteChargerPopup) {
        // All inputs for the route dialog are read fresh on each recomposition while the flag is
        // set, from several sources with the fallback order noted below.
        val snap = container.instrumentEngine.snapshot.value
        val liveTm = container.teslaLiveLink.telemetry.value
        val tmSnap = container.teslaMateRepository.snapshot.value
        // 목적지 좌표: 라이브 텔레메트리(최신일 때) → TeslaMate 스냅샷 → 길안내 목적지([tbtDest]).
        // 현재 위치: 계기 스냅샷 → 라이브 텔레메트리(최신일 때) → 최근 GPS → TeslaMate 스냅샷.
        val tbtDest = container.tbtNavEngine.resolvedDestinationCoords()
        // Live route coordinates are used only while the live data is fresh; stale live values are
        // skipped in favour of the next source.
        val endLat = (if (liveTm.isLiveFresh) liveTm.routeLat else null)
            ?: tmSnap.routeLat ?: tbtDest?.first
        val endLon = (if (liveTm.isLiveFresh) liveTm.routeLon else null)
            ?: tmSnap.routeLon ?: tbtDest?.second
        val startLat = snap.currentLat
            ?: (if (liveTm.isLiveFresh) liveTm.vehicleLat else null)
            ?: container.instrumentEngine.latestGpsCoords()?.first
            ?: tmSnap.currentLat
        val startLon = snap.currentLon
            ?: (if (liveTm.isLiveFresh) liveTm.vehicleLon else null)
            ?: container.instrumentEngine.latestGpsCoords()?.second
            ?: tmSnap.currentLon
        // All four coordinates must be present. One missing value is enough to switch popups,
        // because the dialog needs both ends of the route.
        if (endLat == null || endLon == null || startLat == null || startLon == null) {
            // 좌표가 하나라도 없으면 경로 팝업 대신 주변 충전소 미니 팝업을 띄움.
            showRouteChargerPopup = false
            // The flags change during composition; the next recomposition then shows the mini
            // popup instead of the dialog.
            showChargerMiniPopup = true
        } else {
            // Falls back to 50% when neither the instrument nor the repository snapshot has a
            // battery value.
            val battPct = snap.batteryPercent ?: tmSnap.displayBatteryPercent ?: 50
            val rangeKm = snap.estimatedRangeKm ?: tmSnap.ratedRangeKm
                ?: (settings.fullChargeRangeKm * battPct / 100).coerceAtLeast(30)
            // Assumes a 10 km route when no route distance is known.
            val distKm = snap.routeDistanceKm ?: 10.0
            val arrBatt = snap.routeArrivalBatteryPct
                ?: ((battPct - distKm / rangeKm.coerceAtLeast(1).toDouble() * battPct).toInt())
            // A null or blank destination name is replaced by the generic label.
            val destName = snap.routeDestination?.takeIf { it.isNotBlank() } ?: "목적지"
            val minArrBatt = settings.minArrivalBatteryPct
            // The current route polyline is passed to the dialog as the route to follow after
            // charging.
            val afterChargePoly = container.tbtNavEngine.currentRoutePolyline()
            RouteLowBatteryChargerDialog(
                container = container,
                destinationName = destName,
                routeDistanceKm = distKm,
                estimatedRangeKm = rangeKm,
                batteryPct = battPct,
                arrivalBatteryPct = arrBatt,
                minArrivalBatteryPct = minArrBatt,
                currentLat = startLat,
                currentLon = startLon,
                endLat = endLat,
                endLon = endLon,
                afterChargeRoutePolyline = afterChargePoly,
                onDismiss = { showRouteChargerPopup = false },
            )
        }
    }

    // HUD 거울 모드가 꺼져 있고 충전소 FAB 설정이 켜져 있을 때만 충전소 FAB 를 표시.
    if (!settings.hudMirrorModeEnabled && settings.showChargerFab) {
        // Anchored 16 dp from the right edge, while the card keeps 78 dp clear on its right and
        // the mini popup sits 76 dp in, so the button stays uncovered beside them.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 16.dp, bottom = 52.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          if (settings.showChargerFab) {
            // The button counts as open when either popup is showing, so one tap closes whichever
            // is open.
            val fabOpen = showChargerMiniPopup || showRouteChargerPopup
            val fabBg = if (fabOpen) ClusterColors.emerald else Color(0xEB1B1D24)
            val fabBorder = if (fabOpen) Color.White.copy(alpha = 0.8f) else ClusterColors.emerald.copy(alpha = 0.55f)
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(fabBg)
                    .border(1.4.dp, fabBorder, CircleShape)
                    .clickable {
                        // When neither popup is open, hasDestination is checked at tap time to
                        // choose the popup, so the choice follows the current navigation state.
                        if (fabOpen) {
                            showChargerMiniPopup = false; showRouteChargerPopup = false
                        } else if (container.aiCopilot.hasDestination()) {
                            // 길안내 목적지가 있는 경우 → 경로 따라 충전소 기준 팝업
                            showRouteChargerPopup = true
                        } else {
                            // 목적지 없으면 현재 위치 기반 일반 팝업
                            showChargerMiniPopup = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.EvStation,
                    contentDescription = if (container.aiCopilot.hasDestination()) "가는 길 최적 충전소 추천" else "주변 충전소 미니 팝업",
                    tint = if (fabOpen) Color.White else ClusterColors.emerald,
                    modifier = Modifier.size(24.dp),
                )
            }
          }
        }
    }
}

/*
 * Helpers for the copilot overlay that turn taps into writes on caller-owned Compose state and
 * calls on container.aiCopilot. The caller owns each MutableState (text box visibility, typed
 * question, reported flag, charger popup flags), and these helpers write to it so the composable
 * redraws. Suspending work such as reporting a reply or sending a Tesla nav target runs in a
 * CoroutineScope the caller passes in. Place pages open through ACTION_VIEW intents.
 */
// 카드를 닫을 때 텍스트 입력창도 함께 닫는다.
private fun dismissCopilotCard(container: AppContainer, showTextInput: MutableState<Boolean>) {
  // The input flag is cleared even if dismissCard throws afterwards.
  showTextInput.value = false
  container.aiCopilot.dismissCard()
}

private fun isReplyReported(reportedReply: MutableState<Boolean>): Boolean = reportedReply.value

private fun setReplyReported(reportedReply: MutableState<Boolean>, value: Boolean) {
  reportedReply.value = value
}

// 버튼을 바로 비활성화한 뒤 문의 등록은 코루틴에서 처리한다.
private fun onReportReply(
  scope: CoroutineScope,
  reportedReply: MutableState<Boolean>,
  container: AppContainer,
  state: State<CopilotUiState>,
) {
  setReplyReported(reportedReply, true)
  scope.launch {
    // 등록에 실패하면 다시 누를 수 있게 되돌린다.
    if (!container.aiCopilot.reportReply(state.value.lastSpokenText)) {
      setReplyReported(reportedReply, false)
    }
  }
}

private fun onSendNavTarget(scope: CoroutineScope, container: AppContainer, navTarget: NavActionTarget) {
  scope.launch {
    // The launched job's result is never read, so a failed send shows nothing from this helper.
    container.aiCopilot.sendToTeslaNav(navTarget)
  }
}

// 테슬라 내비 전송 버튼의 내용.
@Composable
private fun RowScope.NavTargetButtonContent(navTarget: NavActionTarget, state: State<CopilotUiState>) {
  Icon(
    imageVector = Icons.Rounded.Navigation,
    contentDescription = null,
    modifier = Modifier.size(17.dp),
  )
  Spacer(Modifier.width(6.dp))
  // The short label is used while lowArrivalAlertCharger is set. With a target named A it reads "A
  // · 테슬라 내비 전송", and otherwise it asks whether to change the route. Either form is cut to a
  // single line.
  Text(
    text = if (state.value.lowArrivalAlertCharger != null) "${navTarget.name} · 테슬라 내비 전송"
    else "경로를 바꿀까요? (${navTarget.name} · 테슬라 내비 전송)",
    fontSize = 12.5.sp,
    fontWeight = FontWeight.Bold,
    maxLines = 1,
  )
}

// 장소 페이지를 열 수 있는 앱이 없으면 조용히 무시한다.
private fun openNaverPlace(context: Context, navTarget: NavActionTarget) {
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.naverPlaceUrl)))
  }
}

private fun openKakaoPlace(context: Context, navTarget: NavActionTarget) {
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.kakaoPlaceUrl)))
  }
}

private fun sendTextQuestion(
  container: AppContainer,
  textQuestion: MutableState<String>,
  showTextInput: MutableState<Boolean>,
) {
  // Trimming first means input such as "   " becomes empty and is dropped. In that case the typed
  // text and the open box are both left as they were.
  val q = textQuestion.value.trim()
  if (q.isNotBlank()) {
    // The field and box are cleared before askCopilot, so the question is not kept after it is
    // handed off.
    textQuestion.value = ""
    showTextInput.value = false
    container.aiCopilot.askCopilot(q)
  }
}

private fun openFullChargers(onOpenFullChargers: () -> Unit, showChargerMiniPopup: MutableState<Boolean>) {
  // The mini popup is closed before the callback, so the full list never opens with it still
  // showing.
  showChargerMiniPopup.value = false
  onOpenFullChargers()
}

// 열려 있으면 두 팝업을 모두 닫고, 아니면 목적지 유무에 따라 경로 충전소 팝업이나 미니 팝업을 연다.
private fun onChargerFabClick(
  fabActive: Boolean,
  container: AppContainer,
  showChargerMiniPopup: MutableState<Boolean>,
  showRouteChargerPopup: MutableState<Boolean>,
) {
  // When the button is active, both flags are cleared no matter which popup was open.
  if (fabActive) {
    showChargerMiniPopup.value = false
    showRouteChargerPopup.value = false
  } else if (container.aiCopilot.hasDestination()) {
    showRouteChargerPopup.value = true
  } else {
    showChargerMiniPopup.value = true
  }
}
