/*
 * Composes the vehicle area of a cluster screen inside a BoxWithConstraints, layering a road glow,
 * the car, tyre pressure tags and a top card in that order, so later layers draw over earlier
 * ones. One driveTransition value from 0 to 1 drives the whole scene. It fades the glow in,
 * cross-fades a rotating parked image into a rear view, and reveals the tyre tags once it passes
 * 0.35. When the realtime 3D flag is set, a web view replaces both car images and receives gear,
 * speed, power, colour and a closure bitmask instead. Only one of the turn-by-turn card or the
 * open-closure badge is shown at the top, and the card takes precedence.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette
import androidx.compose.ui.graphics.BlendMode
import kotlin.math.abs
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Draws the Tesla vehicle stage: the road glow, the parked and rear car with its lamps (or the
// realtime 3D model), the tyre pressure corner tags and the turn-by-turn card or closure alert.
@Composable
fun BoxWithConstraintsScope.TeslaVehicleStageContent(
    driveTransition: State<Float>,
    palette: TeslaClusterPalette,
    isReverse: Boolean,
    isNeutral: Boolean,
    speedKmh: Int,
    showClosureAlert: Boolean,
    anyDoorOrTrunkOpen: Boolean,
    openClosuresLabel: String?,
    useRealtime3dModel: Boolean,
    gear: Gear,
    powerKw: Int?,
    carModel: TeslaCarModel,
    carColor: TeslaCarColor,
    customWrapFileName: String,
    weatherFx: String,
    accelSquat: State<Float>,
    showTpms: Boolean,
    hasAnyTpms: Boolean,
    tpmsFlBar: Float?,
    tpmsFrBar: Float?,
    tpmsRlBar: Float?,
    tpmsRrBar: Float?,
    tpmsShowWarningOnly: Boolean,
    tpmsWarning: Boolean,
    tirePressureUnit: TirePressureUnit,
    tbtManeuver: String?,
    tbtDistanceM: Int?,
    tbtRoadName: String?,
    nextTbtManeuver: String?,
    nextTbtDistanceM: Int?,
    tbtLanes: String?,
    compact: Boolean,
    onTbtClick: (() -> Unit)?,
    roadPhase: MutableFloatState,
    parkedDrawableRes: Int,
    carTintFilter: ColorFilter,
    rearDrawableRes: Int,
    isBraking: Boolean,
) {
    // Stage size in dp, taken from the constraints scope. Every car, tag and offset below is a
    // fraction of these two values, clamped where noted, so the layout scales with the available
    // box.
    val stageW = maxWidth
    val stageH = maxHeight

    // The glow canvas is not composed at all while driveTransition is at or below 0.01. Past that
    // it grows from 85% to full height as it fades in; for example, 0.5 gives alpha 0.5 and scaleY
    // 0.925.
    if (driveTransition.value > 0.01f) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = driveTransition.value
                    scaleY = 0.85f + driveTransition.value * 0.15f
                },
        ) {
            // roadPhase is passed as the state object rather than its current value. The glow also
            // depends on reverse, neutral and the current speed.
            drawStageGlow(
                palette = palette,
                isReverse = isReverse,
                isNeutral = isNeutral,
                speedKmh = speedKmh,
                roadPhase = roadPhase,
            )
        }
    }

    // Remembered and keyed on the three inputs, so the label is parsed again only when one of them
    // changes. The mask is 0 whenever the alert is off or nothing is open, whatever the label
    // says; otherwise parseClosureMask derives it from the label. Only the 3D view receives the
    // mask, while the 2D path shows the raw label instead.
    val closureMask = remember(showClosureAlert, anyDoorOrTrunkOpen, openClosuresLabel) {
        if (!showClosureAlert || !anyDoorOrTrunkOpen) 0 else parseClosureMask(openClosuresLabel)
    }

    // The 3D view takes the place of both 2D car images and their lamps. palette.isDark supplies
    // its theme flag.
    if (useRealtime3dModel) {
        Tesla3dWebView(
            gear = gear,
            speedKmh = speedKmh,
            powerKw = powerKw,
            carModel = carModel,
            carColor = carColor,
            customWrapFileName = customWrapFileName,
            closureMask = closureMask,
            weatherFx = weatherFx,
            isDark = palette.isDark,
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        // The parked image fades 1.45 times faster than the transition; for example, t = 0.5 gives
        // 1 - 0.725 = 0.275. It stops being composed from about t = 0.68. The rear image appears
        // from t = 0.15, so the two views cross-fade between those points.
        val parkedAlphaRaw = (1f - driveTransition.value * 1.45f).coerceIn(0f, 1f)
        if (parkedAlphaRaw > 0.01f) {
            // Width is bounded by both stage axes, and height follows a fixed 0.56 ratio. On a 400
            // x 200 dp stage, min(320, 256) gives 256 dp wide and about 143 dp high.
            val imageWidth = minOf(stageW * 0.80f, stageH * 1.28f)
            val imageHeight = imageWidth * 0.56f
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(imageWidth, imageHeight)
                    .graphicsLayer {
                        alpha = parkedAlphaRaw
                        // Camera distance is multiplied by density so the perspective of the 3D
                        // rotation looks the same on different screen densities.
                        cameraDistance = 14f * density
                        // As the transition advances, the parked car swings up to 42 degrees
                        // around Y, tilts 10 degrees and shrinks to 86%. It turns away while the
                        // rear view swings in from the opposite side.
                        rotationY = driveTransition.value * 42f
                        rotationX = driveTransition.value * 10f
                        val s = 1f - driveTransition.value * 0.14f
                        scaleX = s
                        scaleY = s
                    },
                contentAlignment = Alignment.Center,
            ) {
                // This shadow canvas is composed before the image so it sits beneath the car. It
                // draws a wide soft oval and a narrower, darker core near the bottom, and both are
                // stronger on a dark palette.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    drawOval(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = if (palette.isDark) 0.72f else 0.28f),
                                Color.Black.copy(alpha = if (palette.isDark) 0.35f else 0.10f),
                                Color.Transparent,
                            ),
                            center = Offset(w * 0.51f, h * 0.77f),
                            radius = w * 0.50f,
                        ),
                        topLeft = Offset(w * 0.04f, h * 0.58f),
                        size = Size(w * 0.94f, h * 0.38f),
                    )
                    drawOval(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = if (palette.isDark) 0.85f else 0.42f),
                                Color.Transparent,
                            ),
                            center = Offset(w * 0.50f, h * 0.79f),
                            radius = w * 0.38f,
                        ),
                        topLeft = Offset(w * 0.12f, h * 0.67f),
                        size = Size(w * 0.76f, h * 0.22f),
                    )
                }
                // carTintFilter recolours the drawable, so one resource serves every paint colour.
                // The model label is used as the content description.
                Image(
                    painter = painterResource(parkedDrawableRes),
                    contentDescription = carModel.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    colorFilter = carTintFilter,
                )
            }
        }

        // The rear view starts at t = 0.15 and reaches full alpha only at t = 1; for example, t =
        // 0.575 gives 0.425 / 0.85 = 0.5.
        val rearAlphaRaw = ((driveTransition.value - 0.15f) / 0.85f).coerceIn(0f, 1f)
        if (rearAlphaRaw > 0.01f) {
            // 진행 중(rear) 차량
            val carSize = minOf(stageW * 0.50f, stageH * 0.58f)
            // The box is square, sized min(50% of width, 58% of height), which is 116 dp on a 400
            // x 200 dp stage. It is nudged down by 6% of the stage height.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    // 중앙에서 살짝 아래로
                    .offset(y = stageH * 0.06f)
                    .size(carSize)
                    .graphicsLayer {
                        alpha = rearAlphaRaw
                        cameraDistance = 14f * density
                        // Rotation runs opposite to the parked car. At t = 0.5 it is -19 degrees
                        // around Y and 7 degrees around X, and it settles flat at t = 1.
                        rotationY = -(1f - driveTransition.value) * 38f
                        rotationX = (1f - driveTransition.value) * 14f
                        // Scale grows from 0.86 to 1 with the transition and is then multiplied by
                        // accelSquat. A squat value below 1 therefore shrinks the car at every
                        // stage of the fade, and one above 1 enlarges it.
                        val s = (0.86f + driveTransition.value * 0.14f) * accelSquat.value
                        scaleX = s
                        scaleY = s
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Ground shadow for the rear view, drawn before the image so the car covers it.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    drawOval(
                        brush = Brush.radialGradient(
                            colors = listOf(Color.Black.copy(alpha = if (palette.isDark) 0.82f else 0.38f), Color.Transparent),
                            center = Offset(w * 0.5f, h * 0.94f),
                            radius = w * 0.52f,
                        ),
                        topLeft = Offset(w * 0.02f, h * 0.82f),
                        size = Size(w * 0.96f, h * 0.22f),
                    )
                }
                Image(
                    painter = painterResource(rearDrawableRes),
                    contentDescription = carModel.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    colorFilter = carTintFilter,
                )
                // The lamp canvas comes after the image so its glows overlay the car, and it is
                // composed only while braking or reversing. Both sets of lamps can show at once,
                // with the reverse lamps drawn first. All lamp positions are fractions of the box,
                // anchored at 54% of its height.
                if (isBraking || isReverse) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        val lampY = h * 0.54f
                        // Reverse lamps are two radial glows at 25% and 75% of the width, just
                        // below the lamp line. Each has a radius of 13% of the width and fades to
                        // transparent at its edge.
                        if (isReverse) {
                            val lampColor = Color(0xCCFFFFFF)
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(lampColor, Color.Transparent),
                                    center = Offset(w * 0.25f, lampY + h * 0.02f),
                                    radius = w * 0.13f,
                                ),
                                radius = w * 0.13f,
                                center = Offset(w * 0.25f, lampY + h * 0.02f),
                            )
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(lampColor, Color.Transparent),
                                    center = Offset(w * 0.75f, lampY + h * 0.02f),
                                    radius = w * 0.13f,
                                ),
                                radius = w * 0.13f,
                                center = Offset(w * 0.75f, lampY + h * 0.02f),
                            )
                        }
                        if (isBraking) {
                            // MODEL_Y_JUNIPER gets one wide rounded bar spanning 14% to 86% of the
                            // width, 7% of the height tall and centred on the lamp line. Every
                            // other model gets two round glows at 19% and 81% of the width.
                            if (carModel == TeslaCarModel.MODEL_Y_JUNIPER) {
                                drawRoundRect(
                                    color = Color(0x66FF1E34),
                                    topLeft = Offset(w * 0.14f, lampY - h * 0.035f),
                                    size = Size(w * 0.72f, h * 0.07f),
                                    cornerRadius = CornerRadius(14f, 14f),
                                )
                            } else {
                                val lampColor = Color(0x99FF1E34)
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(lampColor, Color.Transparent),
                                        center = Offset(w * 0.19f, lampY),
                                        radius = w * 0.16f,
                                    ),
                                    radius = w * 0.16f,
                                    center = Offset(w * 0.19f, lampY),
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(lampColor, Color.Transparent),
                                        center = Offset(w * 0.81f, lampY),
                                        radius = w * 0.16f,
                                    ),
                                    radius = w * 0.16f,
                                    center = Offset(w * 0.81f, lampY),
                                )
                            }
                            // Drawn for every model while braking: a short round-capped stroke
                            // near the top, from 36% to 64% of the width at 16% of the height. Its
                            // width is a fixed 3.2 px that does not scale with density.
                            drawLine(
                                color = Color(0xFFFF2438),
                                start = Offset(w * 0.36f, h * 0.16f),
                                end = Offset(w * 0.64f, h * 0.16f),
                                strokeWidth = 3.2f,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
            }
        }
    }

    // Tags need the transition past 0.35, the setting turned on and at least one reading present.
    // They then fade in over the remaining range; for example, t = 0.675 gives alpha 0.5.
    if (driveTransition.value > 0.35f && showTpms && hasAnyTpms) {
        val tpmsAlpha = ((driveTransition.value - 0.35f) / 0.65f).coerceIn(0f, 1f)
        // 차 이미지 아래로 살짝 내려 타이어와 가깝게 붙임
        val carDownShift = (stageH * 0.07f).coerceIn(10.dp, 26.dp)
        // 좌·우 타이어에 붙임 — 앞/뒤 바퀴 세로 여백
        val frontYOffset = (stageH * 0.16f).coerceIn(24.dp, 48.dp)
        // Offsets are stage fractions clamped to dp ranges. On a 200 dp tall stage the shift is 14
        // dp, the front offset 32 dp and the rear offset 44 dp. On a 500 dp stage all three hit
        // their caps of 26, 48 and 62 dp.
        val rearYOffset = (stageH * 0.22f).coerceIn(32.dp, 62.dp)
        // 유효 공기압 평균 대비 이상 휠 판단 — 경고용
        val validBars = listOfNotNull(tpmsFlBar, tpmsFrBar, tpmsRlBar, tpmsRrBar).filter { it > 0.5f }
        // Readings of 0.5 bar or less are left out of the average; for example, 2.4, 2.5, null and
        // 0.0 give 2.45. avgBar is null when no reading passes, and isWheelAbnormal judges each
        // wheel against it.
        val avgBar = if (validBars.isNotEmpty()) validBars.average().toFloat() else null
        val flWarn = isWheelAbnormal(avgBar, tpmsFlBar)
        val frWarn = isWheelAbnormal(avgBar, tpmsFrBar)
        val rlWarn = isWheelAbnormal(avgBar, tpmsRlBar)
        val rrWarn = isWheelAbnormal(avgBar, tpmsRrBar)
        // 경고만 표시 설정이면 이상 휠만 표시
        if (!tpmsShowWarningOnly || flWarn) {
            // Front-left tag. Bottom padding lifts it above the vertical centre, and the shared
            // offset moves the whole group down. Its warning style also turns on when the global
            // tpmsWarning is set, but only the per-wheel result decides whether it shows in
            // warning-only mode.
            TpmsCornerTag(
                bar = tpmsFlBar,
                warning = flWarn || tpmsWarning,
                unit = tirePressureUnit,
                palette = palette,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(y = carDownShift)
                    .padding(start = 4.dp, bottom = frontYOffset)
                    .graphicsLayer { alpha = tpmsAlpha },
            )
        }
        if (!tpmsShowWarningOnly || frWarn) {
            // Front-right tag, mirroring front-left but padded from the end edge.
            TpmsCornerTag(
                bar = tpmsFrBar,
                warning = frWarn || tpmsWarning,
                unit = tirePressureUnit,
                palette = palette,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(y = carDownShift)
                    .padding(end = 4.dp, bottom = frontYOffset)
                    .graphicsLayer { alpha = tpmsAlpha },
            )
        }
        if (!tpmsShowWarningOnly || rlWarn) {
            // Rear tags use top padding instead, which places them below the centre by
            // rearYOffset.
            TpmsCornerTag(
                bar = tpmsRlBar,
                warning = rlWarn || tpmsWarning,
                unit = tirePressureUnit,
                palette = palette,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(y = carDownShift)
                    .padding(start = 4.dp, top = rearYOffset)
                    .graphicsLayer { alpha = tpmsAlpha },
            )
        }
        if (!tpmsShowWarningOnly || rrWarn) {
            // Rear-right tag, mirroring rear-left from the end edge.
            TpmsCornerTag(
                bar = tpmsRrBar,
                warning = rrWarn || tpmsWarning,
                unit = tirePressureUnit,
                palette = palette,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(y = carDownShift)
                    .padding(end = 4.dp, top = rearYOffset)
                    .graphicsLayer { alpha = tpmsAlpha },
            )
        }
    }

    // TBT 가 활성 — 상단 폭넓은 카드(다음 회전까지 거리 + 차선 + 다음 회전).
    if (!tbtManeuver.isNullOrBlank()) {
        // The card is the last child, so it draws over the car and the tags. A missing distance
        // becomes 0 and a missing road name becomes an empty string, while the next manoeuvre and
        // the lanes are passed through as nullable. clickable is added only when a handler exists,
        // so without one the card has no click behaviour.
        TeslaTbtTopCard(
            maneuver = tbtManeuver,
            distanceM = tbtDistanceM ?: 0,
            roadName = tbtRoadName.orEmpty(),
            nextManeuver = nextTbtManeuver,
            nextDistanceM = nextTbtDistanceM,
            lanes = tbtLanes,
            palette = palette,
            compact = compact,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 2.dp, top = 0.dp, end = 2.dp)
                .then(
                    if (onTbtClick != null) Modifier.clickable { onTbtClick() } else Modifier,
                ),
        )
    } else if (!useRealtime3dModel && showClosureAlert && anyDoorOrTrunkOpen && !openClosuresLabel.isNullOrBlank()) {
        // Fallback badge shown when there is no guidance. It appears only on the 2D path, since
        // the 3D view gets the closure mask instead, and only with a non-blank label. The text is
        // shown as given, on one line.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ClusterColors.Red.copy(alpha = 0.90f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = openClosuresLabel,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/*
 * Provides three independent private helpers for drawing the car: one flags a tyre pressure
 * reading as abnormal, one turns a free-text closure label into a bitmask of openings, and one
 * maps a paint colour to a tint filter; they share no state and need no call order.
 */
