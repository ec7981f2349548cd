/*
 * Draws a card that lists monthly fixed expenses and installments, shows the monthly total of the
 * enabled ones, and lets the user add, delete or open a payment schedule for each entry. Data
 * comes in through the fixedExpenses list, and every change goes back out through onUpsert or
 * onDelete, so the card never edits the list itself. Two local states drive the overlays: a flag
 * for the add dialog and the entry whose schedule sheet is open. The sheet looks up that entry
 * again in the current list on every recomposition, so toggled rounds show up once the caller
 * passes in the updated list.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.ui.theme.TeslaOem

// The installment and fixed-expense card: its list of expenses, the add
// dialog, and the schedule sheet. It uses these members, declared elsewhere
// in this file:
//   private fun fmtWon(v: Long): String
//   @Composable private fun AddInstallmentDialog(onDismiss: () -> Unit, onSave: (MonthlyFixedExpense) -> Unit)
//   @Composable private fun InstallmentScheduleSheet(expense: MonthlyFixedExpense, onToggleRound: (Int) -> Unit, onDismiss: () -> Unit)
@Composable
fun InstallmentAndFixedExpenseCard(
    fixedExpenses: List<MonthlyFixedExpense>,
    onUpsert: (MonthlyFixedExpense) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Held with remember, so the dialog's open state lasts only while this card stays in
    // composition.
    var showAddDialog by remember { mutableStateOf(false) }
    // Keeps a snapshot of the tapped entry. Its id is what matters, because the fresh copy is
    // looked up again further down.
    var scheduleTarget by remember { mutableStateOf<MonthlyFixedExpense?>(null) }

    // Disabled entries are left out of the total. For example, enabled 300,000 and 120,000 plus a
    // disabled 50,000 give 420,000. An empty list gives 0.
    val monthlySum = fixedExpenses.filter { it.enabled }.sumOf { it.amountWon }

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
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    imageVector = Icons.Rounded.AccountBalance,
                    contentDescription = null,
                    tint = Color(0xFFA78BFA),
                    modifier = Modifier.size(18.dp),
                )
                Column {
                    Text(
                        text = "할부 · 리스 · 월 정기지출",
                        color = TeslaOem.textPrimary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "매월 합계 ${fmtWon(monthlySum)}원",
                        color = TeslaOem.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
            // Only opens the dialog. Saving happens through the dialog's onSave callback.
            TextButton(onClick = { showAddDialog = true }) { Text("추가") }
        }

        // With no entries, a hint text takes the place of the list.
        if (fixedExpenses.isEmpty()) {
            Text(
                text = "차량 할부·리스나 구독료를 등록하면 원리금균등 상환예정표와 진행 회차를 자동 관리해 드립니다.",
                color = TeslaOem.textMuted,
                fontSize = 11.5.sp,
            )
        } else {
            for ((index, expense) in fixedExpenses.withIndex()) {
                // A divider goes between entries but not above the first one.
                if (index > 0) HorizontalDivider(color = TeslaOem.border)
                // A totalMonths of zero or less marks an open-ended entry. Such an entry has no
                // progress bar, no round count, no schedule label, and a tap on it does nothing.
                val hasTotal = expense.totalMonths > 0
                // Progress counts the entries in paidRounds, not their values, and is clamped to
                // 0..1. For example, 12 paid of 36 gives about 0.33, and 40 paid of 36 gives 1.
                val progress = if (hasTotal) {
                    (expense.paidRounds.size.toFloat() / expense.totalMonths).coerceIn(0f, 1f)
                } else 0f
                // clickable comes before padding, so the padded area also responds to the tap.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Only entries with a fixed number of months open the schedule sheet
                        .clickable { if (hasTotal) scheduleTarget = expense }
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The card or bank name is added after a separator only when it is not
                            // blank.
                            Text(
                                text = expense.name + if (expense.cardOrBank.isNotBlank()) " · ${expense.cardOrBank}" else "",
                                color = TeslaOem.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Builds the detail line from the billing day and monthly amount. It
                            // adds the paid/total round count only for entries with a fixed term,
                            // and the yearly rate only when it is above zero, so a 0.0 rate never
                            // shows.
                            Text(
                                text = buildString {
                                    append("매월 ${expense.billingDay}일 · 월 ${fmtWon(expense.amountWon)}원")
                                    if (hasTotal) append(" · ${expense.paidRounds.size}/${expense.totalMonths}회")
                                    if (expense.interestRatePct > 0.0) append(" · 연 ${expense.interestRatePct}%")
                                },
                                color = TeslaOem.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This label is only a visual cue. The tap is handled by the whole
                            // entry column.
                            if (hasTotal) {
                                Text(
                                    text = "상환표 >",
                                    color = TeslaOem.blueText,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Sends only the id upward. Removal and any list update are left to
                            // the caller.
                            IconButton(onClick = { onDelete(expense.id) }, modifier = Modifier.size(28.dp)) {
                                Text("×")
                            }
                        }
                    }
                    if (hasTotal) {
                        // Uses the clamped progress computed above for this entry.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)),
                            color = Color(0xFF8B5CF6),
                            trackColor = TeslaOem.border,
                        )
                    }
                }
            }
        }
    }

    // On save, the new entry is forwarded before the dialog closes. On dismiss, the dialog closes
    // and nothing is forwarded.
    if (showAddDialog) {
        AddInstallmentDialog(
            onDismiss = { showAddDialog = false },
            onSave = { expense ->
                onUpsert(expense)
                showAddDialog = false
            },
        )
    }

    // Copies the delegated state into a local val so the null check can smart-cast it.
    val schedule = scheduleTarget
    if (schedule != null) {
        // Prefers the matching entry from the current list so the sheet shows the latest
        // paidRounds. It falls back to the snapshot if that id is no longer in the list.
        val latest = fixedExpenses.find { it.id == schedule.id } ?: schedule
        // A toggle removes the round if it is already paid and adds it otherwise. For example,
        // {1,2} with round 3 becomes {1,2,3}, and toggling 2 then gives {1,3}. The result is sent
        // through onUpsert as a copy of the entry, and the sheet reflects it only after the caller
        // supplies the updated list.
        InstallmentScheduleSheet(
            expense = latest,
            onToggleRound = { round ->
                val current = latest.paidRounds
                val newRounds = if (round in current) current - round else current + round
                onUpsert(latest.copy(paidRounds = newRounds))
            },
            onDismiss = { scheduleTarget = null },
        )
    }
}
