/*
 * Draws a stateless Compose control panel that shows values from a SimulatorState and reports
 * every user change through the callbacks. It never changes state itself, so the caller must pass
 * updated state back in before any slider or chip moves. A chip row in the header picks the drive
 * input source. When GPS is selected, the panel stops after the header. Otherwise it shows speed
 * and battery sliders, chip groups for gear, speed limit and scenario, and a distance slider only
 * while a scenario other than NONE is selected.
 */
package kr.velvabex.cluster.ui.simulator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.engine.SimScenario
import kr.velvabex.cluster.engine.SimulatorState
import kr.velvabex.cluster.ui.theme.ClusterColors

/** 테스트용 입력 패널. 시뮬레이터 상태를 바꾸는 컨트롤. */
@Composable
fun SimulatorPanel(
    inputSource: DriveInputSource,
    simState: SimulatorState,
    onInputSourceChange: (DriveInputSource) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onGearChange: (Gear) -> Unit,
    onSpeedLimitChange: (Int?) -> Unit,
    onBatteryChange: (Int) -> Unit,
    onScenarioSelect: (SimScenario) -> Unit,
    onDistanceChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier order matters here: clip comes before background so the fill gets rounded
    // corners, the border is drawn on the same shape, and padding comes last so the content sits
    // inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ClusterColors.surface)
            .border(1.dp, ClusterColors.border, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 헤더 + 입력 소스 토글
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("테스트 시뮬레이터", color = ClusterColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip for each DriveInputSource entry, in enum order. Only GPS gets
                // the real-GPS label, so every other entry, including any added later, is labelled
                // as the simulator.
                DriveInputSource.entries.forEach { src ->
                    FilterChip(
                        selected = inputSource == src,
                        onClick = { onInputSourceChange(src) },
                        label = { Text(if (src == DriveInputSource.GPS) "실제 GPS" else "시뮬레이터", fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = ClusterColors.cyan,
                            selectedLabelColor = Color.Black,
                        ),
                    )
                }
            }
        }

        // GPS 입력일 때는 시뮬레이터 컨트롤을 표시하지 않음
        if (inputSource == DriveInputSource.GPS) return@Column

        // 속도
        Column {
            // The label sits at the left edge and the live value at the right edge, because
            // SpaceBetween pushes the two Texts apart.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("속도", color = ClusterColors.textSecondary, fontSize = 12.sp)
                Text("${simState.speedKmh} km/h", color = ClusterColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The slider is continuous, so it reports fractional floats. roundToInt rounds to the
            // nearest whole km/h, so 72.6 is sent as 73. The thumb follows simState.speedKmh, not
            // the drag position.
            Slider(
                value = simState.speedKmh.toFloat(),
                onValueChange = { onSpeedChange(it.roundToInt()) },
                valueRange = 0f..180f,
                colors = SliderDefaults.colors(
                    thumbColor = ClusterColors.cyan,
                    activeTrackColor = ClusterColors.cyan,
                ),
            )
        }

        // 배터리
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("테슬라 배터리", color = ClusterColors.textSecondary, fontSize = 12.sp)
                // The percentage text uses emerald to match this slider's thumb and track, which
                // sets it apart from the cyan speed value.
                Text("${simState.batteryPercent}%", color = ClusterColors.emerald, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The range is 0 to 100 percent, and drags are rounded the same way as speed.
            // roundToInt rounds halves upward, so 49.5 becomes 50 before onBatteryChange is
            // called.
            Slider(
                value = simState.batteryPercent.toFloat(),
                onValueChange = { onBatteryChange(it.roundToInt()) },
                valueRange = 0f..100f,
                colors = SliderDefaults.colors(
                    thumbColor = ClusterColors.emerald,
                    activeTrackColor = ClusterColors.emerald,
                ),
            )
        }

        // 기어
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("기어", color = ClusterColors.textSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip for each Gear entry, in enum order. The label puts gear.code
                // into a string template, so whatever type code has is shown through its string
                // form.
                Gear.entries.forEach { gear ->
                    FilterChip(
                        selected = simState.gear == gear,
                        onClick = { onGearChange(gear) },
                        label = { Text("${gear.code}", fontWeight = FontWeight.Bold) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = ClusterColors.cyan,
                            selectedLabelColor = Color.Black,
                        ),
                    )
                }
            }
        }

        // 제한속도
        Column {
            Text("제한속도", color = ClusterColors.textSecondary, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(4.dp))
            // FlowRow wraps these chips onto a new line when six of them do not fit the panel
            // width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The list is typed Int? so that null can stand for no limit beside the fixed
                // values. Selection uses ==, so a speedLimitKmh that is not in this list, such as
                // 90, leaves every chip unselected.
                listOf<Int?>(null, 50, 60, 80, 100, 110).forEach { lim ->
                    FilterChip(
                        selected = simState.speedLimitKmh == lim,
                        onClick = { onSpeedLimitChange(lim) },
                        label = { Text(if (lim == null) "없음" else "$lim", fontSize = 12.sp) },
                    )
                }
            }
        }

        // 이벤트 시나리오
        Column {
            Text("알림 시뮬레이션", color = ClusterColors.textSecondary, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each scenario chip gets its own selected colour. The when below is used as an
                // expression with no else branch, so adding a SimScenario entry breaks compilation
                // until a colour is added here.
                SimScenario.entries.forEach { sc ->
                    val activeColor = when (sc) {
                        SimScenario.NONE -> ClusterColors.cyan
                        SimScenario.CAMERA_NEAR -> ClusterColors.amber
                        SimScenario.SPEED_OVER -> ClusterColors.red
                        SimScenario.REST_AREA_NEAR -> ClusterColors.emerald
                    }
                    // The chip label comes from the scenario's label property rather than its enum
                    // name. Only the chip matching simState.scenario is shown as selected.
                    FilterChip(
                        selected = simState.scenario == sc,
                        onClick = { onScenarioSelect(sc) },
                        label = { Text(sc.label, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = activeColor,
                            selectedLabelColor = Color.Black,
                        ),
                    )
                }
            }
        }

        // 거리 슬라이더 (이벤트 있을 때)
        if (simState.scenario != SimScenario.NONE) {
            // This block appears only for an active scenario, so selecting NONE removes the
            // distance slider from the layout entirely.
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("남은 거리", color = ClusterColors.textSecondary, fontSize = 12.sp)
                    Text("${simState.remainingDistanceM} m", color = ClusterColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // Drags are reported as whole meters rounded from the float, within 50 to 2000.
                // The thumb follows simState.remainingDistanceM, so the caller's stored distance
                // decides where it is drawn.
                Slider(
                    value = simState.remainingDistanceM.toFloat(),
                    onValueChange = { onDistanceChange(it.roundToInt()) },
                    valueRange = 50f..2000f,
                    colors = SliderDefaults.colors(
                        thumbColor = ClusterColors.amber,
                        activeTrackColor = ClusterColors.amber,
                    ),
                )
            }
        }
    }
}
