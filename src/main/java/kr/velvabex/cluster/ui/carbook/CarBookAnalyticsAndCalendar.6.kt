/*
 * Renders a card of monthly fixed expenses and installments, plus a full-screen repayment schedule
 * for one installment whose rounds can be marked paid or unpaid. The card keeps two pieces of
 * local UI state: whether the add dialog is open, and which installment's schedule is shown.
 * Tapping an installment row stores that item as the schedule target, which opens
 * InstallmentScheduleSheet. The sheet builds rows with buildAmortizationSchedule and reports each
 * tapped round through onToggleRound. The card turns that round into an updated copy of the target
 * and hands it to onUpdate, so persisting the change is left to the caller.
 */
package kr.velvabex.cluster.ui.carbook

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.YearMonth
import kotlin.math.roundToLong
import kr.velvabex.cluster.carbook.MonthlyFixedExpense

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
    // Holds the item snapshot taken at tap time; a non-null value keeps the schedule sheet shown
    // until it is cleared.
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
                    val isInstallment = item.type == ExpenseType.INSTALLMENT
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
                            Text(item.alias, fontWeight = FontWeight.Medium, fontSize = 12.sp)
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
        AddFixedExpenseDialog(
            onConfirm = { expense -> onAdd(expense); showAddDialog = false },
            onDismiss = { showAddDialog = false }
        )
    }

    // Each toggle flips one round against target.paidRounds: a round already present is removed,
    // an absent one is added, and the resulting copy goes to onUpdate.
    scheduleTarget?.let { target ->
        InstallmentScheduleSheet(
            item = target,
            onToggleRound = { round ->
                val updated = target.copy(
                    paidRounds = if (round in target.paidRounds) target.paidRounds - round
                                 else target.paidRounds + round
                )
                onUpdate(updated)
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
 * One repayment round; ym is the display date "yy.MM.dd", and the amounts are whole won rounded
 * from the double balance.
 */
private data class AmortizationRow(
    val round: Int,
    val ym: String,
    val paymentWon: Long,
    val principalPartWon: Long,
    val interestPartWon: Long,
    val remainingBalanceWon: Long
)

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
            ym = String.format(java.util.Locale.US, "%02d.%02d.%02d",
                ym.year % 100, ym.monthValue, item.billingDay.coerceIn(1, 28)),
            paymentWon = actualPayment,
            principalPartWon = postP,
            interestPartWon = interestP,
            remainingBalanceWon = balance.roundToLong()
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
                            Text("📊 ${item.alias} · 할부 상세",
                                fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Text(
                                "원금 ${formatCbWon(item.principalWon)}원 " +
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
                            InstallmentSummaryCell("총 납부액", "${formatCbWon(totalPayment)}원", Color(0xFF1C1917))
                            InstallmentSummaryCell("총 이자", "${formatCbWon(totalInterest)}원", Color(0xFFC2410C))
                            InstallmentSummaryCell("완납", "${formatCbWon(totalPayment - remainPayment)}원", Color(0xFF4A7C3F))
                            InstallmentSummaryCell("잔여", "${formatCbWon(remainPayment)}원", AmberCb)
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
                            Text(row.ym, fontSize = 10.sp, color = textColor, modifier = Modifier.width(50.dp))
                            Text(formatCbWon(row.principalPartWon),
                                fontSize = 9.sp, color = textColor, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            // Interest stays orange on unpaid rows and takes the paid colour once
                            // the round is paid.
                            Text(formatCbWon(row.interestPartWon),
                                fontSize = 9.sp,
                                color = if (paid) textColor else Color(0xFFC2410C),
                                modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            Text(formatCbWon(row.remainingBalanceWon),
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
