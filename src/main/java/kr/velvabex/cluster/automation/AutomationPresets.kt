package kr.velvabex.cluster.automation

/**
 * 자동화 프리셋 카탈로그.
 */
object AutomationPresets {

    /** 프리셋 → 생성할 [AutomationRule] 1개. */
    val ALL: List<AutomationPreset> = listOf(
        AutomationPreset(
            id = "preset_dest_weather",
            icon = "🌧️",
            title = "목적지 날씨 음성 브리핑",
            description = "목적지를 설정하면 도착지 기온·강수 소식을 맞춤 음성으로 안내해요.",
            badge = "주행 · 비공조",
            buildRule = {
                AutomationRule(
                    id = "rule_dest_weather", templateId = "preset_dest_weather",
                    name = "목적지 날씨 음성 브리핑", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.DEST_SET
                    ),
                    actions = listOf(AutomationAction(type = "TTS_DEST_WEATHER")),
                    cooldownMin = 10
                )
            }
        ),
        AutomationPreset(
            id = "preset_start_briefing",
            icon = "☀️",
            title = "출발 시 오늘 날씨·배터리 브리핑",
            description = "주행을 시작할 때 현재 날씨·주의보와 배터리 상태를 한 줄로 안내해요.",
            badge = "주행 · 비공조",
            buildRule = {
                AutomationRule(
                    id = "rule_start_briefing", templateId = "preset_start_briefing",
                    name = "출발 시 날씨·배터리 브리핑", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.TRIP_START
                    ),
                    actions = listOf(AutomationAction(type = "TTS_START_BRIEFING")),
                    cooldownMin = 60
                )
            }
        ),
        AutomationPreset(
            id = "preset_winter_commute",
            icon = "❄️",
            title = "혹한 출근 예열 (공휴일 제외)",
            description = "평일 07:50 외기 3℃ 이하일 때만 공조·성에제거·핸들/운전석 열선을 켜요.",
            badge = "서버 · 테슬라",
            buildRule = {
                AutomationRule(
                    id = "rule_winter_commute", templateId = "preset_winter_commute",
                    name = "혹한 출근 예열", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.TIME, hourKst = 7, minuteKst = 50,
                        daysOfWeek = listOf(1, 2, 3, 4, 5), skipHoliday = true
                    ),
                    conditions = listOf(AutomationCondition("temp_below", value = 3), AutomationCondition("place_is", placeType = "HOME")),
                    actions = listOf(
                        AutomationAction("CLIMATE_ON"),
                        AutomationAction("DEFROST_ON"),
                        AutomationAction("STEERING_HEATER_ON"),
                        AutomationAction("SEAT_HEATER_DRIVER", level = 2)
                    ),
                    cooldownMin = 120
                )
            }
        ),
        AutomationPreset(
            id = "preset_summer_commute",
            icon = "🥵",
            title = "폭염 퇴근 쿨링 (공휴일 제외)",
            description = "평일 17:50 외기 28℃ 이상일 때만 미리 에어컨을 켜서 쾌적하게 준비해요.",
            badge = "서버 · 테슬라",
            buildRule = {
                AutomationRule(
                    id = "rule_summer_commute", templateId = "preset_summer_commute",
                    name = "폭염 퇴근 쿨링", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.TIME, hourKst = 17, minuteKst = 50,
                        daysOfWeek = listOf(1, 2, 3, 4, 5), skipHoliday = true
                    ),
                    conditions = listOf(AutomationCondition("temp_above", value = 28), AutomationCondition("place_is", placeType = "WORK")),
                    actions = listOf(AutomationAction("CLIMATE_ON")),
                    cooldownMin = 120
                )
            }
        ),
        AutomationPreset(
            id = "preset_home_charge_remind",
            icon = "🔋",
            title = "집 도착 시 충전 리마인드",
            description = "집에 도착해 정차했을 때 배터리가 35% 이하면 충전 케이블 연결을 알려줘요.",
            badge = "장소 · 집",
            buildRule = {
                AutomationRule(
                    id = "rule_home_charge_remind", templateId = "preset_home_charge_remind",
                    name = "집 도착 충전 리마인드", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.TRIP_END, placeType = "HOME"
                    ),
                    conditions = listOf(
                        AutomationCondition("battery_below", value = 35)
                    ),
                    actions = listOf(
                        AutomationAction(
                            "TTS_CUSTOM",
                            text = "집에 도착했습니다. 배터리가 낮으니 충전 케이블을 연결해 주세요."
                        ),
                        AutomationAction(
                            "LOCAL_NOTIFY",
                            title = "충전 리마인드",
                            body = "집 도착 · 배터리가 35% 이하입니다. 충전을 연결해 주세요."
                        )
                    ),
                    cooldownMin = 180
                )
            }
        ),
        AutomationPreset(
            id = "preset_night_sentry_suggest",
            icon = "🛡️",
            title = "외부 야간 도착 시 센트리 제안",
            description = "집·회사·즐겨찾기 외 야간(21~06시) 도착·배터리 30% 이상일 때 원탭 센트리 제안을 띄워요.",
            badge = "장소 · 안전",
            buildRule = {
                AutomationRule(
                    id = "rule_night_sentry_suggest", templateId = "preset_night_sentry_suggest",
                    name = "외부 야간 센트리 제안", enabled = true,
                    trigger = AutomationTrigger(
                        type = AutomationTriggerType.TRIP_END, placeType = "OUTSIDE_SAVED"
                    ),
                    conditions = listOf(
                        AutomationCondition(
                            "time_window", startHour = 21, endHour = 6
                        ),
                        AutomationCondition("battery_above", value = 30)
                    ),
                    actions = listOf(
                        AutomationAction("SUGGEST_SENTRY_NOTIFY")
                    ),
                    cooldownMin = 60
                )
            }
        )
    )
}
