/*
 * Renders a full-screen installment schedule sheet for a single fixed expense. It shows a header
 * with a back button, a summary card of amounts and progress, and one tappable row per
 * amortization entry. The caller computes the totals, the remaining amount and paidCount and
 * passes them in; this code only formats them with fmtWon. Each row's paid state is read from
 * item.paidRounds, and taps are passed back through onToggleRound, so the sheet holds no state of
 * its own.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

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
