/*
 * Renders the AI copilot card that floats over the cluster. It collects the copilot UI state and
 * the app settings as Compose state, and each recomposition picks every branch of the card from
 * that one snapshot. User actions (close, report, navigate, ask by text) go to the copilot view
 * model, which is taken from the application's container; the report and navigation calls are
 * launched in a composition-scoped coroutine. Local state holds only UI details: whether the text
 * field is open, its draft text, and the seconds left before the card closes itself. A timed
 * effect dismisses the card a few seconds after a status notice appears, as long as no answer is
 * pending or being listened for. A charger button in the enclosing box's corner opens the card with
 * the copilot's charger answer, from which a question can be typed.
 */
package kr.velvabex.cluster.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ai.CopilotUiState
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.effectivePersonaLabel
import kr.velvabex.cluster.ui.theme.ClusterColors

/**
 * Everything shown comes from state and settingsFlow. onDismiss is called only when the auto-close
 * countdown runs to the end.
 */
@Composable
fun BoxScope.AiCopilotOverlay(
    state: StateFlow<CopilotUiState>,
    settingsFlow: StateFlow<AppSettings>,
    onDismiss: () -> Unit,
    onOpenMap: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Reads go through the delegated State, so every later read of snapshot sees the latest
    // emitted value. This includes reads inside the effect's coroutine.
    val snapshot by state.collectAsState()
    // This is the Flow overload with an explicit initial value. The first composition therefore
    // renders with default AppSettings until collection delivers the flow's current value.
    val settings by settingsFlow.collectAsState(initial = AppSettings())
    // This is the application context, not an activity. That is why the place-link launches below
    // must add FLAG_ACTIVITY_NEW_TASK.
    val context = LocalContext.current.applicationContext
    // The cast assumes the application object is VelvaBexApp and throws ClassCastException
    // otherwise. The result is remembered per context, so the container is looked up once rather
    // than on every recomposition.
    val container = remember(context) { (context as VelvaBexApp).container }
    // The scope is cancelled when this composable leaves composition, and that also cancels any
    // report or navigation coroutine still running from it.
    val scope = rememberCoroutineScope()
    // The edit button toggles this. The close button and a successful send reset it to false.
    var showTextInput by remember { mutableStateOf(false) }
    var textQuestion by remember { mutableStateOf("") }
    // Holds the seconds shown in the countdown badge; it is 0 whenever no countdown runs.
    var cardAutoCloseSec by remember { mutableIntStateOf(0) }
    // True only while the card is open and idle (neither thinking nor listening) and shows a
    // non-blank status notice. It drives both the countdown effect and the badge.
    val shouldRunCardAutoClose =
        snapshot.isCardVisible &&
            !snapshot.isThinking &&
            !snapshot.isListening &&
            !snapshot.statusNotice.isNullOrBlank()
    // The effect restarts whenever the card opens or closes, the alerted charger changes, or the
    // notice text changes. A restart cancels the running loop, so a new notice resets the count to
    // 3. shouldRunCardAutoClose is also a key, so thinking or listening starting or ending
    // restarts the effect with the current value.
    LaunchedEffect(
        snapshot.isCardVisible,
        snapshot.lowArrivalAlertCharger?.statId,
        snapshot.statusNotice,
        shouldRunCardAutoClose,
    ) {
        // When no countdown is wanted, the badge value is cleared and the effect ends without
        // dismissing anything.
        if (!shouldRunCardAutoClose) {
            cardAutoCloseSec = 0
            return@LaunchedEffect
        }
        // Trace: the badge shows 3, then 2, 1 and 0 at one-second steps. After the third second
        // the loop ends and the card is dismissed, about three seconds after the notice appeared.
        var sec = 3
        cardAutoCloseSec = sec
        while (sec > 0) {
            delay(1_000L)
            sec -= 1
            cardAutoCloseSec = sec
            // snapshot is read through its State, so a close from elsewhere during the countdown
            // stops the loop. In that case there is no second dismiss and no onDismiss call.
            if (!snapshot.isCardVisible) return@LaunchedEffect
        }
        // The view model is told to dismiss first, then the caller is notified. Both happen only
        // when the full countdown completed.
        container.aiCopilot.dismiss()
        onDismiss()
    }

    // The card is visible while either isOpen or isListening is set; with both false the whole
    // card animates out.
    AnimatedVisibility(visible = snapshot.isCardVisible || snapshot.isListening, modifier = modifier) {
        // Width is capped at 460dp, and the border turns amber whenever a low-arrival charger
        // alert is present. The click handler has no indication and an empty body, so it consumes
        // taps on the card and keeps them from reaching composables underneath.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xF2181A1F))
                .border(
                    1.dp,
                    if (snapshot.lowArrivalAlertCharger != null) ClusterColors.amber else ClusterColors.border,
                    RoundedCornerShape(16.dp),
                )
                .clickable(
                    remember { MutableInteractionSource() },
                    indication = null,
                ) { }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: icon, title and countdown badge on the left; edit and close buttons on
            // the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and its tint follow the same charger-alert switch as the border
                    // colour.
                    Icon(
                        if (snapshot.lowArrivalAlertCharger != null) Icons.Rounded.EvStation else Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (snapshot.lowArrivalAlertCharger != null) ClusterColors.amber else ClusterColors.teslaBlueSoft,
                    )
                    // In charger alert mode the title shows the estimated arrival battery percent,
                    // falling back to 0% when lowArrivalEstPct is null. Otherwise it shows the
                    // persona label derived from settings.
                    Text(
                        if (snapshot.lowArrivalAlertCharger != null) {
                            "추천 충전소 · 도착 예상 ${snapshot.lowArrivalEstPct ?: 0}%"
                        } else {
                            "내편 AI · ${settings.effectivePersonaLabel()}"
                        },
                        color = ClusterColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The badge shows cardAutoCloseSec and appears under exactly the condition
                    // that starts the countdown.
                    if (shouldRunCardAutoClose) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFF1E293B))
                                .border(1.dp, Color(0xFF334155), RoundedCornerShape(999.dp))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text(
                                "${cardAutoCloseSec}초",
                                color = Color(0xFFCBD5E1),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggles the inline text question row. The draft text survives toggling
                    // because textQuestion is kept in its own state.
                    IconButton(
                        onClick = { showTextInput = !showTextInput },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Rounded.Edit,
                            contentDescription = "텍스트 입력",
                            modifier = Modifier.size(18.dp),
                            tint = ClusterColors.textSecondary,
                        )
                    }
                    // Closes the text input and asks the view model to dismiss. Unlike the
                    // auto-close path, this button does not call onDismiss.
                    IconButton(
                        onClick = {
                            showTextInput = false
                            container.aiCopilot.dismiss()
                        },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "닫기",
                            modifier = Modifier.size(18.dp),
                            tint = ClusterColors.textSecondary,
                        )
                    }
                }
            }

            // Progress row shown while an answer is being computed. In this state the charger
            // card, the engine label and the navigation actions are hidden.
            if (snapshot.isThinking) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = ClusterColors.teslaBlueSoft,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "경로 · 충전소 · 차량 데이터를 분석 중입니다...",
                        color = ClusterColors.textSecondary,
                        fontSize = 12.5.sp,
                    )
                }
            }

            // 도착 배터리 부족 시 추천 충전소 카드
            val charger = snapshot.lowArrivalAlertCharger
            // The charger card replaces the question/answer block only when the copilot is idle.
            // While listening or thinking, the else branch below runs even if a charger alert
            // exists.
            if (charger != null && !snapshot.isListening && !snapshot.isThinking) {
                // Static superchargers and a negative availableCount (no live count) both show
                // only the totals. For example, availableCount 2, totalCount 6 and maxOutputKw 100
                // give the green text "가능 2/6 · 100kW", while a count of 0 gives the red full
                // text.
                val availText = when {
                    charger.isStaticSupercharger -> "⚡ 총 ${charger.totalCount}기 · ${charger.maxOutputKw}kW"
                    charger.availableCount < 0 -> "⚡ 총 ${charger.totalCount}기 · ${charger.maxOutputKw}kW"
                    charger.availableCount == 0 -> "🔴 만차 0/${charger.totalCount} · ${charger.maxOutputKw}kW"
                    else -> "🟢 가능 ${charger.availableCount}/${charger.totalCount} · ${charger.maxOutputKw}kW"
                }
                // isFull is true only for a live count of exactly 0, and it switches the
                // availability badge to red tones.
                val showAvailBadge = !charger.isStaticSupercharger && charger.availableCount >= 0
                val isFull = showAvailBadge && charger.availableCount == 0
                // The first match wins: free parking outranks a grace period, and a grace period
                // outranks the free-form summary. An empty result hides the parking badge.
                val parkingLabel = when {
                    charger.isFreeParking -> "🅿️ 무료주차"
                    charger.graceMinutes > 0 -> "🅿️ 무료회차 ${charger.graceMinutes}분"
                    charger.parkingSummary.isNotBlank() -> "🅿️ ${charger.parkingSummary}"
                    else -> ""
                }
                // Charger card body: a title row with the distance, then the availability, parking
                // and floor badges.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(ClusterColors.background)
                        .border(1.dp, ClusterColors.border, RoundedCornerShape(12.dp))
                        .padding(11.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The name takes the remaining width and is cut with an ellipsis, so the
                        // distance text on the right always keeps its space.
                        Text(
                            charger.name,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // For example, distanceFromStartKm 12.3 and detourKm 1.5 give "12.3km · 우회
                        // +1.5km". A detour of 0 or less shows only the distance ahead.
                        val distText = if (charger.detourKm > 0.0) {
                            "${charger.distanceFromStartKm}km · 우회 +${charger.detourKm}km"
                        } else {
                            "${charger.distanceFromStartKm}km 앞"
                        }
                        Text(distText, color = ClusterColors.teslaBlueSoft, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge background and text turn red when isFull; otherwise the
                        // background is emerald.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (isFull) Color(0xFFEF4444).copy(alpha = 0.22f)
                                    else ClusterColors.emerald.copy(alpha = 0.18f),
                                )
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text(
                                availText,
                                color = if (isFull) Color(0xFFFCA5A5) else ClusterColors.textPrimary,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Hidden when parkingLabel is empty. Free parking uses blue tones and
                        // every other label uses grey.
                        if (parkingLabel.isNotBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (charger.isFreeParking) Color(0xFF2563EB).copy(alpha = 0.24f)
                                        else Color(0xFF334155).copy(alpha = 0.7f),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                Text(
                                    parkingLabel,
                                    color = if (charger.isFreeParking) Color(0xFF93C5FD) else Color(0xFFE2E8F0),
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // Optional floor or location text, shown only when it is non-blank.
                        if (charger.floorLocation.isNotBlank()) {
                            Text(
                                charger.floorLocation,
                                color = ClusterColors.textSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            } else {
                // This is the normal question/answer view. The engine label hides while listening
                // or thinking.
                if (snapshot.activeEngineLabel.isNotBlank() && !snapshot.isListening && !snapshot.isThinking) {
                    Text(
                        snapshot.activeEngineLabel,
                        color = ClusterColors.teslaBlueSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // The last question stays visible while thinking, so the user can see which
                // question is being answered.
                if (snapshot.lastQuestion.isNotBlank() && !snapshot.isListening) {
                    Text("Q. ${snapshot.lastQuestion}", color = ClusterColors.textSecondary, fontSize = 11.5.sp)
                }

                // Applied changes are listed as bullet lines whether or not the copilot is
                // listening or thinking.
                if (snapshot.appliedChanges.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        snapshot.appliedChanges.forEach { change ->
                            Text("• $change", color = ClusterColors.emerald, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // The reply block, including its report row, hides while listening.
                if (snapshot.lastReply.isNotBlank() && !snapshot.isListening) {
                    // 답변이 바뀌면 '부적절한 답변 신고' 상태를 리셋
                    val replyKey = snapshot.lastReply
                    // The flag is remembered per reply text, so a new reply starts unreported,
                    // while an identical reply keeps its reported flag.
                    var reported by remember(replyKey) { mutableStateOf(false) }
                    Text(
                        snapshot.lastReply,
                        color = ClusterColors.textPrimary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // 부적절한 답변 신고
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Once reported is set, the click disables itself, so a reply can be
                        // reported from this card only once.
                        Text(
                            if (reported) "✓ 부적절한 답변 신고 접수됨" else "⚑ 부적절한 답변 신고",
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(enabled = !reported) {
                                    // The flag is set before the launch so the label changes at
                                    // once, whether or not the report call finishes.
                                    reported = true
                                    scope.launch {
                                        // The question and reply are read from snapshot when the
                                        // coroutine runs, so they are the values current at that
                                        // moment.
                                        container.aiCopilot.reportInappropriateReply(
                                            snapshot.lastQuestion,
                                            snapshot.lastReply,
                                        )
                                    }
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = if (reported) ClusterColors.emerald else ClusterColors.textMuted,
                            fontSize = 10.5.sp,
                        )
                    }
                }
            }

            // The route comparison block is shown whenever candidates exist, even in charger alert
            // mode.
            if (snapshot.routeCandidates.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(ClusterColors.background)
                        .border(1.dp, ClusterColors.border, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The heading text depends on selectedRouteByLlm, which also chooses which
                    // recommendation mark is used below.
                    Text(
                        if (snapshot.selectedRouteByLlm) "AI 조건별 후보 경로 판단" else "NAS 멀티팩터 후보 경로 비교",
                        color = ClusterColors.teslaBlueSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Without an explicit selectedRouteIndex, the first candidate's index counts
                    // as selected. With an empty list this is null and no route is marked.
                    val selected = snapshot.selectedRouteIndex ?: snapshot.routeCandidates.firstOrNull()?.index
                    // Only the first three candidates are listed. For example, a null
                    // selectedRouteIndex with candidates indexed 1, 2 and 3 marks route 1 with
                    // "★추천 ". A selectedRouteIndex of 5 falls outside the first three and marks
                    // none.
                    snapshot.routeCandidates.take(3).forEach { route ->
                        val isSelected = selected != null && route.index == selected
                        val mark = when {
                            isSelected && snapshot.selectedRouteByLlm -> "★AI추천 "
                            isSelected -> "★추천 "
                            else -> ""
                        }
                        // Each line gives label, distance, minutes, incident and camera counts,
                        // and estimated arrival battery. The selected line is bold and emerald.
                        Text(
                            "$mark${route.index}. ${route.label} · ${route.distanceKm}km · ${route.durationMin}분 · 돌발${route.incidentCount} · 카메라${route.cameraCount} · 도착${route.estArrivalBatteryPct}%",
                            color = if (isSelected) ClusterColors.emerald else ClusterColors.textSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                    // When a selection reason is present, it follows the list in amber.
                    if (snapshot.selectedRouteReason.isNotBlank()) {
                        Text(
                            "선택 이유: ${snapshot.selectedRouteReason}",
                            color = ClusterColors.amber,
                            fontSize = 10.5.sp,
                        )
                    }
                }
            }

            // 경로안내 버튼
            val navTarget = snapshot.suggestedNavTarget
            // Navigation actions appear only when a target is suggested and the copilot is idle.
            if (navTarget != null && !snapshot.isListening && !snapshot.isThinking) {
                // Each tap launches a separate coroutine in the composition scope; nothing here
                // stops repeated taps.
                Button(
                    onClick = {
                        scope.launch { container.aiCopilot.startNavigation(navTarget) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ClusterColors.teslaBlue,
                        contentColor = Color.White,
                    ),
                ) {
                    // Shows the EvStation icon when a charger alert is present, otherwise the
                    // navigation arrow.
                    Icon(
                        if (snapshot.lowArrivalAlertCharger != null) Icons.Rounded.EvStation else Icons.Rounded.Navigation,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        navTarget.name,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The subtitle is hidden in charger alert mode, where the charger card above
                // already shows the details.
                if (navTarget.subtitle.isNotBlank() &&
                    snapshot.lowArrivalAlertCharger == null
                ) {
                    Text(
                        text = navTarget.subtitle,
                        color = ClusterColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }

                // The links row appears when at least one of the two URLs is non-blank, and each
                // button appears only when its own URL is non-blank.
                if (navTarget.naverPlaceUrl.isNotBlank() || navTarget.kakaoPlaceUrl.isNotBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (navTarget.naverPlaceUrl.isNotBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF03C75A).copy(alpha = 0.16f))
                                    .border(1.dp, Color(0xFF03C75A).copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                                    .clickable {
                                        // runCatching swallows any launch failure, such as no
                                        // installed app able to handle the URI, so a bad link does
                                        // not crash the overlay. NEW_TASK is required because the
                                        // context is not an activity.
                                        runCatching {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.naverPlaceUrl))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            )
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                            ) {
                                Text(
                                    "네이버지도 상세",
                                    color = Color(0xFF2CE07A),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        if (navTarget.kakaoPlaceUrl.isNotBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFFFEE500).copy(alpha = 0.15f))
                                    .border(1.dp, Color(0xFFFEE500).copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The same guarded launch as the Naver link, using the
                                        // Kakao URL.
                                        runCatching {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.kakaoPlaceUrl))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            )
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                            ) {
                                Text(
                                    "카카오맵 상세",
                                    color = Color(0xFFFFE54C),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }

            // This is the same non-blank test that gates the countdown, so this text is what the
            // auto-close timer waits on.
            if (
                snapshot.statusNotice.isNullOrBlank().not()
            ) {
                // The null-or-blank check above covers the !! here. Notices that start with the
                // escaped prefix are tinted amber, and all others emerald.
                Text(
                    snapshot.statusNotice!!,
                    color = if (snapshot.statusNotice!!.startsWith("\u26a0\ufe0f")) ClusterColors.amber else ClusterColors.emerald,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Inline text question row, opened by the edit button in the header.
            if (showTextInput) {
                // The draft is trimmed first. A blank or whitespace-only draft does nothing and the
                // row stays open; a sent question clears the draft and closes the row. The keyboard's
                // send key and the send button both take this path.
                val sendTextQuestion = {
                    val question = textQuestion.trim()
                    if (question.isNotEmpty()) {
                        // askByText is called directly, not inside a launched coroutine, unlike the
                        // report and navigation calls.
                        container.aiCopilot.askByText(question)
                        textQuestion = ""
                        showTextInput = false
                    }
                }
                val focusRequester = remember { FocusRequester() }
                // Runs once, when the input row enters composition, so focus goes straight to the
                // field.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = textQuestion,
                        onValueChange = { textQuestion = it },
                        modifier = Modifier.weight(1f).focusRequester(focusRequester),
                        placeholder = { Text("질문 입력", fontSize = 12.sp) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send, autoCorrect = true),
                        keyboardActions = KeyboardActions(onSend = { sendTextQuestion() }),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = ClusterColors.textPrimary,
                            unfocusedTextColor = ClusterColors.textPrimary,
                            focusedContainerColor = ClusterColors.background,
                            unfocusedContainerColor = ClusterColors.background,
                            focusedBorderColor = ClusterColors.teslaBlue,
                            unfocusedBorderColor = ClusterColors.border,
                        ),
                    )
                    IconButton(onClick = sendTextQuestion) {
                        Icon(
                            Icons.AutoMirrored.Rounded.Send,
                            contentDescription = "질문 보내기",
                            tint = ClusterColors.emerald,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }

    // HUD 거울 모드가 꺼져 있고 충전소 FAB 설정이 켜져 있을 때만 충전소 FAB 를 표시.
    if (!settings.hudMirrorModeEnabled && settings.showChargerFab) {
        // The button counts as open while the card shows, so one tap closes it.
        val fabOpen = snapshot.isCardVisible
        val fabBg = if (fabOpen) ClusterColors.emerald else Color(0xEB1B1D24)
        val fabBorder = if (fabOpen) Color.White.copy(alpha = 0.8f) else ClusterColors.emerald.copy(alpha = 0.55f)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 16.dp, bottom = 52.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(fabBg)
                .border(1.4.dp, fabBorder, CircleShape)
                .clickable {
                    // The copilot's charger question opens the card: chargers along the way when a
                    // destination is set, around the car otherwise.
                    if (fabOpen) {
                        showTextInput = false
                        container.aiCopilot.dismiss()
                    } else {
                        container.aiCopilot.recommendChargersOnRoute()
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
