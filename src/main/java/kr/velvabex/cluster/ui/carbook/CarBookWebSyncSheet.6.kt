/*
 * Lets the user pick package names in a dialog with two tabs: a preset list from
 * PaymentNotificationParser.PRESET_PAYMENT_APPS and every launcher app on the device. Installed
 * apps are queried once into a package-to-label map, and both row lists are built from it. The
 * search query then narrows the list the active tab shows. The caller owns the selection: the
 * dialog only reads selectedPackages and reports clicks through onTogglePackage, so checkboxes and
 * the count change only when the caller passes back an updated set.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kr.velvabex.cluster.carbook.PaymentNotificationParser
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * The confirm button, a tap outside and back all call onDismiss, and no path discards toggles,
 * since each toggle has already been reported to the caller.
 */
@Composable
private fun PaymentAppPickerDialog(
    selectedPackages: Set<String>,
    onTogglePackage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    // Tab 0 shows the preset rows; any other value shows the installed rows.
    var activeTab by remember { mutableIntStateOf(0) }

    // Launcher apps installed on the device (package name -> label), excluding this app.
    val installedApps = remember {
        val packageManager = context.packageManager
        val intent = Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
        // If the query throws, the map is empty instead of crashing, so the dialog still opens and
        // every preset shows as not installed.
        runCatching { packageManager.queryIntentActivities(intent, 0) }
            .getOrElse { emptyList() }
            .mapNotNull { info ->
                val packageName = info.activityInfo?.packageName?.trim() ?: ""
                // Entries without a package name and this app's own package are dropped. A package
                // with several launcher activities yields several entries, and the later
                // distinctBy keeps the first.
                if (packageName.isBlank() || packageName == context.packageName) {
                    null
                } else {
                    // If loading the label throws or gives a blank string, the row shows the
                    // package name as its label.
                    val label = runCatching { info.loadLabel(packageManager)?.toString()?.trim() ?: "" }
                        .getOrDefault("")
                    packageName to label.ifBlank { packageName }
                }
            }
            .distinctBy { it.first }
            .toMap()
    }

    // Preset payment apps: installed first, then by category and label.
    val presetRows = remember(installedApps) {
        // An installed preset shows the device's label, otherwise the preset's own label. Sorting
        // descending on installed puts true before false, then ties are ordered by category and
        // label.
        PaymentNotificationParser.PRESET_PAYMENT_APPS.map { preset ->
            val installed = installedApps.containsKey(preset.packageName)
            PaymentPickerRow(
                preset.packageName,
                installedApps[preset.packageName] ?: preset.label,
                preset.category,
                installed,
            )
        }.sortedWith(
            compareByDescending<PaymentPickerRow> { it.installed }
                .thenBy { it.category }
                .thenBy { it.label }
        )
    }

    // Every installed app: selected first, then by label.
    val allInstalledRows = remember(installedApps) {
        // Installed apps that are also presets keep the preset's category, and the rest get the
        // "설치된 앱" category, so a category search matches every row.
        val presetCategories = PaymentNotificationParser.PRESET_PAYMENT_APPS.associate { it.packageName to it.category }
        installedApps.map { (packageName, label) ->
            PaymentPickerRow(packageName, label, presetCategories[packageName] ?: "설치된 앱", true)
        }.sortedWith(
            compareByDescending<PaymentPickerRow> { selectedPackages.contains(it.packageName) }
                .thenBy { it.label }
        )
    }

    // Both the query and each searched field are lowercased with Locale.ROOT, so matching does not
    // depend on the device locale; for example " Pay " becomes "pay" and matches any label,
    // package or category containing it.
    val q = searchQuery.trim().lowercase(Locale.ROOT)
    // A blank query shows the whole list of the active tab unfiltered.
    val visibleRows = remember(activeTab, q, presetRows, allInstalledRows) {
        val rows = if (activeTab == 0) presetRows else allInstalledRows
        if (q.isBlank()) {
            rows
        } else {
            rows.filter { row ->
                row.label.lowercase(Locale.ROOT).contains(q) ||
                    row.packageName.lowercase(Locale.ROOT).contains(q) ||
                    row.category.lowercase(Locale.ROOT).contains(q)
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The count covers the whole selection, including packages hidden by the search or
                // not installed.
                Text("완료 · ${selectedPackages.size}개 선택됨")
            }
        },
        title = { Text("결제 앱 목록") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { activeTab = 0 }) {
                        Text("결제 앱", color = if (activeTab == 0) Color.White else Color.White.copy(alpha = 0.52f))
                    }
                    TextButton(onClick = { activeTab = 1 }) {
                        // This is the number of distinct launcher packages, not counting this app.
                        Text(
                            "설치된 앱 ${installedApps.size}개",
                            color = if (activeTab == 1) Color.White else Color.White.copy(alpha = 0.52f),
                        )
                    }
                }
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    singleLine = true,
                    placeholder = { Text("앱 이름, 패키지, 분류 검색") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The height cap makes the list scroll inside the dialog instead of stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(visibleRows) { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onTogglePackage(row.packageName) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = selectedPackages.contains(row.packageName),
                                onCheckedChange = { onTogglePackage(row.packageName) },
                            )
                            // The weight gives the text column all the width the checkbox leaves.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(row.label, color = Color.White, fontSize = 14.sp)
                                Text(
                                    "${row.category} · ${row.packageName}",
                                    color = Color.White.copy(alpha = 0.52f),
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = TeslaOem.Surface,
    )
}
