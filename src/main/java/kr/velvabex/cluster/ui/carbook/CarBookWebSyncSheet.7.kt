/*
 * Renders a two-tab package picker whose state is entirely hoisted to the caller. The tab index
 * and search text live in the passed MutableIntState and MutableState and are read and written
 * only through the helper functions. The list shows visibleRows exactly as given; no filtering by
 * tab or query happens in this code. A row's checked look comes from selectedPackages, and every
 * tap is reported outward through onTogglePackage, so the display changes only after the caller
 * updates that set.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors

// Composable content of the payment app picker: the tab row, the search field and the list
// of payment app packages.
// Declared elsewhere in this file:
//   private fun paymentAppPickerSearchText(searchQuery: MutableState<String>): String
//   private fun setPaymentAppPickerSearchText(searchQuery: MutableState<String>, s: String)
//   private fun paymentAppPickerSelectedTab(activeTab: MutableIntState): Int
//   private fun selectPaymentAppTab(idx: Int, activeTab: MutableIntState)
//   private fun togglePaymentAppPackage(onTogglePackage: (String) -> Unit, row: PaymentPickerRow)
//   private fun togglePaymentAppPackageChecked(onTogglePackage: (String) -> Unit, row: PaymentPickerRow, checked: Boolean)

@Composable
private fun paymentAppPickerContent(
    installedApps: Map<String, *>,
    activeTab: androidx.compose.runtime.MutableIntState,
    searchQuery: MutableState<String>,
    visibleRows: List<PaymentPickerRow>,
    selectedPackages: Set<String>,
    onTogglePackage: (String) -> Unit,
) {
    // The outer column stacks the tab row, the search field and the scrolling list with 8dp
    // between each.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tab's index is its position in this list, so the first title is tab 0 and the
            // second is tab 1. Only installedApps.size is used, so a map with 42 entries puts (42)
            // in the second title and its values are never read.
            val tabs = listOf("추천 카드·충전사", "설치된 전체 앱 (${installedApps.size})")
            tabs.forEachIndexed { idx, title ->
                val selected = paymentAppPickerSelectedTab(activeTab) == idx
                // With weight(1f) the two tabs split the row width equally. Clip comes before
                // background so the fill follows the rounded corners. Clickable sits before
                // padding, so the padded area is part of the tap target.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) TeslaOem.blue.copy(alpha = 0.2f) else TeslaOem.canvasBg)
                            .border(1.dp, if (selected) TeslaOem.blue else TeslaOem.border, RoundedCornerShape(8.dp))
                            .clickable { selectPaymentAppTab(idx, activeTab) }
                            .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        title,
                        color = if (selected) TeslaOem.blueText else TeslaOem.textSecondary,
                        fontSize = 11.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // The field keeps no text of its own. It shows whatever the helper reads from searchQuery
        // and writes every edit back through the setter helper.
        OutlinedTextField(
            value = paymentAppPickerSearchText(searchQuery),
            onValueChange = { setPaymentAppPickerSearchText(searchQuery, it) },
            placeholder = { Text("카드사·앱명·패키지", fontSize = 11.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = teslaTextFieldColors(),
        )

        // The list has a fixed 300dp height and scrolls inside it. Because this is a plain Column
        // and not a lazy list, every row in visibleRows is composed at once.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty visibleRows shows a single message in place of any rows.
            if (visibleRows.isEmpty()) {
                Text(
                    "검색 결과가 없습니다.",
                    color = TeslaOem.textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                visibleRows.forEach { row ->
                    val selected = row.packageName in selectedPackages
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (selected) {
                                        ClusterColors.emerald.copy(alpha = 0.12f)
                                    } else {
                                        TeslaOem.canvasBg
                                    },
                                )
                                .border(
                                    1.dp,
                                    if (selected) ClusterColors.emerald.copy(alpha = 0.5f) else TeslaOem.border,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { togglePaymentAppPackage(onTogglePackage, row) }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Checked and unchecked colors are set here, while the row's emerald
                        // background and border separately mark the same selected state.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { checked ->
                                togglePaymentAppPackageChecked(onTogglePackage, row, checked)
                            },
                            colors =
                                CheckboxDefaults.colors(
                                    checkedColor = ClusterColors.emerald,
                                    uncheckedColor = TeslaOem.textMuted,
                                ),
                        )
                        // weight(1f) gives the text column all the width left after the checkbox,
                        // so long labels do not push the row wider.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    row.label,
                                    color = TeslaOem.textPrimary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The installed badge shows only on the first tab and only for
                                // rows whose installed flag is set. On the second tab it never
                                // appears.
                                if (row.installed && paymentAppPickerSelectedTab(activeTab) == 0) {
                                    Text(
                                        "설치됨",
                                        color = ClusterColors.emerald,
                                        fontSize = 9.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // The second line joins category and package name with a dot separator
                            // and is capped at one line, so long package names are cut off.
                            Text(
                                "${row.category} · ${row.packageName}",
                                color = TeslaOem.textMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
