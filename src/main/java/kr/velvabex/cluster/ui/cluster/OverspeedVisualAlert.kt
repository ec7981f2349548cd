/*
 * Turns an instrument snapshot into an overspeed flash level and draws a pulsing red screen
 * overlay for that level. computeOverspeedFlashLevel first checks the flash mode and the silent
 * state. It then sorts section, school-zone and camera overspeed into 0, 1 or 2, and raises 1 to 2
 * when silent or muted. The result is meant to be passed as level to OverspeedRedPulseOverlay,
 * which picks the pulse speed and alpha caps from level, theme and isSilentBoost.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.OverspeedFlashMode

/**
 * 과속 경고 화면 플래시 단계를 계산한다.
 * 반환: 0=끄기, 1=주의(구간 평균 초과, 카메라 과속 등), 2=위험(어린이 보호구역 과속, 구간 종점 500m 이내 초과, 카메라 300m 이내 과속).
 * 음소거·무음 모드면 소리 대신 화면으로 알려야 하므로 주의 단계를 위험 단계로 올린다.
 */
fun computeOverspeedFlashLevel(
    snapshot: InstrumentSnapshot,
    mode: OverspeedFlashMode,
    isSilentOrMuted: Boolean,
): Int {
    if (mode == OverspeedFlashMode.OFF) return 0
    if (mode == OverspeedFlashMode.SILENT_ONLY && !isSilentOrMuted) return 0
    val sectionActive = snapshot.sectionSpeedActive
    // The section limit falls back to the general speed limit and then to 0, and a limit of 0
    // turns off both section checks through sectionLimit > 0.
    val sectionLimit = (snapshot.sectionLimitKmh ?: snapshot.speedLimitKmh) ?: 0
    val sectionAvg = snapshot.sectionAvgSpeedKmh ?: snapshot.speedKmh
    // A missing remaining distance becomes -1, which lies outside 1..500, so the end-of-section
    // check fails; a distance of exactly 0 fails too.
    val sectionRemain = snapshot.sectionRemainM ?: -1
    // This compares the current speed, not the average: with limit 80, 400 m left and 85 km/h, it
    // is true even if the average is 78.
    val isSectionEndOverSpeed = sectionActive &&
        sectionLimit > 0 &&
        sectionRemain in 1..500 &&
        snapshot.speedKmh > sectionLimit
    val isSectionAvgOverSpeed = sectionActive && sectionLimit > 0 && sectionAvg > sectionLimit
    val isSchoolZoneOverSpeed = snapshot.alertState == AlertState.SCHOOL_ZONE_NEAR && snapshot.isOverSpeed
    val cameraDistanceM = snapshot.remainingDistanceM ?: -1
    // SPEED_OVER counts at any distance, while CAMERA_NEAR counts only when over speed and 1..300
    // m from the camera.
    val isCameraOverSpeed = snapshot.alertState == AlertState.SPEED_OVER ||
        (
            snapshot.alertState == AlertState.CAMERA_NEAR &&
                snapshot.isOverSpeed &&
                cameraDistanceM in 1..300
            )
    // The CAMERA_NEAR branch already needs 1..300 m, so urgency only splits SPEED_OVER by
    // distance: at 500 m it gives level 1, at 200 m level 2.
    val isCameraUrgent = isCameraOverSpeed &&
        cameraDistanceM in 1..300
    // The first true branch wins, so the level-2 cases must stay above the level-1 ones.
    val severityRaw = when {
        isSchoolZoneOverSpeed -> 2
        isSectionEndOverSpeed -> 2
        isCameraUrgent -> 2
        isSectionAvgOverSpeed -> 1
        isCameraOverSpeed -> 1
        else -> 0
    }
    if (severityRaw <= 0) return 0
    // For example, an average-speed overrun while muted returns 2 instead of 1.
    if (severityRaw == 1 && isSilentOrMuted) return 2
    return severityRaw
}

/**
 * level 이 0 이하면 아무것도 그리지 않는다. 그 외에는 0.12~1 사이를 왕복하는 붉은 펄스로 화면 전체와 네 가장자리를 물들인다.
 */
@Composable
fun OverspeedRedPulseOverlay(
    level: Int,
    isDarkTheme: Boolean,
    isSilentBoost: Boolean,
    modifier: Modifier = Modifier,
) {
    if (level <= 0) return
    // With Reverse repeat, each value is one direction, so a full bright-dim cycle takes 1120 ms
    // at level 2 and 2200 ms otherwise.
    val halfCycleMs = when {
        level >= 2 -> 560
        else -> 1100
    }
    val infinite = rememberInfiniteTransition(label = "overspeedRedPulse")
    val pulse by infinite.animateFloat(
        initialValue = 0.12f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = halfCycleMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "overspeedRedPulseAlpha",
    )
    val criticalRed = Color(0xFFE0201A)
    // Dark theme always gets lower caps, and isSilentBoost only raises the caps when level is 2 or
    // more.
    val fillCap = when {
        isDarkTheme && level >= 2 && isSilentBoost -> 0.075f
        isDarkTheme && level >= 2 -> 0.05f
        isDarkTheme -> 0.035f
        level >= 2 && isSilentBoost -> 0.14f
        level >= 2 -> 0.1f
        else -> 0.065f
    }
    val edgeCap = when {
        isDarkTheme && level >= 2 && isSilentBoost -> 0.52f
        isDarkTheme && level >= 2 -> 0.4f
        isDarkTheme -> 0.28f
        level >= 2 && isSilentBoost -> 0.76f
        level >= 2 -> 0.62f
        else -> 0.44f
    }
    // Example: light theme, level 2, boost gives a fill alpha that swings between 0.12 × 0.14 =
    // 0.0168 and 0.14.
    val fillAlpha = pulse * fillCap
    val edgeAlpha = pulse * edgeCap
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // The edge band is 12% of the shorter side, but never under 18 px; a 1920×720 canvas gives
        // 86.4 px.
        val edge = (minOf(w, h) * 0.12f).coerceAtLeast(18f)
        drawRect(color = criticalRed.copy(alpha = fillAlpha))
        // The top band is strongest at the screen edge and fades to transparent at depth edge; the
        // bottom band mirrors it.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to criticalRed.copy(alpha = edgeAlpha),
                    0.45f to criticalRed.copy(alpha = edgeAlpha * 0.32f),
                    1f to Color.Transparent,
                ),
                startY = 0f,
                endY = edge,
            ),
            topLeft = Offset.Zero,
            size = Size(w, edge),
        )
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.55f to criticalRed.copy(alpha = edgeAlpha * 0.32f),
                    1f to criticalRed.copy(alpha = edgeAlpha),
                ),
                startY = h - edge,
                endY = h,
            ),
            topLeft = Offset(0f, h - edge),
            size = Size(w, edge),
        )
        // The side bands peak at 0.9 × edgeAlpha and span the full height, so they overlap the top
        // and bottom bands and the alpha builds up in the corners.
        drawRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to criticalRed.copy(alpha = edgeAlpha * 0.9f),
                    0.45f to criticalRed.copy(alpha = edgeAlpha * 0.28f),
                    1f to Color.Transparent,
                ),
                startX = 0f,
                endX = edge,
            ),
            topLeft = Offset.Zero,
            size = Size(edge, h),
        )
        drawRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.55f to criticalRed.copy(alpha = edgeAlpha * 0.28f),
                    1f to criticalRed.copy(alpha = edgeAlpha * 0.9f),
                ),
                startX = w - edge,
                endX = w,
            ),
            topLeft = Offset(w - edge, 0f),
            size = Size(edge, h),
        )
    }
}
