/*
 * Renders the installment dialog's fields as a form with no state of its own: the caller creates
 * and owns every MutableState, and each field writes its edits straight back to it. The caller can
 * therefore read the values, for example when the dialog is confirmed. Numeric fields are cleaned
 * as the user types, but they are never parsed or range-checked here.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
