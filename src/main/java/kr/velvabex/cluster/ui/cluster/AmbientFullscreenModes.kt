/*
 * Draws two full-screen overlays: one shows an animated dog with the cabin temperature, the other
 * shows battery charging progress, with a small card composable used by the charging one. Each
 * overlay has a top bar holding a status badge and a close button that calls the caller's
 * onDismiss, plus a centered content area. The dog overlay passes three looping animation values
 * into a Canvas routine that builds the dog from shapes sized in proportion to the canvas. The
 * charging overlay fills missing inputs with defaults. When the phone link is lost, it
 * extrapolates percent, energy and remaining time from the last received packet, using a clock
 * that ticks every five seconds.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

import kr.velvabex.cluster.core.model.formatEtaMinutesKo
import kr.velvabex.cluster.ui.theme.ClusterColors

/**
 * Keeps no state of its own apart from its animations. The caller supplies the temperature and
 * link flags, and tapping the close button only invokes onDismiss.
 */
@Composable
fun DogModeFullscreenOverlay(
    insideTempC: Double?,
    isPeerConnected: Boolean,
    isPreview: Boolean = false,
    onDismiss: () -> Unit,
) {
    // One infinite transition drives all three dog animations, so they start together and restart
    // together if the overlay leaves and re-enters composition.
    val tr = rememberInfiniteTransition(label = "dog_mode_anim")
    
    // Swings from 0 to 1 and back at 2200 ms each way, so one full breath lasts 4400 ms.
    // drawDogBody turns it into a vertical bob and a slight swelling of the head.
    val breath by tr.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )

    // Tail rotation angle in degrees, swinging between -16 and +16 every 480 ms for a quick wag.
    val tailWag by tr.animateFloat(
        initialValue = -16f,
        targetValue = 16f,
        animationSpec = infiniteRepeatable(
            animation = tween(480, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "tail",
    )

    // Linear ramp from 0 to 1 that restarts every 4200 ms. drawDogBody closes the eyes while it is
    // between 0.92 and 0.97, which is 5% of the cycle, about 210 ms per blink.
    val blinkPhase by tr.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "blink",
    )

    // Rounds to the nearest whole degree, so 22.6 becomes "23°C". When the temperature is null, a
    // fixed "21°C" is shown.
    val tempText = insideTempC?.let { "${it.roundToInt()}°C" } ?: "21°C"
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF1A2233), Color(0xFF0A0D14)),
                    radius = 1200f
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 18.dp)
    ) {
        // Top bar: the status badge sits at the left edge and the close button at the right,
        // pushed apart by SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 999.dp corner radius is larger than any badge height, so the clip and border
            // render as a pill.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF1E293B).copy(alpha = 0.85f))
                    .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.45f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Pets,
                    null,
                    Modifier.size(16.dp),
                    tint = Color(0xFF38BDF8),
                )
                // Preview is checked first, so a preview always shows the preview label even when
                // the peer is connected. Otherwise the label reflects whether the live link is up.
                Text(
                    text = when {
                        isPreview -> "애견 모드 미리보기"
                        isPeerConnected -> "애견 모드 · 실시간 연동"
                        else -> "애견 모드 · 하차 유지 중"
                    },
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // clickable comes after clip and background but before padding, so the whole circle,
            // including its 8.dp padding, is the touch target.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
                    .clickable(onClick = onDismiss)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    Icons.Rounded.Close,
                    "닫기",
                    Modifier.size(18.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 210.dp square. drawDogBody scales its shapes to this size, but eye radii and
            // stroke widths are in raw pixels and do not scale.
            Canvas(modifier = Modifier.size(210.dp)) {
                drawDogBody(breath, tailWag, blinkPhase)
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "주인이 곧 돌아올 거예요.",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    "실내 온도가 안전하게 유지되고 있습니다",
                    color = Color(0xFF94A3B8),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                
                Spacer(Modifier.height(6.dp))
                
                Text(
                    tempText,
                    color = Color(0xFF38BDF8),
                    fontSize = 68.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-2).sp
                )
                Text(
                    "현재 실내 온도",
                    color = Color(0xFF64748B),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Builds the dog from shapes scaled to the canvas and paints back to front: shadow, tail, legs,
 * torso, ears, head, face highlight, eyes, nose and mouth. Later shapes hide the joins of earlier
 * ones, so reordering the calls changes which parts overlap.
 */
private fun DrawScope.drawDogBody(breath: Float, tailWag: Float, blinkPhase: Float) {
    val w = size.width
    val h = size.height
    // Maps breath 0..1 to an offset of -4..+4 px. For example, breath 0.25 gives -2 px, which
    // raises the dog slightly.
    val bobY = (breath - 0.5f) * 8f
    
    val cx = w * 0.5f
    // The body center sits just below the canvas middle and carries the bob, so every shape
    // positioned from cy moves together.
    val cy = h * 0.56f + bobY
    
    // The shadow is placed from w and h only, not from cy, so it stays still while the body bobs
    // above it.
    drawOval(
        color = Color.Black.copy(alpha = 0.45f),
        topLeft = Offset(w * 0.22f, h * 0.82f),
        size = Size(w * 0.56f, h * 0.10f),
    )
    
    // One fur brush is shared by the tail, legs, torso, ears and head. Its center follows cy, so
    // the highlight moves with the bob and the parts read as one coat.
    val bodyFur = Brush.radialGradient(
        colors = listOf(Color(0xFFFDE68A), Color(0xFFF59E0B), Color(0xFFB45309)),
        center = Offset(cx - w * 0.08f, cy - h * 0.10f),
        radius = w * 0.48f
    )
    
    // Soft white fading to transparent, used below as a highlight on the face.
    val bellyPatch = Brush.radialGradient(
        colors = listOf(Color.White.copy(alpha = 0.65f), Color.Transparent),
        center = Offset(cx - w * 0.12f, cy - h * 0.18f),
        radius = w * 0.22f
    )
    
    // The rotation pivots at the tail's base, so only the tip swings. The tail is drawn before the
    // torso, which hides its root.
    withTransform({
        rotate(tailWag, pivot = Offset(cx + w * 0.20f, cy + h * 0.04f))
    }) {
        drawRoundRect(
            brush = bodyFur,
            topLeft = Offset(cx + w * 0.19f, cy - h * 0.08f),
            size = Size(w * 0.10f, h * 0.16f),
            cornerRadius = CornerRadius(24f, 24f),
        )
    }
    
    // The two legs are equal-size rounded rects on either side of cx. They start at cy + 0.10h,
    // inside the torso oval drawn afterwards (cy - 0.06h to cy + 0.18h), so their tops are hidden.
    drawRoundRect(
        brush = bodyFur,
        topLeft = Offset(cx + w * 0.06f, cy + h * 0.10f),
        size = Size(w * 0.13f, h * 0.18f),
        cornerRadius = CornerRadius(28f, 28f),
    )
    
    drawRoundRect(
        brush = bodyFur,
        topLeft = Offset(cx - w * 0.20f, cy + h * 0.10f),
        size = Size(w * 0.13f, h * 0.18f),
        cornerRadius = CornerRadius(28f, 28f),
    )
    
    // Torso oval of 0.46w by 0.24h. It is drawn after the legs and tail so it covers where they
    // attach.
    drawOval(
        brush = bodyFur,
        topLeft = Offset(cx - w * 0.23f, cy - h * 0.06f),
        size = Size(w * 0.46f, h * 0.24f),
    )
    
    // Head
    val headPulse = 1f + (breath * 0.03f)
    // These are used as the head oval's width and height, and they grow by up to 3% with breath.
    // On a 300 px canvas the width is 102 px at breath 0 and about 105 px at breath 1. The
    // top-left corner does not scale, so the head swells toward the right and down.
    val headRadiusW = w * 0.34f * headPulse
    val headRadiusH = h * 0.28f * headPulse
    val headTlx = cx - w * 0.28f
    val headTly = cy - h * 0.30f
    
    // The ears sit at negative y offsets from the head's top-left, so they stick out above it.
    // They are drawn before the head oval, which covers their lower parts.
    drawOval(
        brush = bodyFur,
        topLeft = Offset(headTlx + headRadiusW * 0.1f, headTly - headRadiusH * 0.30f),
        size = Size(headRadiusW * 0.32f, headRadiusH * 0.56f)
    )
    drawOval(
        brush = bodyFur,
        topLeft = Offset(headTlx + headRadiusW * 0.56f, headTly - headRadiusH * 0.26f),
        size = Size(headRadiusW * 0.30f, headRadiusH * 0.52f)
    )
    
    // Main head oval. Every facial feature below is placed as a fraction of its width and height
    // from headTlx and headTly, so the features follow the head's pulse.
    drawOval(
        brush = bodyFur,
        topLeft = Offset(headTlx, headTly),
        size = Size(headRadiusW, headRadiusH),
    )
    
    // Reuses bellyPatch as a highlight on the upper left of the face.
    drawOval(
        brush = bellyPatch,
        topLeft = Offset(headTlx + headRadiusW * 0.12f, headTly + headRadiusH * 0.08f),
        size = Size(headRadiusW * 0.45f, headRadiusH * 0.35f),
    )

    // Eyes
    val isBlinking = blinkPhase in 0.92f..0.97f
    // The eye row sits at 44% of the head height; both the blink strokes and the open eyes use it.
    val eyeY = headTly + headRadiusH * 0.44f
    
    // While blinking, short horizontal strokes replace the eye circles, covering roughly the same
    // x range as the open eyes.
    if (isBlinking) {
        drawLine(
            color = Color(0xFF1F2937),
            start = Offset(headTlx + headRadiusW * 0.25f, eyeY),
            end = Offset(headTlx + headRadiusW * 0.37f, eyeY),
            strokeWidth = 5f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color(0xFF1F2937),
            start = Offset(headTlx + headRadiusW * 0.58f, eyeY),
            end = Offset(headTlx + headRadiusW * 0.70f, eyeY),
            strokeWidth = 5f,
            cap = StrokeCap.Round
        )
    } else {
        // Left Eye
        drawCircle(
            color = Color(0xFF111827),
            radius = 7.5f,
            center = Offset(headTlx + headRadiusW * 0.31f, eyeY)
        )
        // Right Eye
        drawCircle(
            color = Color(0xFF111827),
            radius = 7.5f,
            center = Offset(headTlx + headRadiusW * 0.64f, eyeY)
        )
        // Left Eye Shine
        drawCircle(
            color = Color.White,
            radius = 2.6f,
            center = Offset(headTlx + headRadiusW * 0.29f, eyeY - 2f)
        )
        // Right Eye Shine
        drawCircle(
            color = Color.White,
            radius = 2.6f,
            center = Offset(headTlx + headRadiusW * 0.62f, eyeY - 2f)
        )
    }

    // Nose
    drawOval(
        color = Color(0xFF1F2937),
        topLeft = Offset(headTlx + headRadiusW * 0.42f, headTly + headRadiusH * 0.56f),
        size = Size(headRadiusW * 0.16f, headRadiusH * 0.12f)
    )

    // Mouth
    val mouth = Path().apply {
        // The mouth starts and ends at 72% of head height and bends through a control point at
        // 85%. Because y grows downward on screen, the curve sags in the middle.
        moveTo(headTlx + headRadiusW * 0.37f, headTly + headRadiusH * 0.72f)
        quadraticTo(
            headTlx + headRadiusW * 0.50f, headTly + headRadiusH * 0.85f,
            headTlx + headRadiusW * 0.63f, headTly + headRadiusH * 0.72f
        )
    }
    // Drawn as a 4 px round-capped stroke rather than a fill, so only the curve shows.
    drawPath(
        path = mouth,
        color = Color(0xFF1F2937),
        style = Stroke(width = 4f, cap = StrokeCap.Round)
    )
}

/**
 * Shows live or extrapolated charging state. Every nullable input has a default, so the screen
 * renders even with no data, and preview mode substitutes sample values for power, energy and
 * remaining time.
 */
@Composable
fun ChargingFullscreenOverlay(
    batteryPercent: Int?,
    estimatedRangeKm: Int?,
    chargerPowerKw: Int?,
    chargeEnergyAddedKwh: Double?,
    chargeMinutesRemaining: Int?,
    chargeLimitPct: Int?,
    isPeerConnected: Boolean,
    lastChargingRxMs: Long,
    isPreview: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Holds the current time used for the estimate. It is remembered, so the value survives
    // recomposition.
    val nowTickMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the link flag and the last packet time, so a new packet or a reconnect cancels the
    // loop and restarts it, which refreshes the clock at once. The loop runs whenever the overlay
    // is shown, whether or not an estimate is needed, and is cancelled when the overlay leaves
    // composition.
    LaunchedEffect(isPeerConnected, lastChargingRxMs) {
        while (true) {
            nowTickMs.longValue = System.currentTimeMillis()
            // Because of this delay, the estimate advances in 5-second steps rather than
            // continuously.
            delay(5000)
        }
    }

    // A missing battery level shows as 64%, and out-of-range values are clamped to 0..100.
    val basePct = (batteryPercent ?: 64).coerceIn(0, 100)
    // The charge limit defaults to 80% and is clamped to 50..100, matching the 0.5..1 clamp on the
    // limit marker below.
    val limitPct = (chargeLimitPct ?: 80).coerceIn(50, 100)
    // With no data, power is the sample 142 kW in preview and 0 otherwise. A value of 0 disables
    // every extrapolation below, and negative values become 0.
    val baseKw = (chargerPowerKw ?: if (isPreview) 142 else 0).coerceAtLeast(0)
    val baseAdded = chargeEnergyAddedKwh ?: if (isPreview) 21.4 else 0.0
    // Outside preview, a missing remaining time stays null, and the time card then shows its
    // calculating label.
    val baseRemainMin = chargeMinutesRemaining ?: if (isPreview) 18 else null

    // 휴대폰 이탈 중이면 마지막 패킷 이후 경과 시간으로 충전 진행률을 예상 합성.
    val isEstimated = !isPreview && !isPeerConnected && lastChargingRxMs > 0L
    // Minutes since the last packet, floored at 0 if the clock reads earlier than the packet time.
    // For example, 540 000 ms gives 9.0.
    val estElapsedMin = if (isEstimated) {
        ((nowTickMs.longValue - lastChargingRxMs).coerceAtLeast(0L) / 60_000.0)
    } else {
        0.0
    }
    // 진행: 잔여 시간이 있으면 그 비례로 목표까지 채움, 없으면 kW로 kWh→% (75kWh 가정).
    val estPctDelta = if (isEstimated && baseKw > 0) {
        // A null remaining time counts as 0, so the kW branch is taken.
        val span = (baseRemainMin ?: 0)
        if (span > 0 && limitPct > basePct) {
            ((limitPct - basePct) * (estElapsedMin / span)).toInt()
        } else {
            (baseKw * (estElapsedMin / 60.0) / 75.0 * 100.0).toInt()
        }
    } else {
        0
    }
    // The result never drops below the last reported level and never passes the limit. If the car
    // already reports above the limit, for example 85% with an 80% limit, the range collapses to
    // 85..85 and the reported value stays.
    val pct = (basePct + estPctDelta).coerceIn(basePct, maxOf(basePct, limitPct))
    // Subtracts whole elapsed minutes and stops at 0, so 18 minutes remaining with 7.6 elapsed
    // shows 11.
    val remainMin = baseRemainMin?.let { (it - estElapsedMin.toInt()).coerceAtLeast(0) }
    // Adds baseKw times the elapsed hours, so 50 kW for 12 minutes adds 10.0 kWh. Unlike pct, this
    // value has no cap.
    val addedKwh = baseAdded + (if (isEstimated && baseKw > 0) (estElapsedMin / 60.0) * baseKw else 0.0)

    val tr = rememberInfiniteTransition(label = "charge_flow")
    // A 0..1 ramp that restarts every 1800 ms. It moves the shine from the left end of the fill to
    // its right end, then jumps back.
    val flowPhase by tr.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "flow",
    )

    // At least 3% of the bar is always filled, so 0% still shows a sliver.
    val fillFraction = (pct / 100f).coerceIn(0.03f, 1f)
    val limitFraction = (limitPct / 100f).coerceIn(0.5f, 1f)
    val gradientColors = listOf(Color(0xFF0A1118), Color(0xFF06080C))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradientColors))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 18.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(ClusterColors.Emerald.copy(alpha = 0.16f))
                    .border(1.dp, ClusterColors.Emerald.copy(alpha = 0.5f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Bolt,
                    null,
                    Modifier.size(16.dp),
                    tint = ClusterColors.Emerald,
                )
                Text(
                    if (isPreview) {
                        "충전 화면 미리보기"
                    } else if (isEstimated) {
                        "충전 중 · 메인폰 이탈 (예상 진행률)"
                    } else {
                        "충전 중 · 실시간 연동"
                    },
                    color = ClusterColors.TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
                    .clickable(onClick = onDismiss)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    Icons.Rounded.Close,
                    "닫기",
                    Modifier.size(18.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Bottom alignment, combined with 14.dp of bottom padding on the small texts, lines
            // them up near the baseline of the large percentage.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // A small marker appears before the percentage only when the value is
                // extrapolated.
                if (isEstimated) {
                    Text(
                        "예상",
                        modifier = Modifier.padding(bottom = 14.dp),
                        color = Color(0xFFFBBF24),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    "$pct%",
                    color = Color.White,
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-2).sp,
                )
                // The range text is left out entirely when estimatedRangeKm is null, and it is
                // never extrapolated.
                estimatedRangeKm?.let {
                    Text(
                        "$it km",
                        modifier = Modifier.padding(bottom = 14.dp),
                        color = Color(0xFF94A3B8),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF141B26))
                    .border(1.5.dp, Color(0xFF283548), RoundedCornerShape(12.dp))
                    .padding(4.dp),
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The fill width follows fillFraction. endX is kept at 1 px or more so the
                    // gradient always has a nonzero span.
                    val fillW = size.width * fillFraction
                    val batteryGradient = Brush.horizontalGradient(
                        colors = listOf(Color(0xFF059669), Color(0xFF10B981), Color(0xFF34D399)),
                        startX = 0f,
                        endX = fillW.coerceAtLeast(1f),
                    )
                    drawRoundRect(
                        brush = batteryGradient,
                        topLeft = Offset.Zero,
                        size = Size(fillW, size.height),
                        cornerRadius = CornerRadius(14f, 14f),
                    )

                    // The shine is a 140 px band centered at shinePos and clamped to the fill. It
                    // is painted with the same rect as the fill, so it never spills past the
                    // charged part.
                    val shinePos = fillW * flowPhase
                    val shineGradient = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.38f), Color.Transparent),
                        startX = (shinePos - 70f).coerceAtLeast(0f),
                        endX = (shinePos + 70f).coerceAtMost(fillW.coerceAtLeast(1f)),
                    )
                    drawRoundRect(
                        brush = shineGradient,
                        topLeft = Offset.Zero,
                        size = Size(fillW, size.height),
                        cornerRadius = CornerRadius(14f, 14f),
                    )

                    // White vertical marker at the charge limit, drawn last so it sits on top of
                    // both the fill and the shine.
                    val limitX = size.width * limitFraction
                    drawLine(
                        color = Color.White.copy(alpha = 0.75f),
                        start = Offset(limitX, 0f),
                        end = Offset(limitX, size.height),
                        strokeWidth = 3f,
                    )
                }
            }
            Text("충전 한도 $limitPct%", color = Color(0xFF64748B), fontSize = 12.sp, fontWeight = FontWeight.Medium)

            Row(
                modifier = Modifier.fillMaxWidth(0.88f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights give the three cards the same width. Zero power shows a waiting
                // label instead of "0 kW".
                ChargingMetricCard(
                    "충전 출력",
                    if (baseKw > 0) "$baseKw kW" else "대기 중",
                    ClusterColors.Emerald,
                    Modifier.weight(1f),
                )
                ChargingMetricCard(
                    "추가된 전력",
                    String.format(Locale.US, "+%.1f kWh", addedKwh),
                    Color(0xFF38BDF8),
                    Modifier.weight(1f),
                )
                ChargingMetricCard(
                    "완료까지 남은 시간",
                    when {
                        // A null remaining time shows the calculating label, zero or less shows a
                        // finishing-soon label, and positive values are formatted by
                        // formatEtaMinutesKo.
                        remainMin == null -> "계산 중"
                        remainMin <= 0 -> "곧 완료"
                        else -> formatEtaMinutesKo(remainMin)
                    },
                    Color.White,
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Shows a label above a bold value in the accent color. The caller's modifier comes first in the
 * chain, so a weight passed in applies before the card's clip, border and padding.
 */
@Composable
private fun ChargingMetricCard(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF111824))
            .border(1.dp, Color(0xFF1F2A3C), RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = Color(0xFF94A3B8), fontSize = 11.5.sp)
        Text(value, color = accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
