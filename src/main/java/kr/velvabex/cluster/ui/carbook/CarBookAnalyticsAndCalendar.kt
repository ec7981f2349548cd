/*
 * Builds a rounded card summarising the vehicle's state from an instrument snapshot, the odometer
 * and a list of consumables. Battery percent and reported range give a full-charge range estimate,
 * which in turn gives a battery health figure when none is passed in. Tire pressures are converted
 * from bar to whole psi, and a pressure row appears only when at least one reading is usable. The
 * first two consumables whose names contain the tire or filter keyword each get a
 * remaining-distance line and a bar that turns red near the end of the interval.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kr.velvabex.cluster.carbook.CarBookPeriodSummary
import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.carbook.ChargingRecord
import kr.velvabex.cluster.carbook.ConsumableItem
import kr.velvabex.cluster.carbook.ExpenseCategory
import kr.velvabex.cluster.carbook.ExpenseRecord
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.trip.TripRecord
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * Groups digits with the Korean number locale, so 12345 becomes "12,345"; it is used for kilometre
 * figures as well.
 */
private fun fmtWon(v: Long): String {
    val s = NumberFormat.getNumberInstance(Locale.KOREA).format(v)
    return s
}

/**
 * Every derived value is computed from the parameters on each composition, and only the
 * tire-pressure converter and the consumable selection are kept with remember.
 */
