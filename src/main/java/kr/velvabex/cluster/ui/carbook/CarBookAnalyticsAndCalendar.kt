/*
 * Builds a rounded card summarising the vehicle's state from an instrument snapshot, the odometer
 * and a list of consumables. Battery percent and reported range give a full-charge range estimate,
 * which in turn gives a battery health figure when none is passed in. Tire pressures are converted
 * from bar to whole psi, and a pressure row appears only when at least one reading is usable. The
 * first two consumables whose names contain the tire or filter keyword each get a
 * remaining-distance line and a bar that turns red near the end of the interval.
 */
package kr.velvabex.cluster.ui.carbook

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
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt
import kr.velvabex.cluster.carbook.ConsumableItem
import kr.velvabex.cluster.core.model.InstrumentSnapshot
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
