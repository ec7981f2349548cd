/*
 * Shows one month of car-book activity as a Sunday-first calendar grid with a drill-down list for
 * a tapped day. Charging records and expenses from the book state are filtered to the selected
 * month by their timestamps in the device's time zone. They are then bucketed into maps keyed by
 * day of month, along with the month's trips. The grid reads those maps to draw per-day totals and
 * a trip dot. Tapping a cell stores the day in local state, and the detail section reads the same
 * maps to list that day's entries, with trip rows handing the tapped trip to the caller's
 * callback.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.carbook.ChargingRecord
import kr.velvabex.cluster.carbook.ExpenseRecord
import kr.velvabex.cluster.trip.TripRecord
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

// Monthly calendar card: groups the month's charging, expense and trip records by day and
// draws the day grid and the detail list for the selected day.
@Composable
fun MonthlyCarBookCalendarCard(
    selectedYm: YearMonth,
    state: CarBookState,
    monthTrips: List<TripRecord>,
    onClickTrip: (TripRecord) -> Unit
) {
    // Every epoch-millisecond timestamp below becomes a calendar date through this zone. A record
    // near midnight UTC can therefore fall on a different day, or month, depending on the device
    // setting.
    val zone = ZoneId.systemDefault()

    // Checks both year and month, so the same month in another year is rejected.
    val inMonth = { epochMs: Long ->
        val d = Instant.ofEpochMilli(epochMs).atZone(zone)
        d.year == selectedYm.year && d.monthValue == selectedYm.monthValue
    }

    // Returns only the day number (1 to 31). Callers must already have restricted records to one
    // month, or days from different months share a key.
    val dayOf = { epochMs: Long ->
        Instant.ofEpochMilli(epochMs).atZone(zone).dayOfMonth
    }

    // 1. 달력 기본 구조 계산 (1일의 시작 요일 등)
    val daysInMonth = selectedYm.lengthOfMonth()
    // Anchors the grid: the weekday of the 1st decides how many blank cells come before it.
    val firstDayOfMonth = selectedYm.atDay(1)
    // DayOfWeek.value runs Monday=1 to Sunday=7, so taking it modulo 7 maps Sunday to 0 and Monday
    // to 1. For a month starting on Wednesday (value 3) this gives 3 leading blanks, matching the
    // Sunday-first header below.
    val firstDayOfWeekSun0 = firstDayOfMonth.dayOfWeek.value % 7 // 일요일부터 시작하도록 0(일)~6(토)로 계산

    // 2. 월별 데이터를 일자별 Map으로 분류
    val chargeByDay = remember(state.chargingRecords, selectedYm) {
        // The filtering and grouping rerun only when the records list or the month changes, not on
        // every recomposition. Charges are placed by the day they ended, not the day they started.
        state.chargingRecords.filter { inMonth(it.endedAtMs) }.groupBy { dayOf(it.endedAtMs) }
    }
    val expenseByDay = remember(state.expenses, selectedYm) {
        // Expenses use their own date field, so an expense and a charge from the same moment land
        // on the same day.
        state.expenses.filter { inMonth(it.dateEpochMs) }.groupBy { dayOf(it.dateEpochMs) }
    }
    // Trips are grouped as given, with no month check here, so only the day of month of endedAtMs
    // decides the cell.
    val tripsByDay = remember(monthTrips, selectedYm) {
        monthTrips.groupBy { dayOf(it.endedAtMs) }
    }

    // 선택된 날짜 (null = 선택 없음, 1~31 = 특정 일자 상세 보기)
    var selectedDay by remember(selectedYm) { mutableStateOf<Int?>(null) }

    // The selected day is remembered per month, so switching selectedYm clears any open detail
    // view.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 헤더 타이틀
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon and title are kept in an inner row so SpaceBetween pushes the colour legend to
            // the far right.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The null content description marks the icon as decorative.
                Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(18.dp), tint = TeslaOem.blue)
                Text(
                    "${selectedYm.year}년 ${selectedYm.monthValue}월 달력",
                    color = TeslaOem.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold
                )
            }
            // The legend colours match the emerald charge totals and red expense totals drawn
            // inside the day cells.
            Text("초록: 충전 · 빨강: 지출", color = TeslaOem.textMuted, fontSize = 10.5.sp)
        }

        // 요일 헤더 (일 ~ 토)
        Row(modifier = Modifier.fillMaxWidth()) {
            // Index 0 is Sunday, matching the zero-based offset computed for the 1st, so header
            // columns line up with grid columns.
            listOf("일", "월", "화", "수", "목", "금", "토").forEachIndexed { index, day ->
                val dayColor = when (index) {
                    0 -> ClusterColors.red
                    6 -> TeslaOem.blueText
                    else -> TeslaOem.textMuted
                }
                Text(
                    text = day,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = dayColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 달력 본체 (행 x 열 = 7)
        val totalCells = daysInMonth + firstDayOfWeekSun0
        // Ceiling division by 7. Example: 31 days with 6 leading blanks gives 37 cells, and
        // (37+6)/7 = 6 rows. A 28-day month starting on Sunday gives exactly 4 rows.
        val totalRows = (totalCells + 6) / 7 // 올림

        // 오늘 해당일 표시용
        val today = LocalDate.now()

        // Each row is a fixed 7 cells, and every cell gets weight 1, so the columns stay equal
        // width even when some are blank spacers.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (row in 0 until totalRows) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    for (col in 0..6) {
                        // Cells are numbered row-major from 0, across the whole grid.
                        val cellIndex = row * 7 + col
                        // Shifts the cell index by the blank offset. With 3 blanks, cells 0 to 2
                        // give days -2 to 0, and cell 3 gives day 1.
                        val day = cellIndex - firstDayOfWeekSun0 + 1

                        // Catches both the leading blanks (day 0 or less) and the trailing cells
                        // past the month's last day.
                        if (day !in 1..daysInMonth) {
                            // 빈 칸
                            Spacer(modifier = Modifier.weight(1f).height(46.dp))
                        } else {
                            // 일자 셀 데이터 추출
                            val dayCharges = chargeByDay[day].orEmpty()
                            // Missing map keys become empty lists, so days without records still
                            // render with zero totals.
                            val dayExpenses = expenseByDay[day].orEmpty()
                            val dayTrips = tripsByDay[day].orEmpty()

                            // A day's charge total includes the congestion fee on top of the
                            // charging cost. The detail list sums the same two fields.
                            val totalChargeWon = dayCharges.sumOf { it.costWon + it.congestionFeeWon }
                            val totalExpenseWon = dayExpenses.sumOf { it.amountWon }
                            val hasTrip = dayTrips.isNotEmpty()

                            // Compares against the device's current date, so "today" is
                            // highlighted only when the displayed month is the current month.
                            val isToday = today.year == selectedYm.year &&
                                    today.monthValue == selectedYm.monthValue &&
                                    today.dayOfMonth == day

                            // The selected day is an Int and not a date, which is safe because the
                            // selection is reset whenever the month changes.
                            val isSelected = selectedDay == day

                            // Selection wins over today when both apply, so a selected today cell
                            // shows the blue tint.
                            val bgColor = when {
                                isSelected -> TeslaOem.blue.copy(alpha = 0.22f)
                                isToday -> TeslaOem.activePill.copy(alpha = 0.55f)
                                else -> TeslaOem.canvasBg
                            }
                            // The selected cell and today's cell both get the thicker border, but
                            // only the selected cell's border is blue.
                            val borderWidth = if (isSelected || isToday) 1.dp else 0.5.dp
                            val borderColor = if (isSelected) TeslaOem.blue else TeslaOem.border

                            // 날짜 폰트 색상
                            val dayLabelColor = when {
                                isSelected -> TeslaOem.blueText
                                // Column 0 is Sunday and column 6 is Saturday because the grid is
                                // Sunday-first. The selected state overrides these weekend
                                // colours.
                                col == 0 -> ClusterColors.red
                                col == 6 -> TeslaOem.blueText
                                else -> TeslaOem.textPrimary
                            }

                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(bgColor)
                                    .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Tapping the already selected day closes the detail view,
                                        // and tapping another day moves the selection.
                                        selectedDay = if (selectedDay == day) null else day
                                    }
                                    .padding(horizontal = 2.dp, vertical = 3.dp),
                                verticalArrangement = Arrangement.SpaceBetween,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // 상단: 날짜 숫자와 주행 마커
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // The date number is bold for today or the selected day and
                                    // medium weight otherwise.
                                    Text(
                                        text = day.toString(),
                                        color = dayLabelColor,
                                        fontSize = 11.sp,
                                        fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Medium
                                    )
                                    // Trips show only as a dot with no count or distance. The
                                    // counts and distances appear in the detail list.
                                    if (hasTrip) {
                                        // 작은 파란색 주행 점 표시
                                        Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(TeslaOem.blue))
                                    }
                                }

                                // 하단: 충전/지출 요약 금액 표시
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Zero-total days draw no line, which keeps small cells
                                    // uncluttered.
                                    if (totalChargeWon > 0L) {
                                        // Integer division truncates. 25,000 won shows "2만", 9,500
                                        // shows "9k", and 800 shows "0k".
                                        val prettyText = if (totalChargeWon >= 10000) "${totalChargeWon / 10000}만" else "${totalChargeWon / 1000}k"
                                        Text(
                                            text = prettyText,
                                            color = ClusterColors.emerald,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                    // Expenses use the same abbreviation rule with a leading
                                    // minus, so 12,300 won shows "-1만".
                                    if (totalExpenseWon > 0L) {
                                        // Expense amounts are summed across all categories for the
                                        // day, with no per-category split in the cell.
                                        val prettyText = if (totalExpenseWon >= 10000) "-${totalExpenseWon / 10000}만" else "-${totalExpenseWon / 1000}k"
                                        Text(
                                            text = prettyText,
                                            color = ClusterColors.red,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 선택된 일자의 상세 내역 표시 리스트 (Drill-down 상세 뷰)
        selectedDay?.let { day ->
            val dayCharges = chargeByDay[day].orEmpty()
            // The detail list reads the same per-day maps as the grid, so its counts always agree
            // with the cell that was tapped.
            val dayExpenses = expenseByDay[day].orEmpty()
            val dayTrips = tripsByDay[day].orEmpty()

            // The divider and header appear only while a day is selected, and the card grows
            // downward to fit them.
            HorizontalDivider(color = TeslaOem.border, modifier = Modifier.padding(vertical = 4.dp))
            // Each count is the size of that day's bucket. Trips are counted even though the grid
            // only shows a dot for them.
            Text(
                text = "${selectedYm.monthValue}월 ${day}일 내역 (충전 ${dayCharges.size} · 지출 ${dayExpenses.size} · 주행 ${dayTrips.size})",
                color = TeslaOem.blueText, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )

            // The message appears only when all three buckets are empty, for example after tapping
            // a day with no records.
            if (dayCharges.isEmpty() && dayExpenses.isEmpty() && dayTrips.isEmpty()) {
                Text("해당 날짜에 기록된 내역이 없습니다.", color = TeslaOem.textMuted, fontSize = 11.5.sp)
            } else {
                // 충전 내역
                dayCharges.forEach { c ->
                    Text(
                        "⚡ ${c.stationName} · +${c.energyAddedKwh}kWh · ${fmtWon(c.costWon + c.congestionFeeWon)}원",
                        color = ClusterColors.emerald, fontSize = 11.5.sp
                    )
                }
                // 기타 지출 내역
                dayExpenses.forEach { e ->
                    Text(
                        "💳 [${e.category.label}] ${e.title} · -${fmtWon(e.amountWon)}원",
                        color = TeslaOem.textPrimary, fontSize = 11.5.sp
                    )
                }
                // 주행 내역 (클릭 시 onClickTrip 호출)
                dayTrips.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(TeslaOem.canvasBg)
                            .clickable { onClickTrip(t) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null or blank destination falls back to a generic trip label. Long
                        // names are cut to one line with an ellipsis, and the weight keeps the
                        // chevron visible.
                        Text(
                            "🚗 ${t.destination?.takeIf { it.isNotBlank() } ?: "주행 기록"} (${t.distanceKm}km)",
                            color = TeslaOem.textPrimary, fontSize = 11.5.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // The chevron is decorative; the whole row, not the icon, handles the tap.
                        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), tint = TeslaOem.textMuted)
                    }
                }
            }
        }
    }
}
