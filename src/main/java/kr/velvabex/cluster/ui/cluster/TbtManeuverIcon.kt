/*
 * Draws the cluster's compact navigation widgets with Compose: a turn-by-turn maneuver glyph, a
 * lane-guidance strip, a route traffic bar and a traffic-signal capsule with a speed hint. Each
 * public composable takes loosely formatted strings and normalizes them by trimming and
 * uppercasing with Locale.US. The lane strip, bar and capsule compose nothing when their input is
 * empty or unrecognized, while an unknown maneuver falls back to a straight arrow. Glyphs are
 * painted on a Canvas with coordinates given as fractions of its width and height, so they scale
 * with the requested size. drawHighwayRamp and drawArrowHead are the shared DrawScope helpers, and
 * all state comes from parameters.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * 턴바이턴 방향 Canvas 아이콘. 고속 진출/진입은 진행 레일과 램프 곡선을 그린다.
 */
@Composable
fun TbtManeuverIcon(
    maneuver: String,
    tint: Color = Color.White,
    size: Dp = 32.dp,
    modifier: Modifier = Modifier,
) {
    // Uppercasing with Locale.US makes matching case-insensitive and independent of the device
    // locale, so "exit_left" and "EXIT_LEFT" pick the same shape.
    val m = maneuver.trim().uppercase(Locale.US)
    val isHwyIn = m == "HWY_IN_RIGHT" || m == "HWY_IN_LEFT"
    val isHwyOut = m == "EXIT_RIGHT" || m == "EXIT_LEFT"
    // isLeftRamp is meaningful only when one of the two highway flags is set; it picks both the
    // ramp side and the badge corner.
    val isLeftRamp = m == "HWY_IN_LEFT" || m == "EXIT_LEFT"

    Box(
        modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            val w = this.size.width
            val h = this.size.height
            // Stroke width is 14.5% of the canvas width, for example 4.64 px on a 32 px canvas, so
            // line weight scales with the icon.
            val stroke = w * 0.145f

            // Highway entry and exit bypass the when below. The mini flag uses the same 26.dp
            // threshold as the badge check further down, so an icon gets either the simplified
            // ramp or the badge, never both.
            if (isHwyIn || isHwyOut) {
                // 고속 진입/진출: 주행축과 램프 곡선
                drawHighwayRamp(
                    w = w,
                    h = h,
                    isLeft = isLeftRamp,
                    isIn = isHwyIn,
                    arrowColor = tint,
                    isMini = size < 26.dp,
                )
            } else {
                when (m) {
                    "LEFT" -> {
                        // Paths use screen coordinates, where y grows downward. The stem starts
                        // near the bottom at 0.86h, rises, turns through a quadratic corner and
                        // runs left.
                        val p = Path().apply {
                            moveTo(w * 0.68f, h * 0.86f)
                            lineTo(w * 0.68f, h * 0.44f)
                            quadraticTo(w * 0.68f, h * 0.30f, w * 0.54f, h * 0.30f)
                            lineTo(w * 0.28f, h * 0.30f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        // backDir points from the tip back toward the base. With w = 100 the tip
                        // is at x 16 and the base at x 40, so the head covers the stroke's round
                        // end at x 28.
                        drawArrowHead(Offset(w * 0.16f, h * 0.30f), Offset(1f, 0f), w * 0.24f, tint)
                    }
                    "SHARP_LEFT" -> {
                        val p = Path().apply {
                            moveTo(w * 0.72f, h * 0.86f)
                            lineTo(w * 0.72f, h * 0.34f)
                            quadraticTo(w * 0.72f, h * 0.18f, w * 0.54f, h * 0.28f)
                            lineTo(w * 0.28f, h * 0.54f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        // The diagonal backDir (0.707, -0.707) is a unit vector, so headSize is
                        // the full distance from tip to base along the incoming stroke.
                        drawArrowHead(Offset(w * 0.19f, h * 0.63f), Offset(0.707f, -0.707f), w * 0.24f, tint)
                    }
                    "SLIGHT_LEFT" -> {
                        val p = Path().apply {
                            moveTo(w * 0.66f, h * 0.86f)
                            lineTo(w * 0.66f, h * 0.56f)
                            lineTo(w * 0.34f, h * 0.26f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        // (0.72, 0.69) is close to unit length, so the head sits back along the
                        // slanted segment that ends at (0.34w, 0.26h).
                        drawArrowHead(Offset(w * 0.24f, h * 0.17f), Offset(0.72f, 0.69f), w * 0.24f, tint)
                    }
                    "RIGHT" -> {
                        // RIGHT mirrors LEFT: every x is replaced by 1 − x and backDir flips sign.
                        val p = Path().apply {
                            moveTo(w * 0.32f, h * 0.86f)
                            lineTo(w * 0.32f, h * 0.44f)
                            quadraticTo(w * 0.32f, h * 0.30f, w * 0.46f, h * 0.30f)
                            lineTo(w * 0.72f, h * 0.30f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawArrowHead(Offset(w * 0.84f, h * 0.30f), Offset(-1f, 0f), w * 0.24f, tint)
                    }
                    "SHARP_RIGHT" -> {
                        val p = Path().apply {
                            moveTo(w * 0.28f, h * 0.86f)
                            lineTo(w * 0.28f, h * 0.34f)
                            quadraticTo(w * 0.28f, h * 0.18f, w * 0.46f, h * 0.28f)
                            lineTo(w * 0.72f, h * 0.54f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawArrowHead(Offset(w * 0.81f, h * 0.63f), Offset(-0.707f, -0.707f), w * 0.24f, tint)
                    }
                    "SLIGHT_RIGHT" -> {
                        val p = Path().apply {
                            moveTo(w * 0.34f, h * 0.86f)
                            lineTo(w * 0.34f, h * 0.56f)
                            lineTo(w * 0.66f, h * 0.26f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawArrowHead(Offset(w * 0.76f, h * 0.17f), Offset(-0.72f, 0.69f), w * 0.24f, tint)
                    }
                    "UTURN" -> {
                        // The cubic arches over the top from the right leg at 0.72w to the left
                        // leg at 0.28w. Both control points sit at 0.14h, so the arch peaks below
                        // that line.
                        val p = Path().apply {
                            moveTo(w * 0.72f, h * 0.84f)
                            lineTo(w * 0.72f, h * 0.38f)
                            cubicTo(w * 0.72f, h * 0.14f, w * 0.28f, h * 0.14f, w * 0.28f, h * 0.38f)
                            lineTo(w * 0.28f, h * 0.62f)
                        }
                        drawPath(path = p, color = tint, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        // backDir (0, -1) puts the base above the tip, so the head points down.
                        // Its base at 0.53h overlaps the leg's end at 0.62h.
                        drawArrowHead(Offset(w * 0.28f, h * 0.76f), Offset(0f, -1f), w * 0.23f, tint)
                    }
                    "ROUNDABOUT" -> {
                        // The faint ring has radius 0.22w around the center, so its bottom is at
                        // 0.72h and its top at 0.28h. Those are exactly where the entry stem ends
                        // and the exit stub begins.
                        drawCircle(tint.copy(alpha = 0.45f), radius = w * 0.22f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(stroke * 0.75f))
                        drawLine(tint, Offset(w * 0.5f, h * 0.88f), Offset(w * 0.5f, h * 0.72f), stroke, StrokeCap.Round)
                        drawLine(tint, Offset(w * 0.5f, h * 0.28f), Offset(w * 0.5f, h * 0.22f), stroke, StrokeCap.Round)
                        drawArrowHead(Offset(w * 0.5f, h * 0.12f), Offset(0f, 1f), w * 0.22f, tint)
                    }
                    "ARRIVE" -> {
                        // The pin is a filled circle head plus a triangle tail whose base at 0.52h
                        // lies inside the head. The smaller disc drawn last on the same center
                        // makes the hole.
                        drawCircle(tint, radius = w * 0.28f, center = Offset(w * 0.5f, h * 0.4f))
                        val pin = Path().apply {
                            moveTo(w * 0.26f, h * 0.52f)
                            lineTo(w * 0.50f, h * 0.88f)
                            lineTo(w * 0.74f, h * 0.52f)
                            close()
                        }
                        drawPath(pin, tint)
                        drawCircle(Color(0xFF1D4ED8), radius = w * 0.11f, center = Offset(w * 0.5f, h * 0.4f))
                    }
                    else -> { // 그 외: 직진
                        // Any unmatched value, including an empty string, ends up here and draws a
                        // straight-ahead arrow.
                        drawLine(tint, Offset(w * 0.5f, h * 0.86f), Offset(w * 0.5f, h * 0.28f), stroke, StrokeCap.Round)
                        drawArrowHead(Offset(w * 0.5f, h * 0.14f), Offset(0f, 1f), w * 0.26f, tint)
                    }
                }
            }
        }

        // Highway entries/exits wear a shield badge when the icon is large enough.
        if ((isHwyIn || isHwyOut) && size >= 26.dp) {
            // The badge is 46% of the icon but at least 13.dp. At the smallest badged size of
            // 26.dp, 11.96.dp is raised to 13.dp.
            val badgeSize = (size * 0.46f).coerceAtLeast(13.dp)
            Box(
                modifier = Modifier
                    .align(if (isLeftRamp) Alignment.TopStart else Alignment.TopEnd)
                    .size(badgeSize),
                contentAlignment = Alignment.Center,
            ) {
                // The shield is layered back to front: a white outline shape, a colored body inset
                // inside it, and a triangular cap over the body's top edge at 0.34h. Drawing order
                // decides what stays visible.
                Canvas(Modifier.matchParentSize()) {
                    val s = this.size.width
                    val h = this.size.height
                    val shield = Path().apply {
                        moveTo(s * 0.10f, h * 0.24f)
                        lineTo(s * 0.50f, h * 0.04f)
                        lineTo(s * 0.90f, h * 0.24f)
                        lineTo(s * 0.86f, h * 0.72f)
                        quadraticTo(s * 0.50f, h * 0.98f, s * 0.14f, h * 0.72f)
                        close()
                    }
                    drawPath(shield, Color.White)
                    val body = Path().apply {
                        moveTo(s * 0.16f, h * 0.34f)
                        lineTo(s * 0.84f, h * 0.34f)
                        lineTo(s * 0.80f, h * 0.69f)
                        quadraticTo(s * 0.50f, h * 0.90f, s * 0.20f, h * 0.69f)
                        close()
                    }
                    drawPath(body, if (isHwyIn) Color(0xFF2563EB) else Color(0xFFD97706))
                    val cap = Path().apply {
                        moveTo(s * 0.16f, h * 0.34f)
                        lineTo(s * 0.50f, h * 0.12f)
                        lineTo(s * 0.84f, h * 0.34f)
                        close()
                    }
                    drawPath(cap, Color(0xFFDC2626))
                }
                // The top padding of 18% of the badge pushes the label below the cap. The font
                // drops to 5.5.sp under 34.dp so "OUT" fits on one line.
                Text(
                    text = if (isHwyIn) "IN" else "OUT",
                    modifier = Modifier.padding(top = badgeSize * 0.18f),
                    color = Color.White,
                    fontSize = (if (size >= 34.dp) 7.5 else 5.5).sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Simple road rendering for 고속 진입/진출 (Highway Entry/Exit). The mini variant draws only a faint
 * main-road line and one colored ramp curve.
 */
private fun DrawScope.drawHighwayRamp(
    w: Float,
    h: Float,
    isLeft: Boolean,
    isIn: Boolean,
    arrowColor: Color,
    isMini: Boolean = false,
) {
    // The mini variant draws a faint vertical main-road line and one colored ramp curve, then
    // returns before the full road drawing below.
    if (isMini) {
        // ── 소형 아이콘: 흰색 중심선 + 램프 곡선 ──
        val mainX = if (isLeft) w * 0.64f else w * 0.36f
        val mainWidth = w * 0.16f

        // 1) 메인 도로 (반투명 흰색 직선)
        drawLine(
            color = Color.White.copy(alpha = 0.36f),
            start = androidx.compose.ui.geometry.Offset(mainX, h * 0.88f),
            end = androidx.compose.ui.geometry.Offset(mainX, h * 0.14f),
            strokeWidth = mainWidth * 0.85f,
            cap = StrokeCap.Round,
        )

        // 2) 진입/진출 램프 도로
        val rampColor = if (isIn) Color(0xFF38BDF8) else Color(0xFFFBBF24)
        val rampWidth = w * 0.16f

        // The control point sits on the main line at 0.46h, so the curve leaves the road
        // tangentially before bending toward the ramp side and ending at 0.28h.
        val p = Path()
        if (!isLeft) {
            p.moveTo(mainX, h * 0.86f)
            p.quadraticTo(mainX, h * 0.46f, w * 0.78f, h * 0.28f)
        } else {
            p.moveTo(mainX, h * 0.86f)
            p.quadraticTo(mainX, h * 0.46f, w * 0.22f, h * 0.28f)
        }

        drawPath(
            path = p,
            color = rampColor,
            style = Stroke(width = rampWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // The head tip sits beyond the curve's end, at (0.86w, 0.22h) for the right side. Its base
        // lands about 0.23w back along (-0.82, 0.58), covering the curve's end.
        if (!isLeft) {
            drawArrowHead(
                tip = androidx.compose.ui.geometry.Offset(w * 0.86f, h * 0.22f),
                backDir = androidx.compose.ui.geometry.Offset(-0.82f, 0.58f),
                headSize = w * 0.28f,
                color = rampColor,
            )
        } else {
            drawArrowHead(
                tip = androidx.compose.ui.geometry.Offset(w * 0.14f, h * 0.22f),
                backDir = androidx.compose.ui.geometry.Offset(0.82f, 0.58f),
                headSize = w * 0.28f,
                color = rampColor,
            )
        }
        return
    }

    // The full variant draws a dark road block with a dashed center line, a wide dark ramp, a
    // narrower tinted ramp on top, and an arrowhead.
    val roadCol = Color(0xFF1E293B)
    val dashCol = Color.White.copy(alpha = 0.28f)

    // The road is 0.28w wide, placed on the side opposite the ramp. A right ramp gets road x
    // 0.22w–0.50w, and a left ramp gets 0.62w–0.90w.
    val mainX = if (isLeft) w * 0.62f else w * 0.22f
    val mainW = w * 0.28f

    // 메인 도로
    drawRoundRect(
        roadCol,
        Offset(mainX, h * 0.14f),
        Size(mainW, h * 0.74f),
        androidx.compose.ui.geometry.CornerRadius(w * 0.05f, w * 0.05f),
    )
    val midX = mainX + mainW / 2f
    // Three dashes start at 0.20h, 0.38h and 0.56h, and each is 0.09h long. With h = 100 they
    // cover 20–29, 38–47 and 56–65.
    for (i in 0 until 3) {
        val y0 = h * (0.20f + i * 0.18f)
        drawLine(dashCol, Offset(midX, y0), Offset(midX, y0 + h * 0.09f), w * 0.035f, StrokeCap.Round)
    }

    // 램프 도로 (넓은 도로색 곡선 + 화살표색 곡선), 중심선(midX)에서 출발
    val rampPath = Path()
    if (!isLeft) {
        rampPath.moveTo(midX, h * 0.82f)
        rampPath.quadraticTo(midX + w * 0.04f, h * 0.54f, w * 0.76f, h * 0.44f)
    } else {
        rampPath.moveTo(midX, h * 0.82f)
        rampPath.quadraticTo(midX - w * 0.04f, h * 0.54f, w * 0.24f, h * 0.44f)
    }
    // The dark ramp must be drawn before the tinted one so the 0.125w tinted curve sits on top of
    // the 0.26w road-colored band.
    drawPath(
        rampPath,
        roadCol,
        style = Stroke(width = w * 0.26f, cap = StrokeCap.Round),
    )

    // The tinted curve stops short of the ramp end, at 0.64w for the right side, leaving room for
    // the arrowhead.
    val arrowPath = Path()
    if (!isLeft) {
        arrowPath.moveTo(midX, h * 0.84f)
        arrowPath.quadraticTo(midX + w * 0.03f, h * 0.54f, w * 0.64f, h * 0.46f)
    } else {
        arrowPath.moveTo(midX, h * 0.84f)
        arrowPath.quadraticTo(midX - w * 0.03f, h * 0.54f, w * 0.36f, h * 0.46f)
    }
    drawPath(
        arrowPath,
        arrowColor,
        style = Stroke(width = w * 0.125f, cap = StrokeCap.Round),
    )

    // For the right side with w = h = 100, the tip is (76, 43) and the base is about (55.8, 51.4),
    // which overlaps the tinted curve's end at (64, 46).
    if (!isLeft) {
        drawArrowHead(Offset(w * 0.76f, h * 0.43f), Offset(-0.92f, 0.38f), w * 0.22f, arrowColor)
    } else {
        drawArrowHead(Offset(w * 0.24f, h * 0.43f), Offset(0.92f, 0.38f), w * 0.22f, arrowColor)
    }
}

/**
 * Fills a triangle whose apex is tip. Its base center lies headSize along backDir, and the base
 * half-width is 0.72 × headSize, so backDir should be about unit length.
 */
private fun DrawScope.drawArrowHead(
    tip: Offset,
    backDir: Offset,
    headSize: Float,
    color: Color,
) {
    // Rotating backDir by 90° gives the direction of the base edge. For backDir (1, 0), perp is
    // (0, 1).
    val perp = Offset(-backDir.y, backDir.x)
    val base = Offset(
        tip.x + backDir.x * headSize,
        tip.y + backDir.y * headSize,
    )
    // With tip (16, 30), backDir (1, 0) and headSize 24, the base is (40, 30), and the corners are
    // (40, 47.28) and (40, 12.72).
    val p1 = Offset(
        base.x + perp.x * headSize * 0.72f,
        base.y + perp.y * headSize * 0.72f,
    )
    val p2 = Offset(
        base.x - perp.x * headSize * 0.72f,
        base.y - perp.y * headSize * 0.72f,
    )
    val tri = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(p1.x, p1.y)
        lineTo(p2.x, p2.y)
        close()
    }
    drawPath(tri, color)
}

/**
 * Shows one tile per lane, highlighting the recommended lanes. The input is comma-separated codes:
 * the first character is the turn letter and the second is '1' for recommended.
 */
@Composable
fun TbtLaneGuidanceStrip(
    lanesEncoded: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Entries shorter than two characters are dropped after trimming, and any characters past the
    // second are ignored. "L1, S0,R0" yields three lanes with only the first highlighted.
    val lanes = lanesEncoded.split(",")
        .map { it.trim() }
        .filter { it.length >= 2 }
    // An empty or all-invalid string, such as "", leaves no lanes, and then nothing is composed,
    // not even the frame.
    if (lanes.isEmpty()) return

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xD90F172A))
            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lanes.forEach { lane ->
            val turn = lane[0].uppercaseChar()
            // Any second character other than '1' counts as not recommended. Any turn letter other
            // than L, R or U shows a straight arrow.
            val recommended = lane[1] == '1'
            val symbol = when (turn) {
                'L' -> "↰"
                'R' -> "↱"
                'U' -> "↶"
                else -> "↑"
            }
            Box(
                modifier = Modifier
                    .size(if (compact) 22.dp else 27.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(if (recommended) Color(0xFF3E6AE1) else Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = symbol,
                    color = if (recommended) Color.White else Color.White.copy(alpha = 0.28f),
                    fontSize = if (compact) 14.sp else 17.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Paints the route as equal-width segments, one per character, with a white cursor marking the
 * current position.
 */
@Composable
fun RouteTrafficBar(
    trafficBar: String,
    modifier: Modifier = Modifier,
) {
    // Each character is one segment. Leading '_' characters are treated as already passed, and any
    // letter other than R, Y or '_' uses the last color branch.
    val bar = trafficBar.trim().uppercase(Locale.US)
    if (bar.isEmpty()) return
    // 앞쪽 '_' 구간의 길이 = 이미 지난 구간
    val passedCount = bar.takeWhile { it == '_' }.length

    Canvas(
        modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(999.dp)),
    ) {
        // Segment width is the canvas width divided by the character count. A 100 px bar of
        // "__GYR" gives 20 px segments.
        val segmentWidth = size.width / bar.length
        bar.forEachIndexed { index, mark ->
            val color = when (mark) {
                'R' -> Color(0xFFEF4444)
                'Y' -> Color(0xFFFACC15)
                '_' -> Color.White.copy(alpha = 0.14f)
                else -> Color(0xFF22C55E)
            }
            // Each rect is 1 px wider than its slot, so it overlaps the next one and no seam shows
            // between adjacent segments. The bar's clip trims the final overflow.
            drawRect(
                color = color,
                topLeft = Offset(index * segmentWidth, 0f),
                size = androidx.compose.ui.geometry.Size(segmentWidth + 1f, size.height),
            )
        }
        // 지난 구간 끝에 현재 위치 커서를 둔다.
        if (passedCount in 1 until bar.length) {
            // The cursor appears only when some, but not all, of the route is passed. For "__GYR"
            // it sits at x 40. The clamp by half the bar height keeps the circle off the rounded
            // ends.
            val x = (passedCount * segmentWidth).coerceIn(size.height / 2f, size.width - size.height / 2f)
            drawCircle(Color.White, radius = size.height * 0.55f, center = Offset(x, size.height / 2f))
        }
    }
}

/**
 * 클러스터용 교차로 신호 캡슐. 신호색과 잔여 초를 표시한다.
 *
 * GLOSA(감속/정지/통과 힌트): 신호색 + 현재 속도 + 신호 잔여초만으로 로컬에서 파생한다.
 * 판단이 애매한 경우에는 힌트를 표시하지 않는다.
 */
@Composable
fun TrafficSignalCapsule(
    state: String,
    remainSec: Int?,
    speedKmh: Int = 0,
    speedLimitKmh: Int? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both single-letter and full-word states are accepted. Any other value returns before
    // composing anything.
    val normalized = when (state.trim().uppercase(Locale.US)) {
        "Y", "YELLOW" -> "YELLOW"
        "R", "RED" -> "RED"
        "G", "GREEN" -> "GREEN"
        "L", "LEFT" -> "LEFT"
        else -> return
    }
    // A null or non-positive remaining time also hides the capsule, so seconds is at least 1 from
    // here on.
    val seconds = (remainSec ?: 0).coerceAtLeast(0)
    if (seconds <= 0) return

    // GLOSA: '현재 속도 vs 신호 잔여시간'만 보는 단순 휴리스틱.
    val glosaHint: Pair<String, Color>? = run {
        // The 15 km/h floor also rules out division by zero in timeToArriveSec when the vehicle is
        // stopped.
        if (speedKmh < 15) return@run null // 저속에서는 힌트 없음
        // 교차로까지의 거리는 130m로 가정한다.
        val assumedDecelDistanceM = 130.0
        // At 50 km/h this gives about 13.89 m/s, and the arrival time is 130 / 13.89 ≈ 9.36 s. An
        // absent limit defaults to 60 km/h.
        val speedMs = speedKmh / 3.6
        val timeToArriveSec = assumedDecelDistanceM / speedMs
        val limit = speedLimitKmh ?: 60
        // Required speed is the speed needed to cover 130 m in the remaining seconds. With 12 s
        // that is 130 / 12 × 3.6 = 39 km/h, and with 5 s it is 93.6 km/h.
        val requiredSpeedKmh = assumedDecelDistanceM / seconds.coerceAtLeast(1) * 3.6

        // At 50 km/h: green with 12 s needs 39 ≤ 70 and arrives in 9.36 ≤ 12, so "통과". Green with
        // 5 s needs 93.6 > 70, so "감속". Red with 10 s gives "회생" and red with 5 s gives "통과". Red
        // with 7 s matches neither rule, so no hint is shown.
        when (normalized) {
            // 노란불: 항상 정지 안내
            "YELLOW" -> "정지" to Color(0xFFF59E0B)
            "RED" -> when {
                // 잔여 8초 이상이고 신호가 바뀌기 전에 도달 → 회생
                seconds >= 8 && timeToArriveSec < seconds -> "회생" to Color(0xFF38BDF8)
                // 잔여 6초 이하이고 도달 시점에 이미 바뀜 → 통과
                seconds <= 6 && timeToArriveSec >= seconds -> "통과" to Color(0xFF22C55E)
                else -> null
            }
            "GREEN" -> when {
                // 잔여 3초 이하이거나 필요 속도가 제한속도 + 10 초과 → 감속
                seconds <= 3 || requiredSpeedKmh > limit + 10 -> "감속" to Color(0xFFF59E0B)
                timeToArriveSec <= seconds -> "통과" to Color(0xFF22C55E)
                else -> "감속" to Color(0xFFF59E0B)
            }
            else -> null // LEFT 등은 힌트 없음
        }
    }

    val accent = when (normalized) {
        "RED" -> Color(0xFFEF4444)
        "YELLOW" -> Color(0xFFFACC15)
        "GREEN" -> Color(0xFF22C55E)
        "LEFT" -> Color(0xFF22C55E)
        else -> Color(0xFF22C55E)
    }
    // The lamp size drives every lamp slot, so compact mode shrinks the whole row evenly.
    val lampSize = if (compact) 14.dp else 17.dp
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xEB0F172A))
            .border(1.2f.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
            .padding(
                horizontal = if (compact) 7.dp else 9.dp,
                vertical = if (compact) 3.5f.dp else 4.5f.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lamp order is fixed: red, yellow, left arrow, green, then a divider, the seconds and the
        // optional hint. Only the lamp matching the normalized state lights.
        SignalLampDot(
            active = normalized == "RED",
            activeColor = Color(0xFFEF4444),
            size = lampSize,
        )
        SignalLampDot(
            active = normalized == "YELLOW",
            activeColor = Color(0xFFFACC15),
            size = lampSize,
        )
        Box(
            Modifier
                .size(lampSize)
                .clip(RoundedCornerShape(999.dp))
                .background(if (normalized == "LEFT") Color(0xFF22C55E).copy(alpha = 0.24f) else Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "←",
                color = if (normalized == "LEFT") Color(0xFF4ADE80) else Color.White.copy(alpha = 0.22f),
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.Black,
                lineHeight = if (compact) 10.sp else 12.sp,
            )
        }
        SignalLampDot(
            active = normalized == "GREEN",
            activeColor = Color(0xFF22C55E),
            size = lampSize,
        )
        Box(
            Modifier
                .width(1.dp)
                .height(if (compact) 13.dp else 16.dp)
                .background(Color.White.copy(alpha = 0.18f)),
        )
        // The countdown turns the caution color at five seconds or less, except on red. "tnum"
        // requests tabular digits, so the width stays steady as the number changes.
        Text(
            text = "${seconds}초",
            color = if (seconds <= 5 && normalized != "RED") Color(0xFFFACC15) else accent,
            fontSize = if (compact) 13.5.sp else 16.sp,
            fontWeight = FontWeight.Black,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
        // No hint chip is composed when the heuristic returned null: at low speed, for LEFT, or
        // for ambiguous red timings.
        if (glosaHint != null) {
            val (hintText, hintColor) = glosaHint
            Box(
                Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .background(hintColor.copy(alpha = 0.22f))
                    .border(0.8f.dp, hintColor.copy(alpha = 0.7f), RoundedCornerShape(5.dp))
                    .padding(horizontal = if (compact) 4.dp else 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = hintText,
                    color = Color.White,
                    fontSize = if (compact) 10.sp else 11.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A lit lamp has three layers: a translucent halo at full radius, a solid core at 0.78 of the
 * radius, and a small highlight offset up and left. An unlit lamp is only a faint core-sized disc.
 */
@Composable
private fun SignalLampDot(
    active: Boolean,
    activeColor: Color,
    size: Dp,
) {
    Canvas(Modifier.size(size)) {
        // The radius uses the smaller dimension, so the circle still fits if the slot is not
        // square.
        val radius = this.size.minDimension / 2f
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        if (active) {
            drawCircle(activeColor.copy(alpha = 0.32f), radius, center)
            drawCircle(activeColor, radius * 0.78f, center)
            drawCircle(Color.White.copy(alpha = 0.55f), radius * 0.26f, Offset(center.x - radius * 0.22f, center.y - radius * 0.22f))
        } else {
            drawCircle(Color.White.copy(alpha = 0.10f), radius * 0.78f, center)
        }
    }
}
