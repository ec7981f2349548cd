/*
 * Renders road-safety and enforcement-camera alert signs for the cluster screen with Jetpack
 * Compose. KoreaRoadSafetySign turns an InstrumentSnapshot into a card: it picks an accent colour
 * and title from the alert state, formats the remaining distance, and hands the icon to
 * KoreaSafetySignIcon. That function either draws a sign in code (EV square, congestion triangle)
 * or loads a bundled drawable chosen by alert state and label keywords. For cameras,
 * resolveKakaoCameraSubTag maps a raw label to a short caption, and KakaoOfficialCameraSignIcon
 * picks a drawable and overlays the speed limit. All keyword matching is first-match-wins
 * substring checks, and the Canvas helpers place everything as fractions of the canvas width and
 * height.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavik.knsdk.R

import java.util.Locale

import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette

/**
 * Shared sign colours. Only the vector triangle sign and its pictograms use SignRed, SignYellow
 * and SignBlack; the other signs use their own literals or drawables.
 */
private val SignRed = Color(0xFFE11D48)
private val SignYellow = Color(0xFFFDE047)
private val SignBlack = Color(0xFF111317)
private val SignBlue = Color(0xFF1D4ED8)
private val SignEmerald = Color(0xFF059669)

/**
 * Builds the alert card: an icon, an optional distance line and a coloured title. It passes no
 * rawLabel to KoreaSafetySignIcon, so ROAD_HAZARD_NEAR always shows the default hazard drawable
 * here.
 */
@Composable
fun KoreaRoadSafetySign(
    snapshot: InstrumentSnapshot,
    palette: TeslaClusterPalette,
    compact: Boolean = false,
) {
    // A null distance gives an empty distanceText, and the distance row is then left out entirely.
    val distanceValue = snapshot.remainingDistanceM
    val facility = snapshot.facilityName.orEmpty()
    // Distances of 1000 and above switch to kilometres with one decimal, for example 1500 gives
    // "1.5km", 1000 gives "1.0km" and 999 gives "999m". Locale.US keeps the decimal separator a
    // dot whatever the device locale is.
    val distanceText = distanceValue?.let { value ->
        if (value >= 1000) String.format(Locale.US, "%.1fkm", value / 1000.0) else "${value}m"
    }.orEmpty()
    val signSize = if (compact) 46.dp else 54.dp
    // accent and title are vals with deferred assignment. Kotlin accepts this only because every
    // when branch, including else, assigns both, so a new branch must set both too.
    val accent: Color
    val title: String
    when (snapshot.alertState) {
        AlertState.SCHOOL_ZONE_NEAR -> { accent = Color(0xFFFACC15); title = "어린이보호" }
        AlertState.SPEED_BUMP_NEAR -> { accent = Color(0xFFF59E0B); title = "과속방지턱" }
        AlertState.FREEZING_ZONE_NEAR -> { accent = Color(0xFF38BDF8); title = "결빙주의" }
        // The same alert state gets one of two titles depending on whether facilityName contains
        // "졸음". A null facility is treated as empty, so it gets the else title.
        AlertState.REST_AREA_NEAR -> {
            accent = Color(0xFF60A5FA)
            title = if (facility.contains("졸음")) "졸음쉼터" else "휴게소"
        }
        AlertState.EV_CHARGER_NEAR -> { accent = Color(0xFF34D399); title = "EV충전소" }
        else -> { accent = SignRed; title = "주의구간" }
    }
    // clip comes before background, so the fill takes the rounded shape. The border reuses the
    // same 16dp shape and a 78% alpha accent, so the outline matches the title colour.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (palette.isDark) Color(0xFF171C24) else Color(0xFFF3F5F8))
            .border(1.5.dp, accent.copy(alpha = 0.78f), RoundedCornerShape(16.dp))
            .padding(horizontal = if (compact) 10.dp else 13.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KoreaSafetySignIcon(alertState = snapshot.alertState, size = signSize, compact = compact)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            if (distanceText.isNotBlank()) {
                Text(distanceText, color = palette.textPrimary, fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.Black, lineHeight = if (compact) 20.sp else 24.sp, softWrap = false, maxLines = 1)
            }
            Text(title, color = accent, fontSize = if (compact) 11.5.sp else 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        }
    }
}

