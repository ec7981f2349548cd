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
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong
import kr.velvabex.cluster.carbook.ExpenseCategory
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.ui.theme.TeslaOem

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
                                monthlyKrw = monthly,
                                billingDay = billingDayText.toIntOrNull()?.coerceIn(1, 28) ?: 25,
                                active = true,
                                cardOrBank = cardOrBank.trim(),
                                firstBillingYm = String.format(Locale.US, "%04d-%02d", today.year, today.monthValue),
                                totalMonths = months,
                                originalKrw = principal,
                                downPaymentKrw = depositText.toLongOrNull() ?: 0L,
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
