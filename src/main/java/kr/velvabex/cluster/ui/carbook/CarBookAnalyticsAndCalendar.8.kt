/*
 * Shows a scrollable dialog that collects the details of one installment payment as raw text and
 * hands the caller a single MonthlyFixedExpense when the user taps save. Each field keeps its own
 * remembered string, and numbers are parsed only at the moment of saving, with a fallback value
 * whenever parsing fails. Saving does not call onDismiss, so closing the dialog after a save is
 * left to the caller.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors

/**
 * 할부 항목 추가 다이얼로그.
 *
 * 입력값으로 [MonthlyFixedExpense] 를 만들어 [onSave] 로 넘긴다.
 */
@Composable
private fun AddInstallmentDialog(
    onDismiss: () -> Unit,
    onSave: (MonthlyFixedExpense) -> Unit,
) {
    // These text states are remembered, so they survive recomposition but reset whenever the
    // dialog leaves and re-enters composition.
    var name by remember { mutableStateOf("") }
    var cardOrBank by remember { mutableStateOf("") }
    var principalText by remember { mutableStateOf("") }
    var depositText by remember { mutableStateOf("") }
    var monthlyText by remember { mutableStateOf("") }
    // The prefilled term, rate and billing day match the fallbacks used on save, so clearing any
    // of them saves the same value shown here at first.
    var monthsText by remember { mutableStateOf("60") }
    var rateText by remember { mutableStateOf("5.5") }
    var billingDayText by remember { mutableStateOf("25") }

    // The colors are resolved once per composition and shared by all eight fields; this local name
    // shadows the theme function.
    val teslaTextFieldColors = teslaTextFieldColors()

    // The column is capped at 80% of the available height and scrolls, because eight stacked
    // fields can be taller than the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("할부 추가", fontSize = 22.sp, fontWeight = FontWeight.Medium) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxHeight(0.8f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Save stays disabled while this is empty; the field is not single-line, so the
                // saved name may contain line breaks.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("항목명") },
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This field does not gate the save button, so an empty string can be saved as
                // cardOrBank.
                OutlinedTextField(
                    value = cardOrBank,
                    onValueChange = { cardOrBank = it },
                    label = { Text("카드사/은행") },
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Must be non-empty to enable save, but it is parsed with toIntOrNull, so
                // "1,000,000" or anything above Int.MAX_VALUE, such as "3000000000", is saved as
                // principal 0.
                OutlinedTextField(
                    value = principalText,
                    onValueChange = { principalText = it },
                    label = { Text("할부 원금") },
                    suffix = { Text("원") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Becomes downPayment; empty or non-numeric text is saved as 0.
                OutlinedTextField(
                    value = depositText,
                    onValueChange = { depositText = it },
                    label = { Text("선납금 (없으면 0)") },
                    suffix = { Text("원") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Saved as the expense's amount; like principal, it is required for save to be
                // enabled but falls back to 0 when it does not parse.
                OutlinedTextField(
                    value = monthlyText,
                    onValueChange = { monthlyText = it },
                    label = { Text("월납입액") },
                    suffix = { Text("원") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Becomes months; text that does not parse, including an empty field, is saved as
                // 60.
                OutlinedTextField(
                    value = monthsText,
                    onValueChange = { monthsText = it },
                    label = { Text("총 개월") },
                    suffix = { Text("개월") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = rateText,
                    onValueChange = { rateText = it },
                    label = { Text("연 이율") },
                    suffix = { Text("%") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Parsed then coerced into 1 to 28, so "31" is saved as 28, "0" as 1, and text
                // that does not parse as 25.
                OutlinedTextField(
                    value = billingDayText,
                    onValueChange = { billingDayText = it },
                    label = { Text("납입일 (1~28)") },
                    suffix = { Text("일") },
                    singleLine = true,
                    colors = teslaTextFieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        MonthlyFixedExpense(
                            id = java.util.UUID.randomUUID().toString(),
                            name = name,
                            cardOrBank = cardOrBank,
                            amount = monthlyText.toIntOrNull() ?: 0,
                            billingDay = billingDayText.toIntOrNull()?.coerceIn(1, 28) ?: 25,
                            isActive = true,
                            principal = principalText.toIntOrNull() ?: 0,
                            downPayment = depositText.toIntOrNull() ?: 0,
                            months = monthsText.toIntOrNull() ?: 60,
                            annualRate = rateText.toDoubleOrNull() ?: 5.5,
                        )
                    )
                },
                enabled = name.isNotEmpty() && principalText.isNotEmpty() && monthlyText.isNotEmpty(),
            ) { Text("저장", color = TeslaOem.accent, fontWeight = FontWeight.Medium) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소", color = TeslaOem.onSurface, fontWeight = FontWeight.Medium) } },
        containerColor = TeslaOem.surface,
    )
}