/**
 * Chooses the icon for an alert state. EV charger and congestion signs are drawn in code and
 * return early; every other state loads a drawable. rawLabel only affects ROAD_HAZARD_NEAR, where
 * the first keyword that matches decides the image.
 */
@Composable
fun KoreaSafetySignIcon(
    alertState: AlertState,
    size: Dp,
    compact: Boolean = false,
    rawLabel: String = "",
) {
    if (alertState == AlertState.EV_CHARGER_NEAR) {
        SquareGuideSign(size, SignEmerald, Icons.Rounded.Bolt, compact)
        return
    }
    if (alertState == AlertState.CONGESTION_NEAR) {
        CongestionWarningSign(size, compact)
        return
    }

    val drawable = when (alertState) {
        AlertState.SCHOOL_ZONE_NEAR -> R.drawable.img_sign_1011
        AlertState.SPEED_BUMP_NEAR -> R.drawable.img_sign_1006
        AlertState.FREEZING_ZONE_NEAR -> R.drawable.img_sign_1005
        AlertState.REST_AREA_NEAR -> R.drawable.img_sign_1015
        AlertState.ACCIDENT_ZONE_NEAR -> R.drawable.img_sign_1021
        // The order of these checks decides ties. For example, a label containing both "커브" and
        // "안개" gets the curve drawable because that check runs first. A blank or unmatched label
        // falls back to the same default as unknown states.
        AlertState.ROAD_HAZARD_NEAR -> when {
            rawLabel.contains("급회전") || rawLabel.contains("커브") -> R.drawable.img_sign_1001
            rawLabel.contains("안개") -> R.drawable.img_sign_1003
            rawLabel.contains("급경사") || rawLabel.contains("오르막") || rawLabel.contains("내리막") -> R.drawable.img_sign_1013
            rawLabel.contains("침수") -> R.drawable.img_sign_1040
            rawLabel.contains("좁아") -> R.drawable.img_sign_1012
            else -> R.drawable.img_sign_1000
        }
        else -> R.drawable.img_sign_1000
    }

    // The enum name serves as the accessibility description, so renaming an AlertState constant
    // changes what screen readers announce.
    androidx.compose.foundation.Image(
        painter = painterResource(drawable),
        contentDescription = alertState.name,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Draws a warning triangle with three vehicles queued inside it. Every coordinate is a fraction of
 * w or h, so the sign scales with size.
 */
@Composable
private fun CongestionWarningSign(size: Dp, compact: Boolean) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height

        val congestionInk = Color(0xFF111317)
        val cautionFill = Color(0xFFFFEA00)
        val cautionRim = Color(0xFFE53935)
        val pad = w * 0.08f
        val topX = w * 0.5f
        val topY = h * 0.09f
        val bottomY = h * 0.89f
        // The bottom edge sits at 0.89h and the apex at 0.09h. This leaves room for half the
        // stroke width (0.0575w) outside the path on a square canvas.
        val triangle = Path().apply {
            moveTo(topX, topY)
            lineTo(w - pad, bottomY)
            lineTo(pad, bottomY)
            close()
        }
        // The fill goes down first and the rim is stroked on top of it, so the rim covers the fill
        // edge. The cars come last so they sit above both.
        drawPath(path = triangle, color = cautionFill)
        drawPath(
            path = triangle,
            color = cautionRim,
            style = Stroke(width = (w * 0.115f).coerceAtLeast(4f), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // Three stacked vehicles forming a queue.
        drawMiniCar(congestionInk, cautionFill, w * 0.50f, h * 0.44f, w * 0.19f, h * 0.13f)
        // The cars grow from 0.19w to 0.29w wide as they move down the triangle. Their centres
        // shift left and right so they read as a staggered queue.
        drawMiniCar(congestionInk, cautionFill, w * 0.45f, h * 0.57f, w * 0.24f, h * 0.16f)
        drawMiniCar(congestionInk, cautionFill, w * 0.55f, h * 0.71f, w * 0.29f, h * 0.18f)
    }
}

/**
 * Draws a small car centred at (centerX, centerY) within a width×height box, with ox/oy as the
 * box's top-left corner. The parts overlap on purpose: the roof (0 to 0.44h) overlaps the body
 * (0.28h to 0.84h), and the wheels (0.76h to 1.0h) stick out below the body. The windshield is
 * painted after the roof in glassColor so that it cuts a window into it, so changing the draw
 * order would hide it.
 */
private fun DrawScope.drawMiniCar(
    bodyColor: Color,
    glassColor: Color,
    centerX: Float,
    centerY: Float,
    width: Float,
    height: Float,
) {
    val ox = centerX - width / 2f
    val oy = centerY - height / 2f
    // Lower body
    drawRoundRect(
        color = bodyColor,
        topLeft = Offset(ox, oy + height * 0.28f),
        size = Size(width, height * 0.56f),
        cornerRadius = CornerRadius(height * 0.14f, height * 0.14f),
    )
    // Roof
    drawRoundRect(
        color = bodyColor,
        topLeft = Offset(ox + width * 0.14f, oy),
        size = Size(width * 0.72f, height * 0.44f),
        cornerRadius = CornerRadius(height * 0.14f, height * 0.14f),
    )
    // Windshield
    drawRoundRect(
        color = glassColor,
        topLeft = Offset(ox + width * 0.22f, oy + height * 0.09f),
        size = Size(width * 0.56f, height * 0.22f),
        cornerRadius = CornerRadius(height * 0.06f, height * 0.06f),
    )
    // Wheels
    drawRoundRect(
        color = bodyColor,
        topLeft = Offset(ox + width * 0.10f, oy + height * 0.76f),
        size = Size(width * 0.20f, height * 0.24f),
        cornerRadius = CornerRadius(height * 0.06f, height * 0.06f),
    )
    // The right wheel mirrors the left one: 0.70w + 0.20w ends at 0.90w, just as the left one
    // starts at 0.10w.
    drawRoundRect(
        color = bodyColor,
        topLeft = Offset(ox + width * 0.70f, oy + height * 0.76f),
        size = Size(width * 0.20f, height * 0.24f),
        cornerRadius = CornerRadius(height * 0.06f, height * 0.06f),
    )
}

/**
 * Maps a camera label to a short caption by substring checks, and the first matching branch wins.
 * For example, "후면 신호" gives "후면 신호·과속", and a label with both "후면" and "버스" gives "후면 단속" because
 * the rear checks run first. Any label that matches nothing, including an empty one, gives "과속
 * 단속".
 */
fun resolveKakaoCameraSubTag(rawLabel: String): String {
    val hasRear = rawLabel.contains("후면") || rawLabel.contains("후방")
    val hasSignal = rawLabel.contains("신호")
    val hasMobile = rawLabel.contains("이동")
    val hasBus = rawLabel.contains("버스")
    val hasBox = rawLabel.contains("박스")
    val hasShoulder = rawLabel.contains("갓길")
    val hasCutIn = rawLabel.contains("끼어들기")
    // Unlike hasLaneWithoutSpeed in KakaoOfficialCameraSignIcon, this flag also matches "차로·과속".
    val hasLaneChange = rawLabel.contains("지정차로") || rawLabel.contains("차로·과속") || rawLabel.contains("진로변경")
    val hasParking = rawLabel.contains("주정차")
    val hasSeatbelt = rawLabel.contains("안전띠")
    val hasTrafficInfo = rawLabel.contains("교통정보") || rawLabel.contains("정보 수집")
    return when {
        hasRear && hasSignal -> "후면 신호·과속"
        hasRear -> "후면 단속"
        hasBus && rawLabel.contains("과속") -> "버스·과속"
        hasBus -> "버스전용"
        hasParking -> "주정차 단속"
        hasShoulder -> "갓길 단속"
        hasCutIn -> "끼어들기"
        hasLaneChange -> "차로 단속"
        hasSeatbelt -> "안전띠 단속"
        hasTrafficInfo -> "정보 수집"
        // This branch needs "신호위반" as well as "신호"; every other label containing "신호" falls to the
        // next branch.
        hasSignal && rawLabel.contains("신호위반") -> "신호 단속"
        hasSignal -> "신호·과속"
        hasBox -> "박스형 이동식"
        hasMobile -> "이동식 단속"
        else -> "과속 단속"
    }
}

/**
 * Picks a camera sign drawable and may overlay the speed limit on it. It repeats the keyword flags
 * of resolveKakaoCameraSubTag but checks them in a different order, with section and limit
 * conditions added. For example, a label with "버스" and "이동" gets the "버스전용" caption there, but the
 * hasMobile image here. A change to one function does not carry over to the other.
 */
@Composable
fun KakaoOfficialCameraSignIcon(
    rawLabel: String,
    limitKmh: Int?,
    isSection: Boolean,
    isOverSpeed: Boolean,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val hasRear = rawLabel.contains("후면") || rawLabel.contains("후방")
    val hasSignal = rawLabel.contains("신호")
    val hasMobile = rawLabel.contains("이동")
    val hasBus = rawLabel.contains("버스")
    val hasBox = rawLabel.contains("박스")
    val hasParking = rawLabel.contains("주정차")
    val hasShoulder = rawLabel.contains("갓길")
    val hasCutIn = rawLabel.contains("끼어들기")
    val hasLaneWithoutSpeed = rawLabel.contains("지정차로") || rawLabel.contains("진로변경")
    val hasSeatbelt = rawLabel.contains("안전띠")
    val hasTrafficInfo = rawLabel.contains("교통정보") || rawLabel.contains("정보 수집")
    // A null, zero or negative limit counts as no limit. Several branches below choose a
    // number-free sign on that basis.
    val hasSpeedLimit = (limitKmh ?: 0) > 0

    // Each branch pairs a drawable with whether the limit number is drawn over it. Section cameras
    // are checked before everything else, so isSection outranks every label keyword.
    val (assetRes, showNumber) = when {
        isSection && hasRear -> R.drawable.img_sign_1105 to true
        isSection -> R.drawable.img_sign_1093 to true
        hasRear && hasSignal -> R.drawable.img_sign_1103 to true
        hasRear -> R.drawable.img_sign_1102 to true
        hasParking -> R.drawable.img_sign_1087 to false
        hasShoulder -> R.drawable.img_sign_1094 to false
        hasCutIn -> R.drawable.img_sign_1095 to false
        hasLaneWithoutSpeed && !hasSpeedLimit -> R.drawable.img_sign_1098 to false
        hasSeatbelt -> R.drawable.img_sign_1101 to false
        hasTrafficInfo -> R.drawable.img_sign_1083 to false
        hasSignal && !hasSpeedLimit && rawLabel.contains("신호위반") -> R.drawable.img_sign_1090 to false
        hasSignal -> R.drawable.img_sign_1086 to true
        hasMobile -> R.drawable.img_sign_1081 to true
        hasBus && hasSpeedLimit -> R.drawable.img_sign_1089 to true
        hasBus -> R.drawable.img_sign_1084 to false
        hasBox -> R.drawable.img_sign_1100 to true
        else -> R.drawable.img_sign_1082 to true
    }

    // A null or non-positive limit shows "--". The orEmpty/ifBlank pair turns the null case into
    // that placeholder as well.
    val numberText = limitKmh?.takeIf { it > 0 }?.toString().orEmpty().ifBlank { "--" }
    val displayColor = if (isOverSpeed) Color(0xFFDC2626) else SignBlack
    // Three-digit limits use a smaller scale so they fit. For example, at 64dp a limit of 100 gets
    // 64×0.305 = 19.52sp and a limit of 80 gets 64×0.37 = 23.68sp. Each result is clamped to its
    // range, so at 40dp the limit 80 is raised from 14.8 to 21sp.
    val fontSize = if ((limitKmh ?: 0) >= 100) (size.value * 0.305f).coerceIn(17.5f, 26.5f).sp else (size.value * 0.37f).coerceIn(21f, 32f).sp
    // This shifts the centred number downward onto the sign face, with rear signs pushed further:
    // at 64dp that is 8.64dp versus 6.72dp. Box-type signs skip the shift and stay exactly
    // centred.
    val rearGuideOffset = if (hasRear) (size.value * 0.135f).dp else (size.value * 0.105f).dp
    val numberOffset = if (hasBox) 0.dp else rearGuideOffset
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(assetRes),
            contentDescription = rawLabel,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        if (showNumber) {
            Text(
                text = numberText,
                modifier = Modifier.offset(y = numberOffset),
                color = displayColor,
                fontSize = fontSize,
                fontWeight = FontWeight.Black,
                lineHeight = (fontSize.value * 0.94f).sp,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Draws a rounded square in bgColor with a 3dp white border and a white icon. The bottom padding
 * moves the icon slightly above centre, more in the full-size variant (6dp versus 4dp).
 */
@Composable
private fun SquareGuideSign(size: Dp, bgColor: Color, icon: ImageVector, compact: Boolean) {
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(14.dp)).background(bgColor).border(3.dp, Color.White, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(bottom = if (compact) 4.dp else 6.dp).size(if (compact) 28.dp else 34.dp),
            tint = Color.White,
        )
    }
}

/**
 * Draws a yellow triangle with a red rim, then overlays a pictogram chosen by alertState;
 * unmatched states get the exclamation mark. The base sits at h − 1.1·pad, slightly higher than
 * the side inset, and the half-stroke of 0.0575w fits inside the 0.08w padding.
 */
@Composable
private fun TriangleWarningSign(size: Dp, alertState: AlertState) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val pad = w * 0.08f
        val top = Offset(w / 2f, pad)
        val bl = Offset(pad, h - pad * 1.1f)
        val br = Offset(w - pad, h - pad * 1.1f)
        val triangle = Path().apply {
            moveTo(top.x, top.y)
            lineTo(br.x, br.y)
            lineTo(bl.x, bl.y)
            close()
        }
        drawPath(path = triangle, color = SignYellow)
        drawPath(path = triangle, color = SignRed, style = Stroke(width = w * 0.115f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        when (alertState) {
            AlertState.SCHOOL_ZONE_NEAR -> drawSchoolZonePictogram(w, h)
            AlertState.SPEED_BUMP_NEAR -> drawSpeedBumpPictogram(w, h)
            AlertState.FREEZING_ZONE_NEAR -> drawSlipperyCarPictogram(w, h)
            else -> drawExclamationPictogram(w, h)
        }
    }
}

/**
 * Draws a larger figure on the left and a smaller one on the right, inside the triangle's lower
 * half.
 */
private fun DrawScope.drawSchoolZonePictogram(w: Float, h: Float) {
    // Adult figure
    drawCircle(SignBlack, radius = w * 0.048f, center = Offset(w * 0.41f, h * 0.44f)) // head
    val body = Path().apply {
        moveTo(w * 0.37f, h * 0.50f); lineTo(w * 0.45f, h * 0.50f); lineTo(w * 0.48f, h * 0.69f); lineTo(w * 0.34f, h * 0.69f); close()
    }
    drawPath(body, SignBlack)
    drawLine(SignBlack, Offset(w * 0.38f, h * 0.68f), Offset(w * 0.36f, h * 0.79f), strokeWidth = w * 0.036f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.44f, h * 0.68f), Offset(w * 0.46f, h * 0.79f), strokeWidth = w * 0.036f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.37f, h * 0.53f), Offset(w * 0.32f, h * 0.61f), strokeWidth = w * 0.030f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.44f, h * 0.53f), Offset(w * 0.52f, h * 0.62f), strokeWidth = w * 0.030f, cap = StrokeCap.Round)
    // Child figure
    drawCircle(SignBlack, radius = w * 0.038f, center = Offset(w * 0.60f, h * 0.53f))
    // A thick round-capped line stands in for the child's torso, where the adult's body is a
    // filled quadrilateral.
    drawLine(SignBlack, Offset(w * 0.60f, h * 0.58f), Offset(w * 0.60f, h * 0.70f), strokeWidth = w * 0.068f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.58f, h * 0.60f), Offset(w * 0.52f, h * 0.62f), strokeWidth = w * 0.028f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.62f, h * 0.60f), Offset(w * 0.67f, h * 0.67f), strokeWidth = w * 0.028f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.58f, h * 0.70f), Offset(w * 0.56f, h * 0.79f), strokeWidth = w * 0.032f, cap = StrokeCap.Round)
    drawLine(SignBlack, Offset(w * 0.62f, h * 0.70f), Offset(w * 0.65f, h * 0.79f), strokeWidth = w * 0.032f, cap = StrokeCap.Round)
}

