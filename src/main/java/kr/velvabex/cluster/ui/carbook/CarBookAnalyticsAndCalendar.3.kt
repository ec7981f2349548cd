/*
 * Builds a spending-and-efficiency card for one year of car records, drawn as two cost-per-km
 * tiles above a twelve-bar chart with month labels. Monthly totals are taken straight from the
 * state's charging records and expenses. The per-km figures start from the period summary and are
 * recomputed from its totals once enough distance exists. Bars are scaled against the busiest
 * month. The selected month's bar and label are both highlighted, so the chart and the label row
 * must keep twelve slots in January-to-December order.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import kr.velvabex.cluster.carbook.CarBookPeriodSummary
import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem
import kotlin.math.max
import kotlin.math.roundToInt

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