@Composable
fun VehicleStatusSummaryCard(
    vehicleTitle: String,
    snapshot: InstrumentSnapshot,
    currentOdoKm: Int?,
    consumables: List<ConsumableItem>,
    nominalFullRangeKm: Int = 450,
    batteryHealthPct: Float? = null,
) {
    // Range extrapolated to a full charge; skipped below 5% where the estimate is unreliable.
    val fullRangeEstKm = run {
        // Example: 80% with 360 km reported gives 360 / 80 * 100 = 450 km for a full charge.
        val pct = snapshot.batteryPercent
        val range = snapshot.estimatedRangeKm
        if (pct == null || pct < 5 || range == null || range <= 0) null
        else (range.toDouble() / pct.toDouble() * 100.0).roundToInt()
    }
    // Without a reported health value, estimate it from the full-charge range against the nominal range.
    val resolvedSohPct: Float? = batteryHealthPct
        ?: fullRangeEstKm
            ?.takeIf { nominalFullRangeKm > 0 }
            ?.let { est -> (est.toFloat() / nominalFullRangeKm * 100f).coerceIn(50f, 100f) }

    // bar to psi; readings of 0.5 bar or less count as missing.
    val barToPsi: (Float?) -> Int? = remember {
        { bar -> bar?.takeIf { it > 0.5f }?.let { (it * 14.5038f).roundToInt() } }
    }

    // Example: 2.9 bar gives 2.9 * 14.5038 = 42.06, which rounds to 42 psi; a 0.3 bar reading
    // becomes null.
    val flPsi = barToPsi(snapshot.tpmsFlBar)
    val frPsi = barToPsi(snapshot.tpmsFrBar)
    val rlPsi = barToPsi(snapshot.tpmsRlBar)
    val rrPsi = barToPsi(snapshot.tpmsRrBar)

    // Recomputed only when the consumables list changes; it keeps list order and yields zero, one
    // or two items, so with no matching names no consumable rows are drawn.
    val topConsumables = remember(consumables) {
        consumables.filter { item ->
            item.name.contains("타이어") || item.name.contains("필터")
        }.take(2)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Rounded.DirectionsCar,
                    contentDescription = null,
                    tint = TeslaOem.blue,
                    modifier = Modifier.size(18.dp),
                )
                // A blank or whitespace-only title falls back to the fixed default label.
                Text(
                    text = if (vehicleTitle.isNotBlank()) vehicleTitle else "내 테슬라",
                    color = TeslaOem.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A null or zero odometer hides the cumulative distance instead of showing 0 km.
            if (currentOdoKm != null && currentOdoKm > 0) {
                Text(
                    "누적 ${fmtWon(currentOdoKm.toLong())} km",
                    color = TeslaOem.blueText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(TeslaOem.canvasBg)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("배터리 · 주행가능", color = TeslaOem.textMuted, fontSize = 11.sp)
                // Missing values show dashes, so the line keeps its shape when the snapshot is
                // incomplete.
                val pctStr = snapshot.batteryPercent?.let { "$it%" } ?: "--%"
                val rangeStr = snapshot.estimatedRangeKm?.let { "${it}km" } ?: "--km"
                Text(
                    "$pctStr · $rangeStr",
                    color = ClusterColors.emerald,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // This column is left out when no health value could be resolved, which includes a
            // battery under 5% with no health value passed in.
            resolvedSohPct?.let { soh ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("배터리 수명", color = TeslaOem.textMuted, fontSize = 11.sp)
                    // Locale.US fixes the decimal point as a period whatever the device locale, so
                    // 90 becomes "90.0%".
                    Text(
                        "%.1f%%".format(Locale.US, soh),
                        color = ClusterColors.cyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The full-charge column depends on the same estimate, so it is absent under the same
            // conditions.
            fullRangeEstKm?.let { est ->
                Column(horizontalAlignment = Alignment.End) {
                    Text("100% 완충 예상", color = TeslaOem.textMuted, fontSize = 11.sp)
                    Text(
                        "$est km",
                        color = TeslaOem.textPrimary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The row appears if any single tire reading is usable; tires without one are still passed
        // to their box as null, which keeps all four positions in place.
        if (flPsi != null || frPsi != null || rlPsi != null || rrPsi != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width evenly across the four boxes.
                TpmsMiniBox("전륜 좌(FL)", flPsi, Modifier.weight(1f))
                TpmsMiniBox("전륜 우(FR)", frPsi, Modifier.weight(1f))
                TpmsMiniBox("후륜 좌(RL)", rlPsi, Modifier.weight(1f))
                TpmsMiniBox("후륜 우(RR)", rrPsi, Modifier.weight(1f))
            }
        }

        for (item in topConsumables) {
            // Remaining distance comes from the item itself given the odometer, and a null here
            // switches the row to showing the interval instead.
            val remainingKm = item.remainingKm(currentOdoKm)
            // At or below 2000 km left, both the text and the bar turn red.
            val low = remainingKm != null && remainingKm <= 2000
            // The bar shows the share of the interval still left, clamped to 0..1; a progress
            // ratio of 0.7 gives 0.3, shown as 30%.
            val ratio = if (remainingKm != null) {
                (1f - item.progressRatio(currentOdoKm)).coerceIn(0f, 1f)
            } else {
                // With no remaining distance known, the bar is drawn full and not marked low.
                1f
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        item.name,
                        color = TeslaOem.textPrimary,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Example: 1500 km left at ratio 0.3 reads as remaining 1,500km (30%), in red
                    // because 1500 <= 2000.
                    val leftText = if (remainingKm != null) {
                        "잔여 ${fmtWon(remainingKm.toLong())}km (${(ratio * 100f).roundToInt()}%)"
                    } else {
                        "주기 ${fmtWon(item.intervalKm.toLong())}km"
                    }
                    Text(
                        leftText,
                        color = if (low) ClusterColors.red else TeslaOem.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // The progress lambda reads the same clamped ratio the text uses, so the bar and
                // the percentage always agree.
                LinearProgressIndicator(
                    progress = { ratio },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = if (low) ClusterColors.red else TeslaOem.blue,
                    trackColor = TeslaOem.border,
                )
            }
        }
    }
}

/*
 * Draws one compact tyre-pressure tile, and a single low-pressure flag switches its fill, border
 * and reading colour together.
 */
// Small tyre-pressure box with its label and reading; drawn in red when the pressure is below 38 PSI.
@Composable
private fun TpmsMiniBox(label: String, psi: Int?, modifier: Modifier = Modifier) {
    // A null reading is never counted as low, so a missing value keeps the neutral colours; for
    // example 37 is low and 38 is not.
    val low = psi != null && psi < 38
    // Clipping comes before the background so the tint fills only the rounded shape, and the
    // border reuses the same 8 dp shape so the outline and fill line up.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (low) ClusterColors.red.copy(alpha = 0.14f) else TeslaOem.canvasBg)
            .border(1.dp, if (low) ClusterColors.red else TeslaOem.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One line at most keeps a long label from wrapping.
        Text(label, color = TeslaOem.textMuted, fontSize = 9.5.sp, maxLines = 1)
        // A null reading shows as "--", while 32 shows as "32 PSI" in red.
        Text(
            psi?.let { "$it PSI" } ?: "--",
            color = if (low) ClusterColors.red else TeslaOem.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/*
 * Builds a spending-and-efficiency card for one year of car records, drawn as two cost-per-km
 * tiles above a twelve-bar chart with month labels. Monthly totals are taken straight from the
 * state's charging records and expenses. The per-km figures start from the period summary and are
 * recomputed from its totals once enough distance exists. Bars are scaled against the busiest
 * month. The selected month's bar and label are both highlighted, so the chart and the label row
 * must keep twelve slots in January-to-December order.
 */
/**
 * 전기차 1km당 충전비·총 차량유지비와 내연기관(138원/km 가정) 대비 절감률을 보여 주고,
 * 선택 연도의 충전·지출 기록(예산 제외 항목 제외)을 월별로 합산해 1~12월 [Canvas] 막대 차트로 표시하는 카드.
 */
@Composable
fun EvEfficiencyAndYearlyChartCard(
    selectedYm: YearMonth,
    summary: CarBookPeriodSummary,
    state: CarBookState,
) {
    val year = selectedYm.year
    // Month boundaries follow the device's time zone, so a record made near midnight at a month's
    // end can fall into a different month if the zone changes.
    val zone = ZoneId.systemDefault()

    // The list is recomputed only when the records, expenses or year change; picking another month
    // in the same year reuses it. Index 0 is January, and each month scans every record again, so
    // the work is twelve passes over both lists.
    val monthlyTotals = remember(state.chargingRecords, state.expenses, year) {
        (1..12).map { month ->
            val chargeCost = state.chargingRecords
                .filter { !it.excludeFromBudget }
                .filter {
                    // A charging session is dated by when it ended, so one that runs past midnight
                    // into a new month counts toward the later month.
                    val t = Instant.ofEpochMilli(it.endedAtMs).atZone(zone)
                    t.year == year && t.monthValue == month
                }
                .sumOf { it.costWon + it.congestionFeeWon }
            val expenseCost = state.expenses
                .filter { !it.excludeFromBudget }
                .filter {
                    val t = Instant.ofEpochMilli(it.dateEpochMs).atZone(zone)
                    t.year == year && t.monthValue == month
                }
                .sumOf { it.amountWon }
            chargeCost + expenseCost
        }
    }
    val yearlyTotalWon = monthlyTotals.sum()
    // The list always has twelve entries, so maxOrNull only guards the type. Raising the maximum
    // to at least 1 keeps the bar ratio from dividing by zero in an all-zero year, where every
    // ratio becomes 0.
    val maxMonthWon = (monthlyTotals.maxOrNull() ?: 1L).coerceAtLeast(1L)

    // 주행 거리와 충전량 기준 추정 거리(kWh당 5.8km) 중 큰 값
    val totalRealDistKm = max(
        summary.distanceKm,
        if (summary.totalChargeKwh > 1.0) summary.totalChargeKwh * 5.8 else 0.0,
    )

    // This needs at least 10 km of distance so a tiny distance cannot produce a huge rate;
    // otherwise the summary's own value is used, which may be null. Example: 50,000 won over a 400
    // km divisor rounds to 125 won/km.
    val dynamicChargePerKm = if (
        summary.totalChargeCostWon > 0L && totalRealDistKm >= 10.0
    ) {
        (summary.totalChargeCostWon / totalRealDistKm).roundToInt()
    } else {
        summary.chargingCostPerKmWon
    }

    // This uses the same rule as the charging rate, but divides the summary's total cost, so it is
    // never below the charge-only rate when both are computed here.
    val dynamicTotalPerKm = if (
        summary.totalCostWon > 0L && totalRealDistKm >= 10.0
    ) {
        (summary.totalCostWon / totalRealDistKm).roundToInt()
    } else {
        summary.totalCostPerKmWon
    }

    // Example: 40 won/km gives (138 − 40) / 138 × 100 = 71.0, shown as 71%. Rates above 138 would
    // give a negative value and are clamped to 0, and near-zero rates are capped at 95. The result
    // is null whenever the charging rate is null.
    val savingsPct = dynamicChargePerKm?.let { perKm ->
        val gasolinePerKm = 138.0
        (((gasolinePerKm - perKm) / gasolinePerKm) * 100.0).roundToInt().coerceIn(0, 95)
    }

    val barSelected = Color(0xFF3E6AE1)
    val barFill = Color(0xFF10B981).copy(alpha = 0.72f)
    val barDim = Color(0xFF334155).copy(alpha = 0.35f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.BarChart,
                    contentDescription = null,
                    tint = ClusterColors.emerald,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = "전기차 효율 분석 · ${year}년 추이",
                    color = TeslaOem.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The header total is the sum of all twelve monthly bars, so it shares their budget
            // filter and time-zone bucketing.
            Text(
                text = "연간 ${fmtWon(yearlyTotalWon)}원",
                color = TeslaOem.blueText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(TeslaOem.canvasBg)
                    .padding(10.dp),
            ) {
                Text("1km당 전기 충전비", color = TeslaOem.textMuted, fontSize = 10.5.sp)
                // A null rate shows the data-collecting placeholder instead of a number.
                Text(
                    text = dynamicChargePerKm?.let { "${it}원/km" } ?: "데이터 수집 중",
                    color = ClusterColors.emerald,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The savings line only appears when a charging rate exists, because savingsPct is
                // derived from it.
                Text(
                    text = savingsPct?.let { "내연기관 대비 약 $it% 절감" } ?: "주행·충전 기록 누적 시 산출",
                    color = TeslaOem.textSecondary,
                    fontSize = 10.sp,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(TeslaOem.canvasBg)
                    .padding(10.dp),
            ) {
                Text("1km당 총 차량유지비", color = TeslaOem.textMuted, fontSize = 10.5.sp)
                Text(
                    text = dynamicTotalPerKm?.let { "${it}원/km" } ?: "데이터 수집 중",
                    color = TeslaOem.blueText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "충전비 + 통행료 + 정비 합산",
                    color = TeslaOem.textSecondary,
                    fontSize = 10.sp,
                )
            }
        }

        // ── 연간 12개월 소형 차트 ─────────────────────────────────────
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp)
                .padding(top = 4.dp),
        ) {
            // Each month gets one twelfth of the width, and its bar fills 56% of that slot,
            // centred by the offset computed below.
            val slotW = size.width / 12f
            val barW = slotW * 0.56f
            monthlyTotals.forEachIndexed { i, total ->
                val ratio = (total.toFloat() / maxMonthWon).coerceIn(0f, 1f)
                // Minimum heights keep every slot visible: at least 6 px for a month with
                // spending, and a 2 px stub for an empty month. Example: 10,000 won against a
                // 200,000 won maximum gives a ratio of 0.05, about 4 px on an 80 px canvas, which
                // is raised to 6.
                val h = (size.height * ratio).coerceAtLeast(if (total > 0L) 6f else 2f)
                val left = i * slotW + (slotW - barW) / 2f
                // Canvas y grows downward, so bars are anchored to the bottom edge by subtracting
                // their height.
                val topY = size.height - h
                // The selected month takes the highlight colour first, even when its total is
                // zero; other months are filled or dimmed by whether they have spending.
                val barColor = when {
                    i + 1 == selectedYm.monthValue -> barSelected
                    total > 0L -> barFill
                    else -> barDim
                }
                drawRoundRect(
                    color = barColor,
                    topLeft = Offset(left, topY),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(6f, 6f),
                )
            }
        }
        // ── 월 레이블 ─────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            (1..12).forEach { m ->
                Text(
                    text = "${m}월",
                    color = if (m == selectedYm.monthValue) TeslaOem.blueText else TeslaOem.textMuted,
                    fontSize = 9.5.sp,
                    fontWeight = if (m == selectedYm.monthValue) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/*
 * Shows one month of car-book activity as a Sunday-first calendar grid with a drill-down list for
 * a tapped day. Charging records and expenses from the book state are filtered to the selected
 * month by their timestamps in the device's time zone. They are then bucketed into maps keyed by
 * day of month, along with the month's trips. The grid reads those maps to draw per-day totals and
 * a trip dot. Tapping a cell stores the day in local state, and the detail section reads the same
 * maps to list that day's entries, with trip rows handing the tapped trip to the caller's
 * callback.
 */
// Monthly calendar card: groups the month's charging, expense and trip records by day and
// draws the day grid and the detail list for the selected day.
@Composable
fun MonthlyCarBookCalendarCard(
    selectedYm: YearMonth,
    state: CarBookState,
    monthTrips: List<TripRecord>,
    onClickTrip: (TripRecord) -> Unit
) {
    // Every epoch-millisecond timestamp below becomes a calendar date through this zone. A record
    // near midnight UTC can therefore fall on a different day, or month, depending on the device
    // setting.
    val zone = ZoneId.systemDefault()

    // Checks both year and month, so the same month in another year is rejected.
    val inMonth = { epochMs: Long ->
        val d = Instant.ofEpochMilli(epochMs).atZone(zone)
        d.year == selectedYm.year && d.monthValue == selectedYm.monthValue
    }

    // Returns only the day number (1 to 31). Callers must already have restricted records to one
    // month, or days from different months share a key.
    val dayOf = { epochMs: Long ->
        Instant.ofEpochMilli(epochMs).atZone(zone).dayOfMonth
    }

    // 1. 달력 기본 구조 계산 (1일의 시작 요일 등)
    val daysInMonth = selectedYm.lengthOfMonth()
    // Anchors the grid: the weekday of the 1st decides how many blank cells come before it.
    val firstDayOfMonth = selectedYm.atDay(1)
    // DayOfWeek.value runs Monday=1 to Sunday=7, so taking it modulo 7 maps Sunday to 0 and Monday
    // to 1. For a month starting on Wednesday (value 3) this gives 3 leading blanks, matching the
    // Sunday-first header below.
    val firstDayOfWeekSun0 = firstDayOfMonth.dayOfWeek.value % 7 // 일요일부터 시작하도록 0(일)~6(토)로 계산

    // 2. 월별 데이터를 일자별 Map으로 분류
    val chargeByDay = remember(state.chargingRecords, selectedYm) {
        // The filtering and grouping rerun only when the records list or the month changes, not on
        // every recomposition. Charges are placed by the day they ended, not the day they started.
        state.chargingRecords.filter { inMonth(it.endedAtMs) }.groupBy { dayOf(it.endedAtMs) }
    }
    val expenseByDay = remember(state.expenses, selectedYm) {
        // Expenses use their own date field, so an expense and a charge from the same moment land
        // on the same day.
        state.expenses.filter { inMonth(it.dateEpochMs) }.groupBy { dayOf(it.dateEpochMs) }
    }
    // Trips are grouped as given, with no month check here, so only the day of month of endedAtMs
    // decides the cell.
    val tripsByDay = remember(monthTrips, selectedYm) {
        monthTrips.groupBy { dayOf(it.endedAtMs) }
    }

    // 선택된 날짜 (null = 선택 없음, 1~31 = 특정 일자 상세 보기)
    var selectedDay by remember(selectedYm) { mutableStateOf<Int?>(null) }

    // The selected day is remembered per month, so switching selectedYm clears any open detail
    // view.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 헤더 타이틀
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon and title are kept in an inner row so SpaceBetween pushes the colour legend to
            // the far right.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The null content description marks the icon as decorative.
                Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(18.dp), tint = TeslaOem.blue)
                Text(
                    "${selectedYm.year}년 ${selectedYm.monthValue}월 달력",
                    color = TeslaOem.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold
                )
            }
            // The legend colours match the emerald charge totals and red expense totals drawn
            // inside the day cells.
            Text("초록: 충전 · 빨강: 지출", color = TeslaOem.textMuted, fontSize = 10.5.sp)
        }

        // 요일 헤더 (일 ~ 토)
        Row(modifier = Modifier.fillMaxWidth()) {
            // Index 0 is Sunday, matching the zero-based offset computed for the 1st, so header
            // columns line up with grid columns.
            listOf("일", "월", "화", "수", "목", "금", "토").forEachIndexed { index, day ->
                val dayColor = when (index) {
                    0 -> ClusterColors.red
                    6 -> TeslaOem.blueText
                    else -> TeslaOem.textMuted
                }
                Text(
                    text = day,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = dayColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 달력 본체 (행 x 열 = 7)
        val totalCells = daysInMonth + firstDayOfWeekSun0
        // Ceiling division by 7. Example: 31 days with 6 leading blanks gives 37 cells, and
        // (37+6)/7 = 6 rows. A 28-day month starting on Sunday gives exactly 4 rows.
        val totalRows = (totalCells + 6) / 7 // 올림

        // 오늘 해당일 표시용
        val today = LocalDate.now()

        // Each row is a fixed 7 cells, and every cell gets weight 1, so the columns stay equal
        // width even when some are blank spacers.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (row in 0 until totalRows) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    for (col in 0..6) {
                        // Cells are numbered row-major from 0, across the whole grid.
                        val cellIndex = row * 7 + col
                        // Shifts the cell index by the blank offset. With 3 blanks, cells 0 to 2
                        // give days -2 to 0, and cell 3 gives day 1.
                        val day = cellIndex - firstDayOfWeekSun0 + 1

                        // Catches both the leading blanks (day 0 or less) and the trailing cells
                        // past the month's last day.
                        if (day !in 1..daysInMonth) {
                            // 빈 칸
                            Spacer(modifier = Modifier.weight(1f).height(46.dp))
                        } else {
                            // 일자 셀 데이터 추출
                            val dayCharges = chargeByDay[day].orEmpty()
                            // Missing map keys become empty lists, so days without records still
                            // render with zero totals.
                            val dayExpenses = expenseByDay[day].orEmpty()
                            val dayTrips = tripsByDay[day].orEmpty()

                            // A day's charge total includes the congestion fee on top of the
                            // charging cost. The detail list sums the same two fields.
                            val totalChargeWon = dayCharges.sumOf { it.costWon + it.congestionFeeWon }
                            val totalExpenseWon = dayExpenses.sumOf { it.amountWon }
                            val hasTrip = dayTrips.isNotEmpty()

                            // Compares against the device's current date, so "today" is
                            // highlighted only when the displayed month is the current month.
                            val isToday = today.year == selectedYm.year &&
                                    today.monthValue == selectedYm.monthValue &&
                                    today.dayOfMonth == day

                            // The selected day is an Int and not a date, which is safe because the
                            // selection is reset whenever the month changes.
                            val isSelected = selectedDay == day

                            // Selection wins over today when both apply, so a selected today cell
                            // shows the blue tint.
                            val bgColor = when {
                                isSelected -> TeslaOem.blue.copy(alpha = 0.22f)
                                isToday -> TeslaOem.activePill.copy(alpha = 0.55f)
                                else -> TeslaOem.canvasBg
                            }
                            // The selected cell and today's cell both get the thicker border, but
                            // only the selected cell's border is blue.
                            val borderWidth = if (isSelected || isToday) 1.dp else 0.5.dp
                            val borderColor = if (isSelected) TeslaOem.blue else TeslaOem.border

                            // 날짜 폰트 색상
                            val dayLabelColor = when {
                                isSelected -> TeslaOem.blueText
                                // Column 0 is Sunday and column 6 is Saturday because the grid is
                                // Sunday-first. The selected state overrides these weekend
                                // colours.
                                col == 0 -> ClusterColors.red
                                col == 6 -> TeslaOem.blueText
                                else -> TeslaOem.textPrimary
                            }

                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(bgColor)
                                    .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Tapping the already selected day closes the detail view,
                                        // and tapping another day moves the selection.
                                        selectedDay = if (selectedDay == day) null else day
                                    }
                                    .padding(horizontal = 2.dp, vertical = 3.dp),
                                verticalArrangement = Arrangement.SpaceBetween,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // 상단: 날짜 숫자와 주행 마커
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // The date number is bold for today or the selected day and
                                    // medium weight otherwise.
                                    Text(
                                        text = day.toString(),
                                        color = dayLabelColor,
                                        fontSize = 11.sp,
                                        fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Medium
                                    )
                                    // Trips show only as a dot with no count or distance. The
                                    // counts and distances appear in the detail list.
                                    if (hasTrip) {
                                        // 작은 파란색 주행 점 표시
                                        Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(TeslaOem.blue))
                                    }
                                }

                                // 하단: 충전/지출 요약 금액 표시
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Zero-total days draw no line, which keeps small cells
                                    // uncluttered.
                                    if (totalChargeWon > 0L) {
                                        // Integer division truncates. 25,000 won shows "2만", 9,500
                                        // shows "9k", and 800 shows "0k".
                                        val prettyText = if (totalChargeWon >= 10000) "${totalChargeWon / 10000}만" else "${totalChargeWon / 1000}k"
                                        Text(
                                            text = prettyText,
                                            color = ClusterColors.emerald,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                    // Expenses use the same abbreviation rule with a leading
                                    // minus, so 12,300 won shows "-1만".
                                    if (totalExpenseWon > 0L) {
                                        // Expense amounts are summed across all categories for the
                                        // day, with no per-category split in the cell.
                                        val prettyText = if (totalExpenseWon >= 10000) "-${totalExpenseWon / 10000}만" else "-${totalExpenseWon / 1000}k"
                                        Text(
                                            text = prettyText,
                                            color = ClusterColors.red,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 선택된 일자의 상세 내역 표시 리스트 (Drill-down 상세 뷰)
        selectedDay?.let { day ->
            val dayCharges = chargeByDay[day].orEmpty()
            // The detail list reads the same per-day maps as the grid, so its counts always agree
            // with the cell that was tapped.
            val dayExpenses = expenseByDay[day].orEmpty()
            val dayTrips = tripsByDay[day].orEmpty()

            // The divider and header appear only while a day is selected, and the card grows
            // downward to fit them.
            HorizontalDivider(color = TeslaOem.border, modifier = Modifier.padding(vertical = 4.dp))
            // Each count is the size of that day's bucket. Trips are counted even though the grid
            // only shows a dot for them.
            Text(
                text = "${selectedYm.monthValue}월 ${day}일 내역 (충전 ${dayCharges.size} · 지출 ${dayExpenses.size} · 주행 ${dayTrips.size})",
                color = TeslaOem.blueText, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )

            // The message appears only when all three buckets are empty, for example after tapping
            // a day with no records.
            if (dayCharges.isEmpty() && dayExpenses.isEmpty() && dayTrips.isEmpty()) {
                Text("해당 날짜에 기록된 내역이 없습니다.", color = TeslaOem.textMuted, fontSize = 11.5.sp)
            } else {
                // 충전 내역
                dayCharges.forEach { c ->
                    Text(
                        "⚡ ${c.stationName} · +${c.energyAddedKwh}kWh · ${fmtWon(c.costWon + c.congestionFeeWon)}원",
                        color = ClusterColors.emerald, fontSize = 11.5.sp
                    )
                }
                // 기타 지출 내역
                dayExpenses.forEach { e ->
                    Text(
                        "💳 [${e.category.label}] ${e.title} · -${fmtWon(e.amountWon)}원",
                        color = TeslaOem.textPrimary, fontSize = 11.5.sp
                    )
                }
                // 주행 내역 (클릭 시 onClickTrip 호출)
                dayTrips.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(TeslaOem.canvasBg)
                            .clickable { onClickTrip(t) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null or blank destination falls back to a generic trip label. Long
                        // names are cut to one line with an ellipsis, and the weight keeps the
                        // chevron visible.
                        Text(
                            "🚗 ${t.destination?.takeIf { it.isNotBlank() } ?: "주행 기록"} (${t.distanceKm}km)",
                            color = TeslaOem.textPrimary, fontSize = 11.5.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // The chevron is decorative; the whole row, not the icon, handles the tap.
                        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), tint = TeslaOem.textMuted)
                    }
                }
            }
        }
    }
}

/*
 * Renders a card of monthly fixed expenses and installments, plus a full-screen repayment schedule
 * for one installment whose rounds can be marked paid or unpaid. The card keeps two pieces of
 * local UI state: whether the add dialog is open, and which installment's schedule is shown.
 * Tapping an installment row stores that item as the schedule target, which opens
 * InstallmentScheduleSheet. The sheet builds rows with buildAmortizationSchedule and reports each
 * tapped round through onToggleRound. The card turns that round into an updated copy of the target
 * and hands it to onUpdate, so persisting the change is left to the caller.
 */
/**
 * Stateless toward the expense list: adding, updating and deleting all go out through the
 * callbacks, and the list shown is whatever the caller passes back in fixedExpenses.
 */
@Composable
fun InstallmentAndFixedExpenseCard(
    fixedExpenses: List<MonthlyFixedExpense>,
    onAdd: (MonthlyFixedExpense) -> Unit,
    onUpdate: (MonthlyFixedExpense) -> Unit,
    onDelete: (String) -> Unit
) {
    // Survives recomposition only through remember, so the add dialog closes if this card leaves
    // composition.
    var showAddDialog by remember { mutableStateOf(false) }
    // Holds the item taken at tap time, replaced by each toggled copy; a non-null value keeps the
    // schedule sheet shown until it is cleared.
    var scheduleTarget by remember { mutableStateOf<MonthlyFixedExpense?>(null) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("💳", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                // The weight makes the title take the leftover width, which pushes the add link to
                // the right edge.
                Text("할부 · 고정지출", fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("+ 추가", fontSize = 11.sp, color = AmberCb,
                    modifier = Modifier.clickable { showAddDialog = true })
            }
            Text("할부금이나 정기납부를 등록하면 매달 지출에서 자동 차감됩니다",
                fontSize = 10.sp, color = Stone500)

            // With an empty list, a placeholder message replaces the rows, with equal 20dp gaps
            // above and below.
            if (fixedExpenses.isEmpty()) {
                Spacer(Modifier.height(20.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("등록된 할부·고정지출이 없습니다", fontSize = 11.sp, color = Stone500)
                        Spacer(Modifier.height(4.dp))
                        Text("할부금과 정기 납부를 등록하세요", fontSize = 9.sp, color = Stone400)
                    }
                }
                Spacer(Modifier.height(20.dp))
            } else {
                Spacer(Modifier.height(8.dp))
                // Only installment rows react to taps; for fixed bills the clickable body does
                // nothing.
                fixedExpenses.forEachIndexed { idx, item ->
                    val isInstallment = item.category == ExpenseCategory.INSTALLMENT
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { if (isInstallment) scheduleTarget = item }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(6.dp).clip(CircleShape)
                            .background(if (isInstallment) AmberCb else Color(0xFF3B6FB5)))
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.name, fontWeight = FontWeight.Medium, fontSize = 12.sp)
                            if (isInstallment) {
                                val paid = item.paidRounds.size
                                // Integer percentage rounded down, e.g. 7 of 24 rounds gives 700 /
                                // 24 = 29; a totalMonths of 0 yields 0 rather than dividing by
                                // zero.
                                val pct = if (item.totalMonths > 0) paid * 100 / item.totalMonths else 0
                                Text(
                                    "${item.totalMonths}개월 · 매월 ${java.text.NumberFormat.getNumberInstance(java.util.Locale.KOREA).format(item.amountWon)}원" +
                                        " · 회차 ${paid}/${item.totalMonths}" +
                                        (if (item.interestRatePct > 0) " · 연 ${item.interestRatePct}%" else ""),
                                    fontSize = 9.sp, color = Stone500
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Stone100)) {
                                        // The inner bar's width fraction is pct / 100, so 29%
                                        // fills 0.29 of the track.
                                        Box(Modifier.fillMaxWidth(pct / 100f).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(AmberCb))
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    Text("${pct}%", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = AmberCb)
                                }
                            } else {
                                // Fixed bills show their billing day and amount in place of the
                                // round counter and progress bar.
                                Text("매달 ${item.billingDay}일 · ${java.text.NumberFormat.getNumberInstance(java.util.Locale.KOREA).format(item.amountWon)}원",
                                    fontSize = 9.sp, color = Stone500)
                            }
                        }
                        Text("${java.text.NumberFormat.getNumberInstance(java.util.Locale.KOREA).format(item.amountWon)}원",
                            fontWeight = FontWeight.Bold, fontSize = 12.sp,
                            modifier = Modifier.padding(end = 6.dp))
                        // Deletion passes only the id; the row disappears once the caller drops
                        // the item from fixedExpenses.
                        Text("✕", fontSize = 10.sp, color = Stone400,
                            modifier = Modifier.clickable { onDelete(item.id) })
                    }
                    // Dividers go only between rows, never after the last one.
                    if (idx < fixedExpenses.lastIndex) HorizontalDivider(color = Stone100, thickness = 0.5.dp)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // Adding closes the dialog right after onAdd, and dismissing closes it without adding.
    if (showAddDialog) {
        AddInstallmentDialog(
            onSave = { expense -> onAdd(expense); showAddDialog = false },
            onDismiss = { showAddDialog = false }
        )
    }

    // Each toggle flips one round against the latest paidRounds: a round already present is removed,
    // an absent one is added, and the resulting copy goes to onUpdate.
    scheduleTarget?.let { target ->
        InstallmentScheduleSheet(
            item = target,
            onToggleRound = { round ->
                val current = scheduleTarget ?: target
                val updated = current.copy(
                    paidRounds = if (round in current.paidRounds) current.paidRounds - round
                                 else current.paidRounds + round
                )
                onUpdate(updated)
                scheduleTarget = updated
                // 모두 납부된 경우 자동으로 즉시 종료
                if (updated.paidRounds.size >= target.totalMonths) {
                    // The check counts the updated set, so the tap that brings paid rounds up to
                    // totalMonths also clears the target and closes the sheet.
                    scheduleTarget = null
                }
            },
            onDismiss = { scheduleTarget = null }
        )
    }
}


/**
 * 원리금 균등상환 스케줄 빌드.
 *   - 원금 입력 O : 매월 (원금 + 이자) 균등  → 매월 같은 금액
 *   - 원금 입력 X : 지출액 모드 — 매월 amountWon 동일, 잔액/원금만 시뮬레이션
 */
private fun buildAmortizationSchedule(item: MonthlyFixedExpense): List<AmortizationRow> {
    /**
     * Round count is clamped to 1..120, so 0 months builds one row and 200 months builds 120.
     */
    val n = item.totalMonths.coerceIn(1, 120)
    /**
     * Without a principal, the principal is taken as the monthly amount times the rounds, e.g.
     * 300,000 × 12 = 3,600,000.
     */
    val principal = if (item.principalWon > 0) item.principalWon else item.amountWon * n
    val annualPct = item.interestRatePct
    /**
     * The annual percentage becomes a monthly fraction, e.g. 6% → 0.06 / 12 = 0.005.
     */
    val monthlyRate = annualPct / 100.0 / 12.0
    /**
     * startYm must parse as an ISO year-month ("yyyy-MM"); anything else, including blank, starts
     * the schedule at the current month.
     */
    val startYm = runCatching { YearMonth.parse(item.startYm) }.getOrElse { YearMonth.now() }

    // 매월 납입액 결정
    val monthlyPayment: Long = if (monthlyRate > 0 && item.principalWon > 0) {
        // 원리금 균등: A = P * r(1+r)^n / ((1+r)^n - 1)
        val r = monthlyRate
        // Worked example: P = 1,200,000, r = 0.01, n = 12 gives pow ≈ 1.126825 and A ≈ 1,200,000 ×
        // 0.01126825 / 0.126825 ≈ 106,619 per month.
        val pow = Math.pow(1 + r, n.toDouble())
        (principal * (r * pow) / (pow - 1)).roundToLong()
    } else {
        // 지출액 모드 또는 무이자
        if (item.amountWon > 0) item.amountWon else (principal / n)
    }

    /**
     * The balance stays a double through the loop and is rounded only when it is stored in a row.
     */
    var balance = principal.toDouble()
    val rows = mutableListOf<AmortizationRow>()
    for (i in 1..n) {
        val ym = startYm.plusMonths((i - 1).toLong())
        // Interest is charged on the balance left after the previous round, e.g. 1,200,000 × 0.01
        // = 12,000 in round 1 of the example above.
        val interestP = if (monthlyRate > 0) (balance * monthlyRate).roundToLong() else 0L
        // The principal part is the payment minus the interest (106,619 − 12,000 = 94,619 in round
        // 1). The last round instead takes the whole remaining balance, so rounding drift is
        // cleared. The floor at 0 stops a negative principal part when interest exceeds the
        // payment.
        val postP = (if (i == n) balance.roundToLong() else (monthlyPayment - interestP)).coerceAtLeast(0L)
        // Because the last round uses the balance, its payment can differ slightly from
        // monthlyPayment.
        val actualPayment = postP + interestP
        // Flooring at zero keeps later rounds from showing a negative remaining balance.
        balance = (balance - postP).coerceAtLeast(0.0)
        rows.add(AmortizationRow(
            round = i,
            ymLabel = String.format(java.util.Locale.US, "%02d.%02d.%02d",
                ym.year % 100, ym.monthValue, item.billingDay.coerceIn(1, 28)),
            paymentWon = actualPayment,
            principalPartWon = postP,
            interestPartWon = interestP,
            remainingPrincipalWon = balance.roundToLong()
        ))
    }
    /**
     * The list always holds exactly n rows, numbered 1..n.
     */
    return rows
}

/**
 * Full-screen view of one installment: summary totals, a bulk paid/unpaid action and a tappable
 * row per round.
 */
@Composable
private fun InstallmentScheduleSheet(
    item: MonthlyFixedExpense,
    onToggleRound: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // paidRounds is deliberately not a key, because the schedule's amounts do not depend on which
    // rounds are paid.
    val schedule = remember(item.principalWon, item.totalMonths, item.interestRatePct, item.amountWon, item.startYm, item.billingDay) {
        buildAmortizationSchedule(item)
    }
    val totalPayment = schedule.sumOf { it.paymentWon }
    val totalInterest = schedule.sumOf { it.interestPartWon }
    val paidCount = item.paidRounds.size
    // The unpaid total sums the rows whose round is absent from paidRounds, and the paid total
    // shown below is the overall total minus this.
    val remainPayment = schedule.filter { it.round !in item.paidRounds }.sumOf { it.paymentWon }

    // Turning off the platform default width lets the surface fill the whole screen instead of the
    // standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // 전체 화면 사용
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(Modifier.fillMaxSize()) {
                // 핸들바
                Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                    Box(Modifier.width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Stone300))
                }
                // 본문 스크롤
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
                ) {
                    // 헤더
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("📊 ${item.name} · 할부 상세",
                                fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Text(
                                "원금 ${fmtWon(item.principalWon)}원 " +
                                "(${item.totalMonths}개월" +
                                (if (item.interestRatePct > 0) " · 연 ${item.interestRatePct}%" else "") +
                                ")",
                                fontSize = 10.sp, color = Stone500
                            )
                        }
                        // The counter compares the number of paid rounds with totalMonths, not
                        // with the clamped schedule length.
                        Text("지급 완료 $paidCount/${item.totalMonths}",
                            fontSize = 10.sp, fontWeight = FontWeight.Bold, color = AmberCb,
                            modifier = Modifier.padding(end = 4.dp))
                        // The close mark calls the same onDismiss as a back press or an outside
                        // tap.
                        Text("✕", fontSize = 16.sp, color = Stone500,
                            modifier = Modifier.clickable { onDismiss() }.padding(8.dp))
                    }
                    Spacer(Modifier.height(10.dp))

                    // 요약 카드
                    Surface(shape = RoundedCornerShape(8.dp), color = AmberCb.copy(alpha = 0.1f)) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                            InstallmentSummaryCell("총 납부액", "${fmtWon(totalPayment)}원", Color(0xFF1C1917))
                            InstallmentSummaryCell("총 이자", "${fmtWon(totalInterest)}원", Color(0xFFC2410C))
                            InstallmentSummaryCell("완납", "${fmtWon(totalPayment - remainPayment)}원", Color(0xFF4A7C3F))
                            InstallmentSummaryCell("잔여", "${fmtWon(remainPayment)}원", AmberCb)
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // 전체 완납 액션
                    val allPaid = paidCount >= item.totalMonths
                    // Border and label colour switch on allPaid: red for reverting everything,
                    // green for marking everything paid.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .border(
                                1.dp,
                                if (allPaid) Color(0xFFEF4444) else Color(0xFF4A7C3F),
                                RoundedCornerShape(6.dp)
                            )
                            .clickable {
                                // In revert mode it calls onToggleRound for every round currently
                                // paid; otherwise it calls it for every round not yet paid, one
                                // call per round.
                                schedule.forEach { row ->
                                    if (allPaid) {
                                        if (row.round in item.paidRounds) onToggleRound(row.round)
                                    } else {
                                        if (row.round !in item.paidRounds) onToggleRound(row.round)
                                    }
                                }
                            }
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (allPaid) "↺ 모두 미납으로 되돌리기"
                            else "‡ 전체 모두 지급완료 (${item.totalMonths}회분 일괄)",
                            fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            color = if (allPaid) Color(0xFFEF4444) else Color(0xFF4A7C3F)
                        )
                    }
                    Spacer(Modifier.height(8.dp))

                    // 헤더 행
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Header column widths (22dp, 50dp, three equal weights, 20dp) match the
                        // cells in each schedule row so the columns line up.
                        Text("#", fontSize = 9.sp, color = Stone500, modifier = Modifier.width(22.dp))
                        Text("납부월", fontSize = 9.sp, color = Stone500, modifier = Modifier.width(50.dp))
                        Text("원금", fontSize = 9.sp, color = Stone500, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                        Text("이자", fontSize = 9.sp, color = Stone500, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                        Text("잔액", fontSize = 9.sp, color = Stone500, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                        Spacer(Modifier.width(20.dp))
                    }
                    HorizontalDivider(color = Stone300, thickness = 0.5.dp)

                    // Paid rows get an amber tint and amber text, and tapping anywhere on a row
                    // toggles that round.
                    schedule.forEach { row ->
                        val paid = row.round in item.paidRounds
                        val cellBg = if (paid) AmberCb.copy(alpha = 0.18f) else Color.Transparent
                        val textColor = if (paid) AmberCb else Color(0xFF1C1917)
                        Row(
                            Modifier.fillMaxWidth().background(cellBg)
                                .clickable { onToggleRound(row.round) }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A paid round's number is replaced by a check mark.
                            Text(if (paid) "✓" else row.round.toString(),
                                fontSize = 10.sp,
                                fontWeight = if (paid) FontWeight.Black else FontWeight.Normal,
                                color = if (paid) AmberCb else Stone500,
                                modifier = Modifier.width(22.dp))
                            Text(row.ymLabel, fontSize = 10.sp, color = textColor, modifier = Modifier.width(50.dp))
                            Text(fmtWon(row.principalPartWon),
                                fontSize = 9.sp, color = textColor, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            // Interest stays orange on unpaid rows and takes the paid colour once
                            // the round is paid.
                            Text(fmtWon(row.interestPartWon),
                                fontSize = 9.sp,
                                color = if (paid) textColor else Color(0xFFC2410C),
                                modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            Text(fmtWon(row.remainingPrincipalWon),
                                fontSize = 9.sp, color = textColor, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            // The trailing mark has no click handler of its own; a tap on it
                            // reaches the row's toggle.
                            Text("✕", fontSize = 9.sp,
                                color = if (paid) AmberCb else Stone400,
                                fontWeight = FontWeight.Light,
                                modifier = Modifier.width(20.dp),
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                        }
                        HorizontalDivider(color = Color(0xFFF0EDEA), thickness = 0.4.dp)
                    }
                }
            }
        }
    }
}

/**
 * Declared on RowScope so each cell can take an equal weight of the summary row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.InstallmentSummaryCell(label: String, value: String, color: Color) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 9.sp, color = Stone500)
        Spacer(Modifier.height(2.dp))
        Text(value, fontWeight = FontWeight.Bold, fontSize = 11.sp, color = color)
    }
}

/*
 * Renders a full-screen installment schedule sheet for a single fixed expense. It shows a header
 * with a back button, a summary card of amounts and progress, and one tappable row per
 * amortization entry. The caller computes the totals, the remaining amount and paidCount and
 * passes them in; this code only formats them with fmtWon. Each row's paid state is read from
 * item.paidRounds, and taps are passed back through onToggleRound, so the sheet holds no state of
 * its own.
 */
// This part of the file holds the composable body of the installment schedule sheet.
// It uses fmtWon(v: Long): String, declared elsewhere in the file.

@Composable
internal fun installmentScheduleSheetContent(
    item: MonthlyFixedExpense,
    schedule: List<AmortizationRow>,
    totalPayment: Long,
    totalInterest: Long,
    remainPayment: Long,
    paidCount: Int,
    onToggleRound: (AmortizationRow) -> Unit,
    onDismiss: () -> Unit
) {
    // Divisor for the percentage and the progress bar, floored at 1 so a zero or negative
    // totalMonths cannot divide by zero; the round label below still prints the raw
    // item.totalMonths.
    val total = item.totalMonths.coerceAtLeast(1)

    // Fills the screen and pads for the status and navigation bars so the header and the last rows
    // stay clear of system UI.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TeslaOem.canvasBg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Fixed header that stays outside the scrolling area, so the back action stays reachable
        // however long the schedule is.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Closing is left entirely to the caller through onDismiss.
            IconButton(onClick = onDismiss) {
                Text("‹", color = TeslaOem.blueText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            Text(item.name, color = TeslaOem.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives this column the height left below the header, which gives
        // verticalScroll a bounded viewport.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Summary card built only from the caller's totals, not from the schedule list.
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(TeslaOem.surface)
                    .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("잔여 상환 예정액 (원금 + 이자)", color = TeslaOem.textSecondary, fontSize = 12.sp)
                Text("${fmtWon(remainPayment)}원", color = ClusterColors.emerald, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("총 상환액 ${fmtWon(totalPayment)}원 · 총 이자 ${fmtWon(totalInterest)}원 · 연 ${item.interestRatePct}%", color = TeslaOem.textMuted, fontSize = 11.5.sp)
                // The deposit line appears only when depositWon is positive; a zero deposit hides
                // it.
                if (item.depositWon > 0L) Text("보증금 · ${fmtWon(item.depositWon)}원", color = TeslaOem.textSecondary, fontSize = 11.5.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("진행 회차 · $paidCount / ${item.totalMonths}회", color = TeslaOem.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Rounded percentage of rounds paid, for example paidCount 7 of 36 gives 7 /
                    // 36 * 100 = 19.44, shown as 19%.
                    Text("${(paidCount.toFloat() / total * 100).roundToInt()}%", color = TeslaOem.blueText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Progress fraction is clamped to 0..1 so the bar never draws past full or below
                // empty.
                LinearProgressIndicator(
                    progress = { (paidCount.toFloat() / total).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(4.dp)),
                    color = TeslaOem.blue,
                    trackColor = TeslaOem.border
                )
            }
            // Column headings: two fixed widths, then three equal weighted columns that line up
            // with the right-aligned amount columns in each row.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(TeslaOem.surface).padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("회차", color = TeslaOem.textMuted, fontSize = 11.sp, modifier = Modifier.width(52.dp))
                Text("결제일", color = TeslaOem.textMuted, fontSize = 11.sp, modifier = Modifier.width(64.dp))
                Text("납입금", color = TeslaOem.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                Text("원금/이자", color = TeslaOem.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                Text("잔여원금", color = TeslaOem.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
            }
            // One row per schedule entry, in list order.
            schedule.forEach { r ->
                val paid = r.round in item.paidRounds
                // Tapping anywhere on the row and tapping the checkbox both call onToggleRound
                // with the same entry. The tint and the check change only when the caller
                // recomposes with an updated item.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(if (paid) ClusterColors.emerald.copy(alpha = 0.08f) else TeslaOem.surface)
                        .clickable { onToggleRound(r) }
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(modifier = Modifier.width(54.dp), verticalAlignment = Alignment.CenterVertically) {
                        // checked is driven by paidRounds, so the checkbox does not flip by itself
                        // on tap.
                        Checkbox(
                            checked = paid,
                            onCheckedChange = { onToggleRound(r) },
                            modifier = Modifier.size(22.dp),
                            colors = CheckboxDefaults.colors(checkedColor = ClusterColors.emerald)
                        )
                        Text(r.round.toString(), color = TeslaOem.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(r.ymLabel, color = TeslaOem.textSecondary, fontSize = 10.5.sp, modifier = Modifier.width(62.dp))
                    // The payment amount turns emerald for paid rounds and stays blue otherwise.
                    Text(fmtWon(r.paymentWon), color = if (paid) ClusterColors.emerald else TeslaOem.blueText, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                    // Stacks principal over interest inside one weighted column.
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                        Text(fmtWon(r.principalPartWon), color = TeslaOem.textPrimary, fontSize = 10.sp)
                        // The interest line is omitted when the interest part is zero or negative,
                        // so such rows show principal only.
                        if (r.interestPartWon > 0L) Text("+${fmtWon(r.interestPartWon)}", color = TeslaOem.textMuted, fontSize = 9.5.sp)
                    }
                    Text(fmtWon(r.remainingPrincipalWon), color = TeslaOem.textPrimary, fontSize = 10.5.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
        }
    }
}

/*
 * Renders the installment dialog's fields as a form with no state of its own: the caller creates
 * and owns every MutableState, and each field writes its edits straight back to it. The caller can
 * therefore read the values, for example when the dialog is confirmed. Numeric fields are cleaned
 * as the user types, but they are never parsed or range-checked here.
 */
// Scrollable column of the installment dialog's input fields.
// Amount, month and day fields keep only digits; the rate field also keeps '.'.
@Composable
internal fun AddInstallmentFields(
  fieldColors: TextFieldColors,
  nameState: MutableState<String>,
  cardOrBankState: MutableState<String>,
  principalTextState: MutableState<String>,
  depositTextState: MutableState<String>,
  monthlyTextState: MutableState<String>,
  monthsTextState: MutableState<String>,
  rateTextState: MutableState<String>,
  billingDayTextState: MutableState<String>,
) {
  // These `by` delegates hold no copy. Each assignment in an onValueChange writes into the
  // caller's MutableState, which triggers recomposition and keeps the value in the caller's hands.
  var name by nameState
  var cardOrBank by cardOrBankState
  var principalText by principalTextState
  var depositText by depositTextState
  var monthlyText by monthlyTextState
  var monthsText by monthsTextState
  var rateText by rateTextState
  var billingDayText by billingDayTextState
  // rememberScrollState keeps the scroll offset across recompositions, so the column can scroll
  // when the dialog is shorter than the fields.
  val scrollState = rememberScrollState()
  Column(
    modifier = Modifier.verticalScroll(scrollState),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    OutlinedTextField(
      value = name,
      onValueChange = { name = it },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("할부명 (예: 차량 할부)") },
      singleLine = true,
      colors = fieldColors,
    )
    OutlinedTextField(
      value = cardOrBank,
      onValueChange = { cardOrBank = it },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("카드/은행명 (선택)") },
      singleLine = true,
      colors = fieldColors,
    )
    // Non-digits are dropped on every change, so a pasted "1,200,000" is stored as "1200000". No
    // length limit is applied, and clearing the field leaves an empty string.
    OutlinedTextField(
      value = principalText,
      onValueChange = { principalText = it.filter { c -> c.isDigit() } },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("할부 원금 (원)") },
      singleLine = true,
      colors = fieldColors,
    )
    OutlinedTextField(
      value = depositText,
      onValueChange = { depositText = it.filter { c -> c.isDigit() } },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("보증금 (원)") },
      singleLine = true,
      colors = fieldColors,
    )
    OutlinedTextField(
      value = monthlyText,
      onValueChange = { monthlyText = it.filter { c -> c.isDigit() } },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("월 납입액 (원)") },
      singleLine = true,
      colors = fieldColors,
    )
    // Both fields in this row use weight(1f), so they split the row's width equally after the 8.dp
    // gap.
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedTextField(
        value = monthsText,
        onValueChange = { monthsText = it.filter { c -> c.isDigit() } },
        modifier = Modifier.weight(1f),
        label = { ClusterOutlinedFieldLabel("개월 수") },
        singleLine = true,
        colors = fieldColors,
      )
      OutlinedTextField(
        value = rateText,
        onValueChange = { rateText = it.filter { c -> c.isDigit() || c == '.' } },
        modifier = Modifier.weight(1f),
        label = { ClusterOutlinedFieldLabel("금리 (%)") },
        singleLine = true,
        colors = fieldColors,
      )
    }
    // Only digits are kept. The 1 to 31 range named in the label is not enforced here, so "0" or
    // "45" is stored as entered.
    OutlinedTextField(
      value = billingDayText,
      onValueChange = { billingDayText = it.filter { c -> c.isDigit() } },
      modifier = Modifier.fillMaxWidth(),
      label = { ClusterOutlinedFieldLabel("결제일 (1~31, 필수)") },
      singleLine = true,
      colors = fieldColors,
    )
  }
}

/*
 * Shows a scrollable dialog where the user enters an installment loan or a recurring fixed
 * expense, then turns the typed text into a MonthlyFixedExpense and hands it to the caller. Each
 * field's text lives in its own remembered state. Numeric fields drop unwanted characters as they
 * are typed, so parsing at save time fails only on empty or overflowing text, and those cases fall
 * back to defaults. On save, the monthly amount comes from the monthly field if it is positive;
 * otherwise it is computed from principal, month count and annual rate. onSave is called only when
 * the name is non-blank and the monthly amount is positive, while cancelling or dismissing calls
 * onDismiss.
 */
/**
 * The caller controls whether this dialog is shown, so onDismiss and onSave decide whether it goes
 * away; nothing in this function hides it.
 */
@Composable
private fun AddInstallmentDialog(
    onDismiss: () -> Unit,
    onSave: (MonthlyFixedExpense) -> Unit,
) {
    // Values are kept as raw strings so that partly typed input survives recomposition. They are
    // parsed only when the save button is pressed.
    var name by remember { mutableStateOf("") }
    var monthlyText by remember { mutableStateOf("") }
    // The billing day starts at 25, which is also the fallback used if the field is empty when
    // saving.
    var billingDayText by remember { mutableStateOf("25") }
    var cardOrBank by remember { mutableStateOf("") }
    var principalText by remember { mutableStateOf("") }
    var depositText by remember { mutableStateOf("") }
    var rateText by remember { mutableStateOf("") }
    var monthsText by remember { mutableStateOf("") }

    // Both a dismiss request, such as a back press or outside tap, and the cancel button route to
    // onDismiss. The entered text exists only in this composable's remembered state.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = TeslaOem.card,
        title = { Text("할부/고정비 추가", color = TeslaOem.textPrimary) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The name and the card/bank fields accept any text and are trimmed on save. A
                // blank name blocks saving entirely.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("항목명(예: 현대카드, 넷플릭스)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                OutlinedTextField(
                    value = cardOrBank,
                    onValueChange = { cardOrBank = it },
                    label = { Text("결제 카드/은행(예: 삼성카드, 우리은행)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // This heading groups the loan fields below it. A positive monthly amount typed
                // further down overrides whatever these fields would compute.
                Text("할부 (대출/승용차론)", color = TeslaOem.textPrimary, style = TeslaOem.body)
                // Only digits are kept, so the principal parses as a Long unless it is empty or
                // beyond Long range, in which case it becomes 0 and no amount is derived from it.
                OutlinedTextField(
                    value = principalText,
                    onValueChange = { principalText = it.filter { ch -> ch.isDigit() } },
                    label = { Text("대출/금액(원)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // The deposit is optional, and empty input is stored as 0 in downPaymentKrw.
                OutlinedTextField(
                    value = depositText,
                    onValueChange = { depositText = it.filter { ch -> ch.isDigit() } },
                    label = { Text("선납금/보증금(원, 선택)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                OutlinedTextField(
                    value = rateText,
                    onValueChange = { rateText = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    label = { Text("금리(%) (선택)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // The month count is coerced to 0..120 on save, so typing 240 is used and stored
                // as 120. A digit string too long for Int parses to null and becomes 0.
                OutlinedTextField(
                    value = monthsText,
                    onValueChange = { monthsText = it.filter { ch -> ch.isDigit() } },
                    label = { Text("할부 개월 수(예: 60)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // A positive value here is used as entered and skips the loan calculation. A value
                // of 0 or an empty field falls through to the calculation.
                OutlinedTextField(
                    value = monthlyText,
                    onValueChange = { monthlyText = it.filter { ch -> ch.isDigit() } },
                    label = { Text("월 납부금(원, 입력 시 우선)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // take(2) limits the input to two digits. On save the day is clamped to 1..28, so
                // 31 becomes 28, 0 becomes 1, and an empty field becomes 25.
                OutlinedTextField(
                    value = billingDayText,
                    onValueChange = { billingDayText = it.filter { ch -> ch.isDigit() }.take(2) },
                    label = { Text("결제일(일)", color = TeslaOem.textSecondary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = TeslaOem.blue,
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedLabelColor = TeslaOem.textSecondary,
                        unfocusedLabelColor = TeslaOem.textSecondary,
                        cursorColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.textSecondary,
                    ),
                )
                // This hint below the fields describes to the user how the monthly amount is
                // chosen when it is left blank and when a rate is entered.
                Text(
                    text = "· 월 납부금 미입력 → (대출/금액 + 선납금) ÷ 개월\n· 금리 입력 → 원리금균등상환(선납금 차감 후 대출원금 기준)",
                    color = TeslaOem.textSecondary,
                    style = TeslaOem.sub,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val months = monthsText.toIntOrNull()?.coerceIn(0, 120) ?: 0
                    val principal = principalText.toLongOrNull() ?: 0L
                    val rate = rateText.toDoubleOrNull() ?: 0.0
                    // An entered monthly amount wins; otherwise derive it from principal, months and rate
                    val monthly = monthlyText.toLongOrNull()?.takeIf { it > 0 }
                        ?: if (months > 0 && principal > 0) {
                            // The annual percentage is converted to a monthly fraction; for
                            // example, 6 becomes 6 / 100 / 12 = 0.005.
                            val r = rate / 100.0 / 12.0
                            // With a positive rate, the annuity formula P·r·x / (x − 1) with x =
                            // (1 + r)^n gives the payment. For example, 10,000,000 won at 6% over
                            // 60 months gives x ≈ 1.34885 and a payment of about 193,328 won,
                            // rounded to the nearest won.
                            if (r > 0.0) {
                                // Equal principal-and-interest payment
                                val x = (r + 1.0).pow(months)
                                (principal * (r * x) / (x - 1.0)).roundToLong()
                            } else {
                                // With a zero rate, Long division truncates, so 10,000,000 won
                                // over 60 months gives 166,666 and the remainder is dropped.
                                principal / months
                            }
                        } else 0L
                    if (name.isNotBlank() && monthly > 0L) {
                        // This point is reached only with a non-blank name and a positive monthly
                        // amount; otherwise the click returns without calling anything. The
                        // current month becomes the first billing month.
                        val today = YearMonth.now()
                        // The category follows the month count: any positive count marks an
                        // installment and 0 marks a subscription. The id is built from the current
                        // epoch milliseconds, and the year-month is zero-padded with Locale.US so
                        // its digits stay ASCII.
                        onSave(
                            MonthlyFixedExpense(
                                id = "fx_${System.currentTimeMillis()}",
                                name = name.trim(),
                                category = if (months > 0) ExpenseCategory.INSTALLMENT else ExpenseCategory.SUBSCRIPTION,
                                amountWon = monthly,
                                billingDay = billingDayText.toIntOrNull()?.coerceIn(1, 28) ?: 25,
                                enabled = true,
                                cardOrBank = cardOrBank.trim(),
                                startYm = String.format(Locale.US, "%04d-%02d", today.year, today.monthValue),
                                totalMonths = months,
                                principalWon = principal,
                                depositWon = depositText.toLongOrNull() ?: 0L,
                                interestRatePct = rate,
                            ),
                        )
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.blue, contentColor = Color.White),
            ) { Text("저장") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("취소", color = TeslaOem.textSecondary) }
        },
    )
}