/**
 * Traces a flat road, a cubic hump that peaks near 0.59h, and flat road again. It closes along a
 * bar 0.04h thick, so the shape fills as a single solid path.
 */
private fun DrawScope.drawSpeedBumpPictogram(w: Float, h: Float) {
    val bump = Path().apply {
        moveTo(w * 0.23f, h * 0.75f)
        lineTo(w * 0.34f, h * 0.75f)
        cubicTo(w * 0.38f, h * 0.54f, w * 0.62f, h * 0.54f, w * 0.66f, h * 0.75f)
        lineTo(w * 0.77f, h * 0.75f)
        lineTo(w * 0.77f, h * 0.79f)
        lineTo(w * 0.23f, h * 0.79f)
        close()
    }
    drawPath(bump, SignBlack)
}

/**
 * Draws a car body from a narrower upper rounded rectangle and a wider lower one. Below it, two
 * identical S-curves offset by 0.19w are stroked, not filled, because the paths are open.
 */
private fun DrawScope.drawSlipperyCarPictogram(w: Float, h: Float) {
    drawRoundRect(SignBlack, topLeft = Offset(w * 0.36f, h * 0.44f), size = Size(w * 0.28f, h * 0.13f), cornerRadius = CornerRadius(w * 0.05f, w * 0.05f))
    drawRoundRect(SignBlack, topLeft = Offset(w * 0.32f, h * 0.52f), size = Size(w * 0.36f, h * 0.09f), cornerRadius = CornerRadius(w * 0.03f, w * 0.03f))
    val skidL = Path().apply { moveTo(w * 0.39f, h * 0.63f); cubicTo(w * 0.32f, h * 0.68f, w * 0.46f, h * 0.73f, w * 0.37f, h * 0.80f) }
    val skidR = Path().apply { moveTo(w * 0.58f, h * 0.63f); cubicTo(w * 0.51f, h * 0.68f, w * 0.65f, h * 0.73f, w * 0.56f, h * 0.80f) }
    drawPath(skidL, SignBlack, style = Stroke(width = w * 0.035f, cap = StrokeCap.Round))
    drawPath(skidR, SignBlack, style = Stroke(width = w * 0.035f, cap = StrokeCap.Round))
}

/**
 * Round caps extend the bar by half its width (0.0425w) at each end. On a square canvas the bar
 * ends near 0.70h, and the dot starts at 0.712h, which leaves a small gap.
 */
private fun DrawScope.drawExclamationPictogram(w: Float, h: Float) {
    drawLine(SignBlack, Offset(w * 0.50f, h * 0.42f), Offset(w * 0.50f, h * 0.66f), strokeWidth = w * 0.085f, cap = StrokeCap.Round)
    drawCircle(SignBlack, radius = w * 0.048f, center = Offset(w * 0.50f, h * 0.76f))
}