/**
 * With a null average only the absolute limits apply; e.g. bar 2.9 against an average of 2.5
 * differs by 0.4 and is abnormal, while 2.7 against 2.5 is not.
 */
private fun isWheelAbnormal(avgBar: Float?, bar: Float?): Boolean {
    // 값이 없거나 0에 가까우면 판정하지 않음
    if (bar == null || bar <= 0.1f) return false

    // 절대 위험 기준 (2.48 bar 미만 / 3.30 bar 초과)
    if (bar < 2.48f || bar > 3.30f) return true

    // 평균 대비 편차 판정 (0.3 bar 이상 차이)
    return avgBar != null && abs(bar - avgBar) >= 0.3f
}

/**
 * Bits are 1 LF, 2 RF, 4 LR, 8 RR, 0x10 front hood and 0x20 trunk, and every matching rule ORs in
 * its bit, so "LF RR" yields 9.
 */
private fun parseClosureMask(label: String?): Int {
    val t = label.orEmpty()
    var mask = 0
    if (t.contains("운전석") || t.contains("앞좌") || t.contains("LF", ignoreCase = true)) mask = mask or 1
    if (t.contains("조수석") || t.contains("앞우") || t.contains("RF", ignoreCase = true)) mask = mask or 2
    if (t.contains("좌측 뒷문") || t.contains("뒷좌석 좌") || Regex("뒷좌(?!석\\s*우)").containsMatchIn(t) || t.contains("LR", ignoreCase = true)) mask = mask or 4
    if (t.contains("우측 뒷문") || t.contains("뒷좌석 우") || t.contains("뒷우") || t.contains("RR", ignoreCase = true)) mask = mask or 8
    if (t.contains("프렁크") || t.contains("본넷") || t.contains("후드") || t.contains("frunk", ignoreCase = true)) mask = mask or 0x10
    if (t.contains("트렁크") || t.contains("trunk", ignoreCase = true)) mask = mask or 0x20
    // 일치하는 항목이 없으면 운전석으로 간주
    return if (mask == 0) 1 else mask
}

