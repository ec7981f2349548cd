/*
 * Paints the road-and-lights layer of the cluster's car view into a DrawScope. The road is a
 * trapezoid whose corners are fractions of the canvas size, filled with the palette's lane
 * colours. Exactly one overlay follows, and the checks run in a fixed order: neutral first, then
 * reverse, then forward. Every animated element derives its position from roadPhase modulo 1, so a
 * steadily rising phase loops seamlessly.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette

// Draws the perspective road, then a gear-dependent overlay: pulsing rings in neutral,
// warm chevrons in reverse, and rails, zone lines and chevrons when driving forward.
private fun DrawScope.drawDriving3dRoadAndLights(
    palette: TeslaClusterPalette,
    roadPhase: Float,
    isReverse: Boolean,
    isNeutral: Boolean,
    isMoving: Boolean,
) {
    // On a 400x200 canvas, the horizon sits at y 44 and the bottom edge at y 190, with road
    // half-widths of 52 at the top and 176 at the bottom.
    val w = size.width
    val h = size.height
    val cx = w * 0.5f
    val horizonY = h * 0.22f
    val bottomY = h * 0.95f
    val topHalfW = w * 0.13f
    val botHalfW = w * 0.44f

    val roadPath = Path().apply {
        moveTo(cx - topHalfW, horizonY)
        lineTo(cx + topHalfW, horizonY)
        lineTo(cx + botHalfW, bottomY)
        lineTo(cx - botHalfW, bottomY)
        close()
    }

    val roadBrush = Brush.verticalGradient(
        listOf(palette.laneSurfaceTop, palette.laneSurfaceBottom),
        startY = horizonY,
        endY = bottomY,
    )
    drawPath(roadPath, roadBrush)

    if (isNeutral) {
        for (i in 0 until 3) {
            // Offsetting each ring by a third of a cycle keeps the three rings evenly staggered.
            // As pulse goes from 0 to 1, a ring widens from 0.16w to 0.40w and fades from alpha
            // 0.55 to 0.
            val pulse = (roadPhase + i / 3f) % 1f
            val rx = w * (0.16f + pulse * 0.24f)
            val ry = h * (0.07f + pulse * 0.11f)
            val alpha = (1f - pulse) * 0.55f
            drawOval(
                color = ClusterColors.amber.copy(alpha = alpha),
                topLeft = Offset(cx - rx, h * 0.56f - ry),
                size = Size(rx * 2f, ry * 2f),
                style = Stroke(width = 2.5f),
            )
        }
        // Returning here skips the haze and chevrons. Neutral therefore wins even when isReverse
        // is also true.
        return
    }

    if (isReverse) {
        val revHaze = Brush.verticalGradient(
            listOf(
                Color(0x00FF6B00),
                Color(0x38FF6B00),
                Color(0x66FF2A2A),
            ),
            startY = horizonY,
            endY = bottomY,
        )
        drawPath(roadPath, revHaze)

        val chevronCount = 5
        for (i in 0 until chevronCount) {
            // Dividing (i + phase) by five spaces the chevrons a fifth of a cycle apart. Squaring
            // raw bunches them near the horizon and speeds them up toward the bottom, imitating
            // perspective. For example, i=2 with phase 0.5 gives raw 0.5 and p 0.25, so y is 44 +
            // 146 × 0.25 = 80.5 on the 400x200 example.
            val raw = ((i + roadPhase) / chevronCount) % 1f
            val p = raw * raw
            val y = horizonY + (bottomY - horizonY) * p
            val halfW = (topHalfW + (botHalfW - topHalfW) * p) * 0.68f
            // The tip lies below the arm ends, so reverse chevrons point toward the viewer. The
            // tip is clamped so it never passes bottomY.
            val tipY = (y + (bottomY - horizonY) * (0.045f + p * 0.055f)).coerceAtMost(bottomY)
            // Alpha rises from 0.25 to 1 with depth. Beyond p 0.86, a second factor shrinks by six
            // times the excess, so p 0.95 gives about 0.96 × 0.46 ≈ 0.44.
            val alpha = (0.25f + p * 0.75f) * (1f - ((p - 0.86f).coerceAtLeast(0f) * 6f)).coerceIn(0f, 1f)
            val col = if (p > 0.65f) Color(0xFFFF3B30) else Color(0xFFFFB703)
            val stroke = 2.4f + p * 3.8f
            drawLine(col.copy(alpha = alpha), Offset(cx - halfW, y), Offset(cx, tipY), stroke, cap = StrokeCap.Round)
            drawLine(col.copy(alpha = alpha), Offset(cx + halfW, y), Offset(cx, tipY), stroke, cap = StrokeCap.Round)
        }
        return
    }

    val fwdGlowBrush = Brush.verticalGradient(
        listOf(
            Color(0x0000E5FF),
            Color(0x2E2563EB),
            Color(0x583B82F6),
        ),
        startY = horizonY,
        endY = bottomY,
    )
    drawPath(roadPath, fwdGlowBrush)

    val fwdRailBrush = Brush.verticalGradient(
        listOf(
            Color(0x3338BDF8),
            Color(0xEE00E5FF),
            Color(0xFF3B82F6),
        ),
        startY = horizonY,
        endY = bottomY,
    )
    // The rail width is 2% of the width, held between 3 and 6 px. A 400-wide canvas would give 8,
    // which is clamped to 6.
    val fwdRailW = (w * 0.020f).coerceIn(3f, 6f)
    drawLine(
        fwdRailBrush,
        Offset(cx - topHalfW, horizonY),
        Offset(cx - botHalfW, bottomY),
        fwdRailW,
        cap = StrokeCap.Round,
    )
    drawLine(
        fwdRailBrush,
        Offset(cx + topHalfW, horizonY),
        Offset(cx + botHalfW, bottomY),
        fwdRailW,
        cap = StrokeCap.Round,
    )

    val fwdZoneSteps = listOf(
        0.32f to Color(0x7738BDF8),
        0.55f to Color(0x9900E5FF),
        0.78f to Color(0xBB3B82F6),
    )
    // Each zone line sits at a fixed depth p. Its half-width is interpolated linearly, like the
    // road edges, then inset to 92% so it stays inside the rails.
    for ((p, zCol) in fwdZoneSteps) {
        val y = horizonY + (bottomY - horizonY) * p
        val halfW = topHalfW + (botHalfW - topHalfW) * p
        drawLine(zCol, Offset(cx - halfW * 0.92f, y), Offset(cx + halfW * 0.92f, y), 2f, cap = StrokeCap.Round)
    }

    val fwdChevronCount = 5
    for (i in 0 until fwdChevronCount) {
        val raw = ((i + roadPhase) / fwdChevronCount) % 1f
        val p = raw * raw
        val y = horizonY + (bottomY - horizonY) * p
        val halfW = (topHalfW + (botHalfW - topHalfW) * p) * 0.68f
        // Mirroring the reverse case, the tip sits above the arms, so forward chevrons point
        // toward the horizon. The tip is clamped at horizonY.
        val tipY = (y - (bottomY - horizonY) * (0.045f + p * 0.055f)).coerceAtLeast(horizonY)
        val alpha = (0.25f + p * 0.75f) * (1f - ((p - 0.86f).coerceAtLeast(0f) * 6f)).coerceIn(0f, 1f)
        val col = if (p > 0.6f) Color(0xFF38BDF8) else Color(0xFF00E5FF)
        val stroke = 2.4f + p * 3.8f
        drawLine(col.copy(alpha = alpha), Offset(cx - halfW, y), Offset(cx, tipY), stroke, cap = StrokeCap.Round)
        drawLine(col.copy(alpha = alpha), Offset(cx + halfW, y), Offset(cx, tipY), stroke, cap = StrokeCap.Round)
    }

    // Only dark palettes get this glow. Its oval spans from 0.04h down to 0.48h, centred
    // horizontally on the road.
    if (palette.isDark) {
        val lightCenter = Offset(cx, h * 0.28f)
        val lightRadius = w * 0.42f
        val lightBrush = Brush.radialGradient(
            listOf(Color(0x5538BDF8), Color(0x222563EB), Color.Transparent),
            center = lightCenter,
            radius = lightRadius,
        )
        drawOval(
            brush = lightBrush,
            topLeft = Offset(cx - lightRadius, h * 0.04f),
            size = Size(lightRadius * 2f, h * 0.44f),
        )
    }

}
