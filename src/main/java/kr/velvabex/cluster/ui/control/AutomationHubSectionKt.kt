/*
 * Renders the rule editor as one scrolling column in three sections: trigger, optional conditions
 * and actions. Every control reads the current AutomationRule from ruleState and writes back an
 * edited copy, so that state holder is the single source of truth and recomposition redraws the
 * form. The trigger type chosen by the chips decides which detail controls appear, and the
 * isServer flag swaps which conditions and actions are offered. Conditions and actions are found
 * by their string type keys through the hasCond/toggleCond/updateCondValue and
 * hasAction/toggleAction helpers. Fields inside an action, such as the custom speech text and the
 * signal keyword, are edited by mapping over the action list and replacing only entries of the
 * matching type.
 */
package kr.velvabex.cluster.ui.control

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.automation.AutomationAction
import kr.velvabex.cluster.automation.AutomationCondition
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.AutomationTriggerType
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * Scrollable content of the automation rule builder: when to run, which conditions apply
 * and which actions follow.
 */
@Composable
internal fun AutomationRuleBuilderContent(
    savedPlaces: List<SavedPlace>,
    isServer: Boolean,
    ruleState: MutableState<AutomationRule>,
    context: Context,
    signalTestMsgState: MutableState<String?>,
) {
    // Local delegated property: every read of rule goes through ruleState.value. The lambdas below
    // therefore copy the rule as it is when they fire, not as it was when composed, and reading it
    // during composition makes this composable recompose on changes.
    val rule by ruleState
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 규칙 이름
        OutlinedTextField(
            value = rule.name,
            onValueChange = { ruleState.value = rule.copy(name = it.take(40)) },
            label = { Text("규칙 이름") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TeslaOem.textPrimary,
                unfocusedTextColor = TeslaOem.textPrimary,
                focusedBorderColor = TeslaOem.blue,
                unfocusedBorderColor = TeslaOem.border,
            ),
        )

        // ── 1. 트리거 ──
        BuilderSectionLabel("1. 언제 실행할까요? (${rule.runner.label} 실행)")
        // These chips change rule.trigger.type, and the when below then shows the detail controls
        // for the chosen type.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TriggerTypeChips(savedPlaces, ruleState)
        }
        // Trigger types not listed here fall through to else and show no detail controls.
        when (rule.trigger.type) {
            AutomationTriggerType.TIME -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The hour stepper is passed range 0..23 with step 1, and the minute stepper
                    // is passed 0..55 with step 5.
                    BuilderStepper(rule.trigger.hourKst, 0..23, 1, "시") { h ->
                        ruleState.value = rule.copy(trigger = rule.trigger.copy(hourKst = h))
                    }
                    BuilderStepper(rule.trigger.minuteKst, 0..55, 5, "분") { m ->
                        ruleState.value = rule.copy(trigger = rule.trigger.copy(minuteKst = m))
                    }
                }
                // Weekday chips: index 0 is Monday, so day numbers run from 1 (Monday) to 7
                // (Sunday).
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    "월화수목금토일".forEachIndexed { index, name ->
                        val day = index + 1
                        val on = rule.trigger.daysOfWeek.contains(day)
                        BuilderChip(name.toString(), on) {
                            // Tapping a selected day removes it, and tapping any other day adds
                            // it. If the removal would leave the list empty, the tapped day is
                            // kept, so this chip never clears the last day. Example: days [3], tap
                            // day 3, next is empty, stored as [3]. The result is sorted, so adding
                            // 1 to [5] stores [1, 5].
                            val next = if (on) rule.trigger.daysOfWeek - day else rule.trigger.daysOfWeek + day
                            ruleState.value = rule.copy(trigger = rule.trigger.copy(daysOfWeek = next.ifEmpty { listOf(day) }.sorted()))
                        }
                    }
                }
                BuilderToggle("한국 공휴일 제외", rule.trigger.skipHoliday) { v ->
                    ruleState.value = rule.copy(trigger = rule.trigger.copy(skipHoliday = v))
                }
            }
            // Date trigger: dateIso is cut to 10 characters, the length of YYYY-MM-DD, but its
            // format is not checked here.
            AutomationTriggerType.DATE -> {
                OutlinedTextField(
                    value = rule.trigger.dateIso,
                    onValueChange = {
                        ruleState.value = rule.copy(trigger = rule.trigger.copy(dateIso = it.take(10)))
                    },
                    label = { Text("날짜 (YYYY-MM-DD)") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedBorderColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.border,
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BuilderStepper(rule.trigger.hourKst, 0..23, 1, "시") { h ->
                        ruleState.value = rule.copy(trigger = rule.trigger.copy(hourKst = h))
                    }
                    BuilderStepper(rule.trigger.minuteKst, 0..55, 5, "분") { m ->
                        ruleState.value = rule.copy(trigger = rule.trigger.copy(minuteKst = m))
                    }
                }
                BuilderToggle("매년 같은 날짜 반복", rule.trigger.repeatYearly) { v ->
                    ruleState.value = rule.copy(trigger = rule.trigger.copy(repeatYearly = v))
                }
            }
            // The distance trigger passes a range of 5..150 km in steps of 5. The battery trigger
            // below passes 10..80 % in steps of 5.
            AutomationTriggerType.DEST_REMAINING_KM -> {
                BuilderStepper(rule.trigger.remainingKm, 5..150, 5, "km 전") { km ->
                    ruleState.value = rule.copy(trigger = rule.trigger.copy(remainingKm = km))
                }
            }
            AutomationTriggerType.BATTERY_BELOW -> {
                BuilderStepper(rule.trigger.batteryPct, 10..80, 5, "% 이하") { p ->
                    ruleState.value = rule.copy(trigger = rule.trigger.copy(batteryPct = p))
                }
            }
            AutomationTriggerType.TRIP_END, AutomationTriggerType.DEST_ARRIVE, AutomationTriggerType.PLACE_ARRIVE, AutomationTriggerType.PLACE_LEAVE -> {
                // Only PLACE_ARRIVE and PLACE_LEAVE offer just HOME, WORK and FAVORITE. Trip-end
                // and destination triggers also offer ANY and OUTSIDE_SAVED. In each pair, the
                // first string is the key stored in placeType and the second is the chip label.
                val isRealPlace = rule.trigger.type == AutomationTriggerType.PLACE_ARRIVE || rule.trigger.type == AutomationTriggerType.PLACE_LEAVE
                val labels = if (isRealPlace) {
                    listOf("HOME" to "🏠 집", "WORK" to "🏢 회사", "FAVORITE" to "⭐ 즐겨찾기")
                } else {
                    listOf(
                        "ANY" to "모든 장소",
                        "HOME" to "🏠 집",
                        "WORK" to "🏢 회사",
                        "FAVORITE" to "⭐ 즐겨찾기",
                        "OUTSIDE_SAVED" to "저장장소 외",
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    PlaceTypeChips(labels, savedPlaces, ruleState)
                }
                // The hints depend on placeType and savedPlaces. FAVORITE needs a pick among saved
                // favorites, while HOME or WORK only warn when no place of that type is saved. ANY
                // and OUTSIDE_SAVED show nothing.
                if (rule.trigger.placeType == "FAVORITE") {
                    val favPlaces = savedPlaces.filter { it.type == SavedPlaceType.FAVORITE }
                    if (favPlaces.isEmpty()) {
                        Text("등록된 즐겨찾기가 없습니다. 상단 '저장 장소'에서 즐겨찾기를 먼저 추가해 주세요.", color = Color(0xFFF59E0B), fontSize = 11.sp)
                    } else {
                        Text("어떤 즐겨찾기 장소에 적용할까요?", color = TeslaOem.textSecondary, fontSize = 11.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Chooses which favorite the rule refers to, and only favorite-type
                            // places are passed in.
                            FavoritePlaceChips(favPlaces, ruleState)
                        }
                    }
                } else if (rule.trigger.placeType == "HOME" && savedPlaces.none { it.type == SavedPlaceType.HOME }) {
                    Text("아직 '집' 위치가 등록되지 않았습니다. 상단 '저장 장소'에서 집을 등록해 주세요.", color = Color(0xFFF59E0B), fontSize = 11.sp)
                } else if (rule.trigger.placeType == "WORK" && savedPlaces.none { it.type == SavedPlaceType.WORK }) {
                    Text("아직 '회사' 위치가 등록되지 않았습니다. 상단 '저장 장소'에서 회사를 등록해 주세요.", color = Color(0xFFF59E0B), fontSize = 11.sp)
                }
            }
            else -> Unit
        }

        // ── 2. 조건 ──
        BuilderSectionLabel("2. 어떤 조건일 때만 실행할까요? (선택)")
        // 날씨 조건 — 외기온 2종 + 강수.
        BuilderToggle("외기 온도 이하", hasCond(ruleState, "temp_below")) {
            // Turning this on adds a condition with a default of 3 ℃. The stepper below falls back
            // to the same 3 if the stored value is null.
            toggleCond(ruleState, "temp_below", AutomationCondition(type = "temp_below", value = 3))
        }
        if (hasCond(ruleState, "temp_below")) {
            // first throws when no temp_below condition exists, which is why this read sits inside
            // the hasCond check.
            val v = rule.conditions.first { it.type == "temp_below" }.value ?: 3
            // The range is -20..25 ℃ with step 1. Edits go through updateCondValue, keyed by type,
            // rather than replacing the condition object here.
            BuilderStepper(v, -20..25, 1, "℃ 이하") { n -> updateCondValue(ruleState, "temp_below", n) }
        }
        BuilderToggle("외기 온도 이상", hasCond(ruleState, "temp_above")) {
            // The above-temperature condition defaults to 28 ℃ over 15..42. The two toggles are
            // independent, so both temperature conditions can be on at once.
            toggleCond(ruleState, "temp_above", AutomationCondition(type = "temp_above", value = 28))
        }
        if (hasCond(ruleState, "temp_above")) {
            val v = rule.conditions.first { it.type == "temp_above" }.value ?: 28
            BuilderStepper(v, 15..42, 1, "℃ 이상") { n -> updateCondValue(ruleState, "temp_above", n) }
        }
        BuilderToggle("비·눈 올 때만", hasCond(ruleState, "precip_any")) {
            // Precipitation carries no value, so it has only a toggle and no stepper.
            toggleCond(ruleState, "precip_any", AutomationCondition(type = "precip_any"))
        }
        // Battery and time-window conditions are offered only when isServer is false. With
        // isServer true, only the weather conditions above appear.
        if (!isServer) {
            BuilderToggle("배터리 이하일 때만", hasCond(ruleState, "battery_below")) {
                toggleCond(ruleState, "battery_below", AutomationCondition(type = "battery_below", value = 30))
            }
            if (hasCond(ruleState, "battery_below")) {
                val v = rule.conditions.first { it.type == "battery_below" }.value ?: 30
                BuilderStepper(v, 10..80, 5, "% 이하") { n -> updateCondValue(ruleState, "battery_below", n) }
            }
            // 저배터리 보호 조건 — 배터리 X% 이상일 때만 실행.
            BuilderToggle("배터리 이상일 때만 (저배터리 보호)", hasCond(ruleState, "battery_above")) {
                // battery_above also defaults to 30 %, stepping over 15..90 by 5. Its label says
                // the rule runs only at or above that charge.
                toggleCond(ruleState, "battery_above", AutomationCondition(type = "battery_above", value = 30))
            }
            if (hasCond(ruleState, "battery_above")) {
                val v = rule.conditions.first { it.type == "battery_above" }.value ?: 30
                BuilderStepper(v, 15..90, 5, "% 이상") { n -> updateCondValue(ruleState, "battery_above", n) }
            }
            BuilderToggle("야간 시간대만 (21시~06시)", hasCond(ruleState, "time_window")) {
                // The night window is fixed at fromHour 21 to toHour 6, a span that wraps past
                // midnight. No control here edits those hours.
                toggleCond(ruleState, "time_window", AutomationCondition(type = "time_window", fromHour = 21, toHour = 6))
            }
        }

        // ── 3. 동작 ──
        BuilderSectionLabel("3. 무엇을 실행할까요?")
        // The runner decides the action set. With isServer true, vehicle comfort commands are
        // offered. Otherwise the list holds voice briefings, charger and sentry suggestions,
        // custom speech and the smart-home signal.
        if (isServer) {
            BuilderToggle("공조 켜기", hasAction(ruleState, "CLIMATE_ON")) { toggleAction(ruleState, "CLIMATE_ON") }
            BuilderToggle("성에 제거", hasAction(ruleState, "DEFROST_ON")) { toggleAction(ruleState, "DEFROST_ON") }
            BuilderToggle("핸들 열선", hasAction(ruleState, "STEERING_HEATER_ON")) { toggleAction(ruleState, "STEERING_HEATER_ON") }
            // 운전석/조수석 시트 히터
            BuilderToggle("운전석 시트 열선 (2단)", hasAction(ruleState, "SEAT_HEATER_DRIVER")) {
                // Seat heaters are added with level 2 through the template form of toggleAction.
                // The plain form above is used for actions that need no extra fields.
                toggleAction(ruleState, "SEAT_HEATER_DRIVER", AutomationAction(type = "SEAT_HEATER_DRIVER", level = 2))
            }
            BuilderToggle("조수석 시트 열선 (2단)", hasAction(ruleState, "SEAT_HEATER_PASSENGER")) {
                toggleAction(ruleState, "SEAT_HEATER_PASSENGER", AutomationAction(type = "SEAT_HEATER_PASSENGER", level = 2))
            }
        } else {
            BuilderToggle("목적지 날씨 음성 브리핑", hasAction(ruleState, "TTS_DEST_WEATHER")) { toggleAction(ruleState, "TTS_DEST_WEATHER") }
            BuilderToggle("출발 날씨·배터리 브리핑", hasAction(ruleState, "TTS_START_BRIEFING")) { toggleAction(ruleState, "TTS_START_BRIEFING") }
            BuilderToggle("주행 요약 음성 안내", hasAction(ruleState, "TTS_TRIP_SUMMARY")) { toggleAction(ruleState, "TTS_TRIP_SUMMARY") }
            BuilderToggle("가는 길 최적 충전소 추천", hasAction(ruleState, "OPEN_OPTIMAL_CHARGER")) { toggleAction(ruleState, "OPEN_OPTIMAL_CHARGER") }
            BuilderToggle("센트리 켜기 제안 알림", hasAction(ruleState, "SUGGEST_SENTRY_NOTIFY")) { toggleAction(ruleState, "SUGGEST_SENTRY_NOTIFY") }
            // 사용자 정의 TTS — 자유 메시지.
            BuilderToggle("맞춤 음성 멘트 안내", hasAction(ruleState, "TTS_CUSTOM")) {
                // Custom speech starts with a default sentence, which the text field below then
                // edits.
                toggleAction(ruleState, "TTS_CUSTOM", AutomationAction(type = "TTS_CUSTOM", text = "안전운전 하세요."))
            }
            if (hasAction(ruleState, "TTS_CUSTOM")) {
                // Edits rewrite every TTS_CUSTOM entry, capping the text at 120 characters, and
                // leave other actions unchanged. first picks the entry whose text is shown.
                val action = rule.actions.first { it.type == "TTS_CUSTOM" }
                androidx.compose.material3.OutlinedTextField(
                    value = action.text,
                    onValueChange = { v ->
                        ruleState.value = rule.copy(actions = rule.actions.map { a ->
                            if (a.type == "TTS_CUSTOM") a.copy(text = v.take(120)) else a
                        })
                    },
                    label = { Text("안내할 멘트") },
                    singleLine = true,
                    colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedBorderColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.border,
                    ),
                )
            }
            // 스마트홈 루틴 신호 알림
            BuilderToggle("🏠 스마트홈 루틴 신호 알림 (모드 및 루틴 연동)", hasAction(ruleState, "SMARTHOME_SIGNAL")) {
                // The signal action starts with the first preset keyword as its title, which the
                // chips and the field below edit.
                toggleAction(ruleState, "SMARTHOME_SIGNAL", AutomationAction(type = "SMARTHOME_SIGNAL", title = "외출 모드"))
            }
            if (hasAction(ruleState, "SMARTHOME_SIGNAL")) {
                val action = rule.actions.first { it.type == "SMARTHOME_SIGNAL" }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TeslaOem.buttonShape)
                        .background(TeslaOem.track)
                        .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Setup hint: an external phone routine should fire on a notification that
                    // contains the keyword entered below.
                    Text("API 키 없이 평생 무료 연동! 갤럭시 [모드 및 루틴] → 만약: 알림 받음(앱: 내편C, 아래 키워드 포함) → 그러면: SmartThings 실행으로 연결하세요.", color = TeslaOem.textSecondary, fontSize = 10.5.sp, lineHeight = 14.sp)

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Preset chips set the title outright. A chip shows as selected only when
                        // the title equals it exactly, so a typed custom keyword leaves all four
                        // unselected.
                        listOf("외출 모드", "귀가 모드", "전등 끄기", "에어컨 켜기").forEach { mode ->
                            BuilderChip(mode, action.title == mode) {
                                ruleState.value = rule.copy(actions = rule.actions.map { a ->
                                    if (a.type == "SMARTHOME_SIGNAL") a.copy(title = mode) else a
                                })
                            }
                        }
                    }

                    // Free keyword entry, cut to 30 characters and applied to every
                    // SMARTHOME_SIGNAL entry.
                    OutlinedTextField(
                        value = action.title,
                        onValueChange = { v ->
                            ruleState.value = rule.copy(actions = rule.actions.map { a ->
                                if (a.type == "SMARTHOME_SIGNAL") a.copy(title = v.take(30)) else a
                            })
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("신호 키워드") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TeslaOem.textPrimary,
                            unfocusedTextColor = TeslaOem.textPrimary,
                            focusedBorderColor = TeslaOem.blue,
                            unfocusedBorderColor = TeslaOem.border,
                        ),
                    )
                    // Passing false means this chip never shows as selected, so it acts as a plain
                    // button.
                    BuilderChip("▶ 테스트 알림 보내기", false) {
                        // Sends the action with the keyword currently in the rule, and hands over
                        // signalTestMsgState for the outcome message.
                        sendSmartHomeTestSignal(context, action, signalTestMsgState)
                    }
                    // The message line appears only when the state holds non-blank text, so null
                    // or blank hides it. The !! below relies on that check.
                    if (!signalTestMsgState.value.isNullOrBlank()) {
                        Text(
                            text = signalTestMsgState.value!!,
                            color = TeslaOem.textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