/**
 * Pearl white returns null so the artwork is drawn untinted; every other colour multiplies each
 * pixel by its tint, which can only darken the base image.
 */
internal fun TeslaCarColor.to3dPaintColorFilter(): ColorFilter? {
    return when (this) {
        TeslaCarColor.PEARL_WHITE -> null
        TeslaCarColor.SOLID_BLACK -> ColorFilter.tint(Color(0xFF111317), BlendMode.Modulate)
        TeslaCarColor.STEALTH_GREY -> ColorFilter.tint(Color(0xFF4B515A), BlendMode.Modulate)
        TeslaCarColor.QUICKSILVER -> ColorFilter.tint(Color(0xFF9BA3AE), BlendMode.Modulate)
        TeslaCarColor.DEEP_BLUE -> ColorFilter.tint(Color(0xFF4B7AD0), BlendMode.Modulate)
        TeslaCarColor.ULTRA_RED -> ColorFilter.tint(Color(0xFFDF3B4A), BlendMode.Modulate)
        TeslaCarColor.GLACIER_BLUE -> ColorFilter.tint(Color(0xFF9AC5E4), BlendMode.Modulate)
        TeslaCarColor.MIDNIGHT_SILVER -> ColorFilter.tint(Color(0xFF3F444B), BlendMode.Modulate)
        TeslaCarColor.DIAMOND_BLACK -> ColorFilter.tint(Color(0xFF0D0F12), BlendMode.Modulate)
    }
}

