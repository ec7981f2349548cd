/*
 * Event handlers and a completion button for a payment app picker. Tab clicks pass their index on.
 * Row clicks and checkbox changes both send the row's package name to a toggle callback from the
 * caller. The button dismisses the picker and shows how many packages are selected.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kr.velvabex.cluster.ui.theme.TeslaOem

// Selects the tab at the given index in the payment app picker.
private fun paymentAppPickerDialogLambda11Tab(idx: Int, activeTab: MutableIntState) {
    // Arguments are passed in the reverse order from this function's parameters.
    paymentAppPickerDialogLambda5(activeTab, idx)
}

/**
 * Row-click counterpart of the checkbox handler below; both send the same package name to the
 * toggle callback.
 */
private fun paymentAppPickerDialogLambda11Toggle(onTogglePackage: (String) -> Unit, row: PaymentPickerRow) {
    onTogglePackage(row.packageName)
}

// Checkbox change handler; the new checked state is ignored and the package is toggled.
private fun paymentAppPickerDialogLambda11ToggleRow(
    onTogglePackage: (String) -> Unit,
    row: PaymentPickerRow,
    checked: Boolean,
) {
    onTogglePackage(row.packageName)
}

@Composable
private fun paymentAppPickerDialogLambda10(onDismiss: () -> Unit, selectedPackages: Set<String>) {
    // The label's count is the set's size, so three selected packages show 3.
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.Blue),
    ) { Text("완료 (${selectedPackages.size}개)") }
}
