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
            isDark = palette.isDark(),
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
                                Color.Black.copy(alpha = if (palette.isDark()) 0.72f else 0.28f),
                                Color.Black.copy(alpha = if (palette.isDark()) 0.35f else 0.10f),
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
                                Color.Black.copy(alpha = if (palette.isDark()) 0.85f else 0.42f),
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
                            colors = listOf(Color.Black.copy(alpha = if (palette.isDark()) 0.82f else 0.38f), Color.Transparent),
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
            laneGuide = tbtLanes,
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