/*
 * Renders a turn-by-turn guidance card for the driving cluster. A maneuver key is normalized, then
 * mapped to a Korean action label and a background color. The main row shows a white maneuver
 * icon, the formatted distance, the action label and the road name. A second row below appears
 * only when a next maneuver or lane data is given, and holds a chip for the next maneuver and a
 * lane strip. Icon and lane drawing are delegated to TbtManeuverIcon and TbtLaneGuidanceStrip, and
 * the same key is passed on to the icon.
 */
// Turn-by-turn top card: maneuver icon, distance, action text and road name,
// with an optional row for the next maneuver and lane guidance.
@Composable
fun TeslaTbtTopCard(
    maneuver: String,
    distanceM: Int,
    roadName: String,
    nextManeuver: String? = null,
    nextDistanceM: Int? = null,
    lanes: String? = null,
    palette: TeslaClusterPalette,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Uppercasing with Locale.US makes the match case-insensitive regardless of device locale, so
    // "left" and "Left" both hit the LEFT branch; the same key is passed to the main icon.
    val key = maneuver.trim().uppercase(Locale.US)
    // An ARRIVE step still more than 120 m away reads as "straight toward the destination"
    val isArriveFar = key == "ARRIVE" && distanceM > 120
    // Arrival, U-turn and highway entry or exit steps get the blue background, while turns and
    // straight get green. Any unknown key falls back to the straight label in green. For example,
    // "arrive" at 300 m takes the far label, and at 80 m it takes the near label, both on blue.
    val (actionText, solidBg) = when (key) {
        "ARRIVE" -> (if (isArriveFar) "목적지 방면 직진" else "목적지 부근") to Color(0xFF1D4ED8)
        "ROUNDABOUT" -> "회전교차로" to Color(0xFF0E6B47)
        "UTURN" -> "유턴" to Color(0xFF1D4ED8)
        "LEFT" -> "좌회전" to Color(0xFF0E6B47)
        "RIGHT" -> "우회전" to Color(0xFF0E6B47)
        "SLIGHT_LEFT" -> "왼쪽 방향" to Color(0xFF0E6B47)
        "SLIGHT_RIGHT" -> "오른쪽 방향" to Color(0xFF0E6B47)
        "SHARP_LEFT" -> "급좌회전" to Color(0xFF0E6B47)
        "SHARP_RIGHT" -> "급우회전" to Color(0xFF0E6B47)
        "HWY_IN_LEFT" -> "좌측 진입" to Color(0xFF1D4ED8)
        "HWY_IN_RIGHT" -> "고속도로 진입" to Color(0xFF1D4ED8)
        "EXIT_LEFT" -> "왼쪽 출구" to Color(0xFF1D4ED8)
        "EXIT_RIGHT" -> "오른쪽 출구" to Color(0xFF1D4ED8)
        else -> "직진" to Color(0xFF0E6B47)
    }

    // Distances of 1000 m or more show one decimal in km, so 2400 becomes "2.4km". Shorter
    // distances show whole meters with negatives clamped, so -5 becomes "0m". Locale.US keeps the
    // decimal point a dot.
    val distText = if (distanceM >= 1000) String.format(Locale.US, "%.1fkm", distanceM / 1000.0)
    else "${distanceM.coerceAtLeast(0)}m"

    val stroke = Color.White.copy(alpha = 0.24f)
    val shape = RoundedCornerShape(14.dp)
    // Compact mode shrinks the card height, icon box, paddings and font sizes together so the
    // layout keeps its proportions.
    val cardHeight = if (compact) 62.dp else 72.dp
    val arrowBoxSize = if (compact) 42.dp else 48.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clipping comes before the background so the solid fill follows the rounded corners. The
        // border is then drawn with the same shape on top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .clip(shape)
                .background(solidBg)
                .border(1.2.dp, stroke, shape)
                .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(arrowBoxSize)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                TbtManeuverIcon(key, Color.White, if (compact) 34.dp else 40.dp)
            }
            Spacer(Modifier.width(if (compact) 10.dp else 12.dp))
            // weight(1f) gives the text column whatever width remains after the icon box and
            // spacer. This bounded width is what lets long labels ellipsize instead of pushing
            // past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Bottom alignment sets the smaller action label on the baseline area of the large
                // distance figure. The distance never wraps, so only the action label gets
                // truncated when space runs out.
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Text(
                        distText,
                        color = Color.White,
                        fontSize = if (compact) 22.sp else 25.5.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = if (compact) 23.sp else 27.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        actionText,
                        color = Color.White.copy(alpha = 0.94f),
                        fontSize = if (compact) 15.sp else 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 1.dp),
                    )
                }
                // The road name is skipped when it is blank or identical to the action label, so
                // the same text is never shown twice.
                if (roadName.isNotBlank() && roadName != actionText) {
                    Spacer(Modifier.height(1.dp))
                    Text(
                        roadName,
                        color = Color.White.copy(alpha = 0.84f),
                        fontSize = if (compact) 13.5.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Null and blank both count as absent, so the secondary row and its top spacer appear only
        // when at least one of the two has content.
        val hasNext = !nextManeuver.isNullOrBlank()
        val hasLanes = !lanes.isNullOrBlank()
        if (hasNext || hasLanes) {
            Spacer(Modifier.height(3.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasNext) {
                    val nd = nextDistanceM
                    // A missing next distance yields empty text, and the chip then shows only the
                    // icon. Distances format like the main one, so 1500 becomes "1.5km".
                    val ndText = when {
                        nd == null -> ""
                        nd >= 1000 -> String.format(Locale.US, "%.1fkm", nd / 1000.0)
                        else -> "${nd}m"
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xE00F172A))
                            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The non-null assertion holds because hasNext already proved nextManeuver
                        // is neither null nor blank.
                        TbtManeuverIcon(nextManeuver!!, Color.White, if (compact) 17.dp else 20.dp)
                        if (ndText.isNotBlank()) {
                            Text(
                                ndText,
                                color = Color.White,
                                fontSize = if (compact) 12.sp else 13.5.sp,
                                fontWeight = FontWeight.ExtraBold,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
                if (hasLanes) {
                    // Likewise, hasLanes guarantees lanes is non-null here. Compact is forwarded
                    // so the strip scales with the card.
                    TbtLaneGuidanceStrip(lanes!!, compact)
                }
            }
        }
    }
}

/*
 * Draws a small rounded chip showing one tire's pressure, stored in bar and shown as whole psi or
 * one-decimal bar. One low-or-warning check sets the text color, fill and border together, so all
 * three turn red at once; otherwise palette colors are used. A null reading shows "--".
 */
/**
 * Tire pressure chip for one corner of the car. [bar] is the reading in bar; a reading below
 * 2.48 bar or a [warning] turns the chip red.
 */
@Composable
private fun TpmsCornerTag(bar: Float?, warning: Boolean, unit: TirePressureUnit = TirePressureUnit.PSI, palette: TeslaClusterPalette, modifier: Modifier = Modifier) {
    // A null reading is never low, so only a warning can make a missing value red.
    val low = bar != null && bar < 2.48f
    val fg = when {
        low || warning -> ClusterColors.Red
        else -> palette.textSecondary
    }
    // The red state uses a faint 16% alpha fill with a stronger 70% alpha border, keeping the
    // number readable.
    Box(
        modifier = modifier.clip(RoundedCornerShape(6.dp)).background(if (low || warning) ClusterColors.Red.copy(alpha = 0.16f) else palette.statusChipBg.copy(alpha = 0.78f)).border(
            0.7.dp, if (low || warning) ClusterColors.Red.copy(alpha = 0.7f) else palette.cardBorder, RoundedCornerShape(6.dp),
        ).padding(horizontal = 7.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            bar?.let {
                when (unit) {
                    // bar to psi
                    TirePressureUnit.PSI -> (14.50377f * it).roundToInt().toString()
                    // Locale.US keeps a dot separator on any device locale, so 2.46 shows as
                    // "2.5".
                    TirePressureUnit.BAR -> String.format(Locale.US, "%.1f", it)
                }
            } ?: "--",
            color = fg,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Paints the road-and-lights layer of the cluster's car view into a DrawScope. The road is a
 * trapezoid whose corners are fractions of the canvas size, filled with the palette's lane
 * colours. Exactly one overlay follows, and the checks run in a fixed order: neutral first, then
 * reverse, then forward. Every animated element derives its position from roadPhase modulo 1, so a
 * steadily rising phase loops seamlessly.
 */
// Road glow under the car: the road and lights layer at the current road phase, moving while the
// speed is above zero.
private fun DrawScope.drawStageGlow(
    palette: TeslaClusterPalette,
    isReverse: Boolean,
    isNeutral: Boolean,
    speedKmh: Int,
    roadPhase: MutableFloatState,
) {
    drawDriving3dRoadAndLights(palette, roadPhase.floatValue, isReverse, isNeutral, isMoving = speedKmh > 0)
}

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
