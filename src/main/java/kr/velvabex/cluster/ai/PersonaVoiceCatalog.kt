/*
 * Maps each AI persona to fixed voice parameters, an engine label for the settings screen, a full
 * set of built-in announcement lines and a preview line. It also merges model-generated
 * announcement JSON over a fallback map. The object holds no state: profileFor feeds
 * activeTtsEngineLabel, and builtInScriptsFor supplies the kind of per-key map that
 * parseGeneratedScriptsJson overlays, taking only keys listed in CLIP_KEYS. Every persona switch
 * is an exhaustive when expression over AiPersona, so a new enum value will not compile until all
 * four functions give it a branch.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings
import org.json.JSONObject

/**
 * 페르소나별 음성 파라미터(톤/속도) 매핑 및 기본 안내 멘트 카탈로그.
 */
object PersonaVoiceCatalog {

    /** 음성 클립 키 목록 (생성된 스크립트 병합 시 이 키만 반영) */
    val CLIP_KEYS: List<String> = listOf(
        "cam_30", "cam_40", "cam_50", "cam_60", "cam_70", "cam_80", "cam_90", "cam_100", "cam_110",
        "cam_generic", "cam_signal", "cam_rear", "cam_rear_signal", "cam_mobile", "cam_boxed", "cam_bus_speed",
        "section_start", "section_rear_start", "section_end_approach", "section_pass", "section_avg_over",
        "section_end_over", "school_zone", "speed_bump", "rest_area", "drowsy_shelter", "accident_zone",
        "freezing_zone", "ev_charger", "door_open", "tpms_low", "bus_lane", "shoulder_lane", "cut_in",
        "lane_violation", "parking_violation", "seat_belt", "traffic_collection", "sharp_turn", "steep_slope",
        "fog_zone", "flood_zone", "congestion_near", "rest_2h", "weather_rain", "weather_icy", "weather_wind",
        "holiday_greeting", "newyear_greeting", "xmas_greeting"
    )

    /** 페르소나별 음성 프로필 (DEFAULT는 기본 음성 성별 접두어에 따라 남/여 음성 선택) */
    fun profileFor(persona: AiPersona, defaultVoicePrefix: String = "f"): PersonaVoiceProfile {
        // Only the DEFAULT branch reads defaultVoicePrefix; every other persona fixes its own
        // prefix and voices, so the caller's gender choice has no effect on them. Arguments are
        // positional and must follow PersonaVoiceProfile's constructor order. Rate and pitch are
        // passed as signed strings with "%" and "Hz" units, such as "+6%" and "+0Hz".
        return when (persona) {
            // The same case-insensitive test against "m" is repeated for the prefix and for all
            // three voice names, so they always agree. "M" or "m" picks the male set, while "f",
            // an empty string or any other text such as "x" falls through to the female set.
            // Editing only one of the four conditions would produce a mixed profile.
            AiPersona.DEFAULT -> PersonaVoiceProfile(
                persona,
                if (defaultVoicePrefix.equals("m", ignoreCase = true)) "m" else "f",
                "+6%",
                "+0Hz",
                if (defaultVoicePrefix.equals("m", ignoreCase = true)) "인준(남성)" else "선희(여성)",
                if (defaultVoicePrefix.equals("m", ignoreCase = true)) "alloy" else "coral",
                if (defaultVoicePrefix.equals("m", ignoreCase = true)) "Puck" else "Kore",
                "차분하고 또렷한 한국어 드라이빙 비서 톤으로"
            )
            // This persona has the fastest rate of all, at +16%, with a slight +2Hz pitch rise.
            // The label text repeats the "+16%" figure, so changing the rate argument without the
            // label would show a number that no longer matches.
            AiPersona.F1_ENGINEER -> PersonaVoiceProfile(
                persona, "m", "+16%", "+2Hz",
                "인준 · 고속 무전 (+16%)", "ash", "Fenrir",
                "긴박하고 박력 넘치는 F1 레이스 엔지니어 무전 톤으로 빠르게"
            )
            // JARVIS is the only persona using the "h" prefix, so code that consumes the prefix
            // cannot assume it is always "m" or "f". Its label quotes the -6Hz pitch offset given
            // two arguments earlier, and the two must be kept in step.
            AiPersona.JARVIS -> PersonaVoiceProfile(
                persona, "h", "+2%", "-6Hz",
                "현수 · 저음 중후 (-6Hz)", "onyx", "Charon",
                "아이언맨 자비스처럼 중후하고 정중한 저음 남성 비서 목소리로"
            )
            // This persona uses the female prefix with a small +3% rate and a +4Hz pitch lift. The
            // label echoes the "+4Hz" value and has to be updated together with it.
            AiPersona.FRIENDLY -> PersonaVoiceProfile(
                persona, "f", "+3%", "+4Hz",
                "선희 · 부드러운 톤 (+4Hz)", "shimmer", "Aoede",
                "조수석의 다정하고 친근한 동승자 목소리로 밝고 따뜻하게"
            )
            // This persona uses the male prefix with a quicker +10% rate and a lowered -3Hz pitch.
            // Its label quotes the rate figure, not the pitch.
            AiPersona.BUSAN -> PersonaVoiceProfile(
                persona, "m", "+10%", "-3Hz",
                "인준 · 경쾌한 사투리 (+10%)", "echo", "Orus",
                "부산 토박이 아저씨의 진한 경상도 부산 사투리 성조와 억양으로 유쾌하게"
            )
            // This is the only persona with a negative rate (-13%), and it has the lowest pitch
            // (-18Hz); the label quotes the pitch. Its style direction is the only one written as
            // a complete imperative sentence rather than a trailing adverbial phrase.
            AiPersona.GRUMPY_GRANNY -> PersonaVoiceProfile(
                persona, "f", "-13%", "-18Hz",
                "선희 · 78세 할머니 톤 (-18Hz)", "sage", "Gacrux",
                "칠십대 후반 시골 욕쟁이 할머니의 걸걸하고 느릿한 사투리 억양으로 호통치듯 정감 있게 말하세요"
            )
        }
    }

    /** 현재 셋팅된 AI 성우 정보 및 엔진 반환 */
    fun activeTtsEngineLabel(settings: AppSettings): String {
        // The profile is resolved with the user's gender prefix so that, for DEFAULT, the voice
        // name shown matches the chosen gender. Every other persona yields the same profile
        // whatever the setting.
        val profile = profileFor(settings.aiPersona, settings.voiceGender.prefix)
        // Branches are tested top to bottom, so Gemini wins whenever both its mode and its key are
        // set. A mode without its credential falls through: GEMINI_API with a blank key, or
        // CUSTOM_OPENAI with a blank base URL, both end in the NAS label.
        return when {
            // isNotBlank treats a key made only of spaces as missing, so such a key still produces
            // the NAS label. Only this branch and the final one interpolate profile fields.
            settings.aiProviderMode == AiProviderMode.GEMINI_API && settings.aiApiKey.isNotBlank() ->
                "Gemini 리얼 AI 성우 (${profile.geminiVoiceName} · 억양 연기)"
            // The custom-server label interpolates nothing, so it reads the same for every persona
            // and gender.
            settings.aiProviderMode == AiProviderMode.CUSTOM_OPENAI && settings.aiCustomBaseUrl.isNotBlank() ->
                "개인 AI 서버 음성 (미지원 시 NAS 공용팩)"
            else -> "NAS 리얼 음성팩 · 기본 성우 (${profile.nasVoiceLabel})"
        }
    }

    /** 페르소나별 기본 대사 스크립트 세트 */
    fun builtInScriptsFor(persona: AiPersona): Map<String, String> {
        // Each branch returns a mapOf holding one line for each of the fifty keys in CLIP_KEYS,
        // though not in CLIP_KEYS order. Because mapOf keeps the last value for a repeated key, a
        // duplicated key would silently drop the earlier line. A key added to CLIP_KEYS needs a
        // line in all six maps. These built-in lines are not held to the 4..90 length check, which
        // applies only to generated values.
        return when (persona) {
            // These are neutral, formal announcements. The numbered camera keys spell out the full
            // limit as "시속 N킬로미터", so cam_80 reads "시속 80킬로미터".
            AiPersona.DEFAULT -> mapOf(
                "cam_30" to "전방 시속 30킬로미터 단속 구간입니다.",
                "cam_40" to "전방 시속 40킬로미터 단속 구간입니다.",
                "cam_50" to "전방 시속 50킬로미터 단속 구간입니다.",
                "cam_60" to "전방 시속 60킬로미터 단속 구간입니다.",
                "cam_70" to "전방 시속 70킬로미터 단속 구간입니다.",
                "cam_80" to "전방 시속 80킬로미터 단속 구간입니다.",
                "cam_90" to "전방 시속 90킬로미터 단속 구간입니다.",
                "cam_100" to "전방 시속 100킬로미터 단속 구간입니다.",
                "cam_110" to "전방 시속 110킬로미터 단속 구간입니다.",
                "cam_generic" to "전방에 과속 단속카메라가 있습니다.",
                "section_start" to "전방 구간단속 시작 지점입니다.",
                "school_zone" to "전방 어린이 보호구역입니다. 서행하세요.",
                "speed_bump" to "전방에 과속방지턱이 있습니다.",
                "rest_area" to "전방에 고속도로 휴게소가 있습니다.",
                "drowsy_shelter" to "전방에 졸음쉼터가 있습니다.",
                "accident_zone" to "전방 교통사고 다발 구간입니다. 주의하세요.",
                "freezing_zone" to "전방 결빙 주의 구간입니다. 감속하세요.",
                "ev_charger" to "전방에 전기차 급속충전소가 있습니다.",
                "door_open" to "차량 문이나 트렁크가 열려 있습니다.",
                "tpms_low" to "타이어 공기압이 낮습니다. 점검해 주세요.",
                "bus_lane" to "전방 버스전용차로 단속카메라입니다.",
                "shoulder_lane" to "전방 갓길 위반 단속카메라입니다.",
                "cut_in" to "전방 끼어들기 단속 구간입니다.",
                "lane_violation" to "전방 지정차로 위반 단속 구간입니다.",
                "parking_violation" to "전방 주정차 단속 구간입니다.",
                "seat_belt" to "전방 안전띠 미착용 단속 구간입니다.",
                "traffic_collection" to "전방 교통정보 수집 구간입니다.",
                "sharp_turn" to "전방 급회전 주의 구간입니다. 감속하세요.",
                "steep_slope" to "전방 급경사 주의 구간입니다. 주의하세요.",
                "fog_zone" to "전방 안개 주의 구간입니다. 시야를 확보하세요.",
                "flood_zone" to "전방 상습 침수 주의 구간입니다. 주의하세요.",
                "congestion_near" to "전방에 정체 구간이 있습니다. 서행하세요.",
                "cam_signal" to "전방에 신호 및 과속 단속카메라가 있습니다.",
                "cam_rear" to "전방에 후면 단속카메라가 있습니다.",
                "cam_rear_signal" to "전방에 후면 신호 및 과속 단속카메라가 있습니다.",
                "cam_mobile" to "전방에 이동식 단속카메라가 있습니다.",
                "cam_boxed" to "전방에 박스형 이동식 단속카메라가 있습니다.",
                "cam_bus_speed" to "전방에 버스전용차로 및 과속 단속카메라가 있습니다.",
                "section_rear_start" to "전방에 후면 구간단속 시작 지점입니다.",
                "section_end_approach" to "전방에 구간단속 종료 지점입니다.",
                "section_pass" to "구간단속 구간을 통과했습니다.",
                "section_avg_over" to "구간단속 평균 속도를 초과했습니다. 감속하세요.",
                "section_end_over" to "구간단속 종료 지점 제한 속도를 초과했습니다. 감속하세요.",
                "rest_2h" to "장시간 운전 중입니다. 가까운 휴게소나 졸음쉼터에서 잠시 쉬어가세요.",
                "weather_rain" to "비가 오고 있습니다. 빗길 감속 운전하세요.",
                "weather_icy" to "기온이 낮아 도로 살얼음이 우려됩니다. 교량과 터널 출입구에서 서행하세요.",
                "weather_wind" to "바람이 강하게 불고 있습니다. 핸들을 단단히 잡고 운전하세요.",
                "holiday_greeting" to "안전운전하시고 즐거운 명절 되세요.",
                "newyear_greeting" to "새해 복 많이 받으세요. 올 한 해도 안전운전하세요.",
                "xmas_greeting" to "메리 크리스마스! 즐겁고 안전한 드라이브 되세요."
            )
            // These are short exclamatory radio-style calls. The numbered camera keys use the bare
            // number without a unit; cam_80, for example, says only "80".
            AiPersona.F1_ENGINEER -> mapOf(
                "cam_30" to "박스 박스! 전방 30 제한 카메라, 속도 줄여!",
                "cam_40" to "전방 40 카메라 포착! 페이스 40으로 맞춰!",
                "cam_50" to "전방 50 단속카메라! 브레이킹 체크해!",
                "cam_60" to "전방 60 카메라! 타깃 60 유지해!",
                "cam_70" to "전방 70 단속 구간! 리미터 70 맞춰!",
                "cam_80" to "박스 박스! 전방 80 카메라, 페이스 조절해!",
                "cam_90" to "전방 90 단속카메라! 90 이하 클린 통과해!",
                "cam_100" to "전방 100 단속카메라! 100 페이스 유지!",
                "cam_110" to "전방 110 고속 카메라! 110 타깃 지켜!",
                "cam_generic" to "전방 단속카메라 감지! 속도 체크해!",
                "section_start" to "구간단속 섹터 진입! 평균 페이스 정밀 관리해!",
                "school_zone" to "옐로 플래그! 어린이 보호구역, 즉시 서행!",
                "speed_bump" to "전방 방지턱! 서스펜션 충격 주의해!",
                "rest_area" to "전방 휴게소 피트인 가능! 컨디션 체크해!",
                "drowsy_shelter" to "전방 졸음쉼터! 피곤하면 바로 피트인해!",
                "accident_zone" to "주의! 사고 다발 섹터 진입, 집중력 유지해!",
                "freezing_zone" to "노면 그립 저하! 결빙 주의 구간, 부드럽게 주행해!",
                "ev_charger" to "전방 급속충전소! 배터리 보충 가능해!",
                "door_open" to "경고! 차량 도어 오픈 감지, 즉시 확인해!",
                "tpms_low" to "타이어 공기압 경고! 타이어 압력 점검 필요해!",
                "bus_lane" to "버스전용차로 단속 포착! 전용차선 진입 금지!",
                "shoulder_lane" to "갓길 단속카메라! 트랙 리밋 지켜!",
                "cut_in" to "끼어들기 단속 구간! 클린하게 라인 유지해!",
                "lane_violation" to "지정차로 단속 구역! 규정 차로 유지해!",
                "parking_violation" to "주정차 단속 구역! 멈추지 말고 통과해!",
                "seat_belt" to "안전띠 단속 포착! 벨트 체결 확인해!",
                "traffic_collection" to "교통정보 수집 섹터 통과 중이야!",
                "sharp_turn" to "전방 헤어핀 급커브! 브레이킹 미리 들어가!",
                "steep_slope" to "전방 급경사 섹터! 회생제동 활용해서 안정적으로 가!",
                "fog_zone" to "시야 불량 안개 구간! 페이스 낮추고 집중해!",
                "flood_zone" to "상습 침수 구역! 하이드로플래닝 주의해!",
                "congestion_near" to "전방 트래픽 정체 포착! 감속 준비해!",
                "cam_signal" to "신호 과속 복합 카메라 포착! 시그널이랑 속도 같이 체크해!",
                "cam_rear" to "전방 후면 단속카메라! 통과 후에도 바로 가속하지 마!",
                "cam_rear_signal" to "후면 신호 과속 카메라! 끝까지 클린하게 통과해!",
                "cam_mobile" to "전방 이동식 단속카메라 감지! 페이스 바로 낮춰!",
                "cam_boxed" to "박스형 이동식 카메라 포착! 타깃 속도 맞춰!",
                "cam_bus_speed" to "버스전용차로 과속 복합 단속! 라인이랑 속도 둘 다 지켜!",
                "section_rear_start" to "후면 구간단속 섹터 진입! 끝까지 일정 페이스 유지해!",
                "section_end_approach" to "구간단속 종료 500미터 전! 마지막 스플릿 체크해!",
                "section_pass" to "구간단속 섹터 클린 통과! 굿 잡!",
                "section_avg_over" to "경고! 구간 평균 페이스 초과! 지금 당장 속도 줄여!",
                "section_end_over" to "경고! 종료 지점 순간 속도 초과! 브레이킹 체크해!",
                "rest_2h" to "스틴트 2시간 경과! 피트인해서 잠깐 쉬고 다시 달리자!",
                "weather_rain" to "웨트 컨디션! 노면 미끄러우니까 브레이킹 여유 있게 잡아!",
                "weather_icy" to "노면 결빙 위험! 교량과 터널 출입구에서 그립 조심해!",
                "weather_wind" to "측풍 강해! 스티어링 단단히 잡고 라인 유지해!",
                "holiday_greeting" to "즐거운 명절 보내! 연휴에도 안전하게 클린 드라이브하자!",
                "newyear_greeting" to "해피 뉴 이어! 새해에도 무사고 폴포지션 가자!",
                "xmas_greeting" to "메리 크리스마스! 오늘도 완벽한 드라이브 즐겨!"
            )
            // Every line in this set opens with the same "보스," address and uses formal "-십시오" or
            // "-습니다" endings. New keys follow this pattern to keep the set consistent.
            AiPersona.JARVIS -> mapOf(
                "cam_30" to "보스, 전방에 시속 30킬로미터 단속카메라가 감지되었습니다.",
                "cam_40" to "보스, 전방 시속 40킬로미터 단속 구간입니다. 감속을 권장합니다.",
                "cam_50" to "보스, 전방 시속 50킬로미터 단속카메라입니다.",
                "cam_60" to "보스, 전방 시속 60킬로미터 단속 구간입니다.",
                "cam_70" to "보스, 전방 시속 70킬로미터 단속카메라를 포착했습니다.",
                "cam_80" to "보스, 전방 시속 80킬로미터 단속카메라입니다. 속도를 맞춰 주십시오.",
                "cam_90" to "보스, 전방 시속 90킬로미터 단속 구간입니다.",
                "cam_100" to "보스, 전방 시속 100킬로미터 단속카메라가 있습니다.",
                "cam_110" to "보스, 전방 시속 110킬로미터 단속카메라입니다.",
                "cam_generic" to "보스, 전방에 과속 단속카메라가 감지되었습니다.",
                "section_start" to "보스, 구간단속 영역에 진입합니다. 평균 속도를 유지하십시오.",
                "school_zone" to "보스, 어린이 보호구역입니다. 안전 서행을 권장합니다.",
                "speed_bump" to "보스, 전방에 과속방지턱이 있습니다.",
                "rest_area" to "보스, 전방에 휴게소가 있습니다. 잠시 휴식을 취하시겠습니까?",
                "drowsy_shelter" to "보스, 전방에 졸음쉼터가 있습니다.",
                "accident_zone" to "보스, 사고 다발 구간입니다. 전방 주시에 유의해 주십시오.",
                "freezing_zone" to "보스, 노면 결빙 위험 구간입니다. 안전 거리를 확보하십시오.",
                "ev_charger" to "보스, 전방에 급속충전소가 감지되었습니다.",
                "door_open" to "보스, 차량 도어가 완전히 닫히지 않았습니다.",
                "tpms_low" to "보스, 타이어 공기압 저하가 감지되었습니다. 점검이 필요합니다.",
                "bus_lane" to "보스, 전방에 버스전용차로 단속카메라가 있습니다.",
                "shoulder_lane" to "보스, 전방 갓길 위반 단속 구간입니다.",
                "cut_in" to "보스, 전방 끼어들기 단속 구간입니다. 차로를 유지하십시오.",
                "lane_violation" to "보스, 전방 지정차로 위반 단속 구간입니다.",
                "parking_violation" to "보스, 주정차 단속 구역입니다. 유의해 주십시오.",
                "seat_belt" to "보스, 전방 안전띠 미착용 단속 구간입니다.",
                "traffic_collection" to "보스, 교통정보 수집 구간을 지나고 있습니다.",
                "sharp_turn" to "보스, 전방에 급커브가 있습니다. 속도를 줄이십시오.",
                "steep_slope" to "보스, 전방 급경사 구간입니다. 안전 주행하십시오.",
                "fog_zone" to "보스, 안개 주의 구간입니다. 전방 시야 확보에 유의하십시오.",
                "flood_zone" to "보스, 상습 침수 주의 구간입니다. 서행을 권장합니다.",
                "congestion_near" to "보스, 전방 도로에 정체가 감지되었습니다. 감속을 준비하십시오.",
                "cam_signal" to "보스, 전방에 신호 및 과속 단속카메라가 감지되었습니다.",
                "cam_rear" to "보스, 전방 후면 단속카메라입니다. 통과 직후 가속에 유의하십시오.",
                "cam_rear_signal" to "보스, 전방 후면 신호 및 과속 단속카메라가 포착되었습니다.",
                "cam_mobile" to "보스, 전방에 이동식 단속카메라가 감지되었습니다.",
                "cam_boxed" to "보스, 전방 박스형 이동식 단속 구간입니다. 속도를 맞춰 주십시오.",
                "cam_bus_speed" to "보스, 전방 버스전용차로 및 과속 복합 단속 구간입니다.",
                "section_rear_start" to "보스, 후면 구간단속 영역에 진입합니다. 평균 속도를 유지하십시오.",
                "section_end_approach" to "보스, 전방에 구간단속 종료 지점이 다가옵니다.",
                "section_pass" to "보스, 구간단속 영역을 안전하게 통과했습니다.",
                "section_avg_over" to "보스, 구간단속 평균 속도를 초과했습니다. 감속을 권장합니다.",
                "section_end_over" to "보스, 구간단속 종료 지점 제한 속도를 초과했습니다. 감속하십시오.",
                "rest_2h" to "보스, 2시간 연속 주행 중입니다. 가까운 휴게소에서 잠시 휴식을 권장합니다.",
                "weather_rain" to "보스, 우천 주행 중입니다. 제동 거리를 넉넉히 확보하십시오.",
                "weather_icy" to "보스, 도로 살얼음이 우려됩니다. 교량과 터널 출입구에서 서행하십시오.",
                "weather_wind" to "보스, 강풍이 감지됩니다. 스티어링을 안정적으로 유지하십시오.",
                "holiday_greeting" to "보스, 안전하고 풍성한 명절 연휴 보내십시오.",
                "newyear_greeting" to "보스, 새해 복 많이 받으십시오. 올 한 해도 완벽히 보좌하겠습니다.",
                "xmas_greeting" to "보스, 메리 크리스마스입니다. 따뜻하고 안전한 드라이브 되십시오."
            )
            // This set uses polite "-요" endings throughout. The numbered cameras are phrased as
            // "N킬로", such as "80킬로" for cam_80.
            AiPersona.FRIENDLY -> mapOf(
                "cam_30" to "앞에 30킬로 단속카메라가 있어요. 천천히 가요!",
                "cam_40" to "앞에 40킬로 카메라가 있어요. 속도 조금만 줄여요!",
                "cam_50" to "앞에 50킬로 카메라 있어요. 안전하게 지나가요!",
                "cam_60" to "앞에 60킬로 단속카메라예요. 속도 확인해 주세요!",
                "cam_70" to "앞에 70킬로 카메라 있어요. 조심해서 가요!",
                "cam_80" to "앞에 80킬로 단속카메라가 있어요. 속도 살짝 줄여요!",
                "cam_90" to "앞에 90킬로 카메라가 있어요. 안전 운전해요!",
                "cam_100" to "앞에 100킬로 단속카메라예요. 편안하게 지나가요!",
                "cam_110" to "앞에 110킬로 카메라 있어요. 속도 맞춰서 가요!",
                "cam_generic" to "앞에 단속카메라가 있어요. 조심하세요!",
                "section_start" to "이제 구간단속 시작이에요. 끝까지 여유 있게 가요!",
                "school_zone" to "어린이 보호구역이에요. 주변 잘 살피고 천천히 가요!",
                "speed_bump" to "앞에 방지턱 있어요. 살짝 감속할게요!",
                "rest_area" to "앞에 휴게소가 있어요. 커피 한 잔 쉬었다 갈까요?",
                "drowsy_shelter" to "앞에 졸음쉼터예요. 피곤하면 잠깐 쉬어 가요!",
                "accident_zone" to "사고가 자주 나는 구간이에요. 조금만 더 조심해요!",
                "freezing_zone" to "길이 미끄러울 수 있는 결빙 구간이에요. 살살 운전해요!",
                "ev_charger" to "앞에 급속충전소가 있어요. 충전 필요하면 들러요!",
                "door_open" to "어머, 문이 열려 있어요. 출발 전에 확인해 주세요!",
                "tpms_low" to "타이어 공기압이 낮대요. 가까운 곳에서 점검해 봐요!",
                "bus_lane" to "앞에 버스전용차로 단속카메라가 있어요. 차선 조심해요!",
                "shoulder_lane" to "앞에 갓길 단속카메라가 있어요. 안전하게 주행해요!",
                "cut_in" to "앞에 끼어들기 단속 구간이에요. 여유 있게 차선 지켜요!",
                "lane_violation" to "앞에 지정차로 단속 구간이에요. 차로 확인해 주세요!",
                "parking_violation" to "여기는 주정차 단속 구역이에요. 잠깐도 조심해요!",
                "seat_belt" to "앞에 안전띠 단속이 있어요. 모두 벨트 잘 맸죠?",
                "traffic_collection" to "교통정보 수집 구간이에요. 편안하게 지나가요!",
                "sharp_turn" to "앞에 급커브가 나와요. 속도 미리 줄여요!",
                "steep_slope" to "앞에 경사가 가파른 구간이에요. 조심해서 내려가요!",
                "fog_zone" to "안개가 자주 끼는 구간이에요. 앞 잘 살피고 천천히 가요!",
                "flood_zone" to "비 올 때 물이 잘 차는 침수 구간이에요. 조심해요!",
                "congestion_near" to "앞쪽 길이 좀 막혀 있어요. 여유 있게 서행해요!",
                "cam_signal" to "앞에 신호랑 과속 단속카메라가 같이 있어요. 조심해서 지나가요!",
                "cam_rear" to "앞에 후면 단속카메라예요. 지나가고 나서도 천천히 가요!",
                "cam_rear_signal" to "앞에 후면 신호 과속 카메라가 있어요. 여유 있게 지나가요!",
                "cam_mobile" to "앞에 이동식 단속카메라가 있어요. 속도 살짝 확인해 주세요!",
                "cam_boxed" to "앞에 박스형 이동식 카메라가 있어요. 안전하게 지나가요!",
                "cam_bus_speed" to "앞에 버스전용차로랑 과속 단속이 같이 있어요. 차선과 속도 조심해요!",
                "section_rear_start" to "이제 후면 구간단속 시작이에요. 끝까지 편안하게 맞춰 가요!",
                "section_end_approach" to "조금만 가면 구간단속 종료 지점이에요. 마지막까지 화이팅!",
                "section_pass" to "구간단속 구간 무사히 통과했어요! 고생하셨어요.",
                "section_avg_over" to "구간단속 평균 속도가 조금 빨라요. 살짝만 줄여볼까요?",
                "section_end_over" to "종료 지점 앞이라 속도를 조금만 더 줄여 주세요!",
                "rest_2h" to "벌써 2시간이나 운전하셨어요. 잠깐 휴게소에서 쉬었다 가요!",
                "weather_rain" to "비가 오고 있어요. 길이 미끄러우니 평소보다 천천히 가요!",
                "weather_icy" to "길이 얼었을 수도 있어요. 다리나 터널 지나갈 때 조심해요!",
                "weather_wind" to "바람이 많이 불어요. 핸들 꼭 잡고 안전하게 운전해요!",
                "holiday_greeting" to "안전운전하시고 가족들과 즐거운 명절 보내세요!",
                "newyear_greeting" to "새해 복 많이 받으세요! 올 한 해도 안전하게 함께해요.",
                "xmas_greeting" to "메리 크리스마스! 오늘도 행복하고 안전한 드라이브 되세요!"
            )
            // Every line in this set opens with "행님," and most end in dialect imperatives such as
            // "가이소". The numbered cameras use the bare number, as in the F1 set.
            AiPersona.BUSAN -> mapOf(
                "cam_30" to "행님, 저 앞에 30 카메라 있데이! 살살 가이소!",
                "cam_40" to "행님, 앞에 40 카메라다! 속도 쪼매 줄이이소!",
                "cam_50" to "행님, 앞에 50 단속카메라 있데이! 조심하이소!",
                "cam_60" to "행님, 앞에 60 카메라 있데이! 딱지 떼이면 아깝다 아이가!",
                "cam_70" to "행님, 앞에 70 카메라다! 살살 밟으이소!",
                "cam_80" to "행님, 저 앞에 80 카메라 있데이! 속도 맞추이소!",
                "cam_90" to "행님, 앞에 90 카메라 있데이! 천천히 지나가이소!",
                "cam_100" to "행님, 앞에 100 카메라다! 100으로 딱 맞추이소!",
                "cam_110" to "행님, 앞에 110 카메라 있데이! 안전 운전하이소!",
                "cam_generic" to "행님, 앞에 카메라 있데이! 속도 보면서 가이소!",
                "section_start" to "행님, 구간단속 시작이다! 끝까지 얌전하게 가이소!",
                "school_zone" to "행님, 애들 보호구역이다! 억수로 조심해서 가이소!",
                "speed_bump" to "행님, 앞에 방지턱 있데이! 덜컹거리니까 살살 넘어가이소!",
                "rest_area" to "행님, 앞에 휴게소다! 쉬었다 갈라믄 지금 들리이소!",
                "drowsy_shelter" to "행님, 앞에 졸음쉼터 있데이! 졸리면 꼭 쉬고 가이소!",
                "accident_zone" to "행님, 여기 사고 잦은 데다! 앞 잘 보고 가이소!",
                "freezing_zone" to "행님, 길 얼었을 수 있데이! 미끄러지니까 천천히 가이소!",
                "ev_charger" to "행님, 앞에 급속충전소 있데이! 밥 줄 때 됐으면 들리이소!",
                "door_open" to "행님, 차 문 열려 있데이! 확인하고 출발하이소!",
                "tpms_low" to "행님, 타이어 바람 빠진 거 같다! 공기압 체크하이소!",
                "bus_lane" to "행님, 앞에 버스전용차로 단속 있데이! 거 들어가면 안 된다 아이가!",
                "shoulder_lane" to "행님, 앞에 갓길 단속카메라 있데이! 갓길 타지 마이소!",
                "cut_in" to "행님, 앞에 끼어들기 단속 구간이다! 얌전하게 줄 서서 가이소!",
                "lane_violation" to "행님, 앞에 지정차로 단속 있데이! 차선 잘 지키이소!",
                "parking_violation" to "행님, 여기 주정차 단속 구역이데이! 잠깐 대면 바로 찍힌다!",
                "seat_belt" to "행님, 앞에 안전띠 단속 있데이! 벨트 다 맸능교?",
                "traffic_collection" to "행님, 교통정보 수집 구간 지나간다! 그냥 편하게 가이소!",
                "sharp_turn" to "행님, 저 앞에 급커브다! 확 꺾이니까 속도 미리 줄이이소!",
                "steep_slope" to "행님, 앞에 내리막 경사 억수로 가파르데이! 조심해서 가이소!",
                "fog_zone" to "행님, 여기 안개 잘 끼는 데다! 앞 잘 보고 천천히 가이소!",
                "flood_zone" to "행님, 여기 비 오면 물 차는 침수 구간이데이! 조심하이소!",
                "congestion_near" to "행님, 앞에 차 억수로 막히네! 답답해도 살살 가이소!",
                "cam_signal" to "행님, 저 앞에 신호랑 과속 카메라 같이 있데이! 조심하이소!",
                "cam_rear" to "행님, 앞에 뒤통수 찍는 후면 카메라다! 지나가도 밟지 마이소!",
                "cam_rear_signal" to "행님, 앞에 후면 신호 과속 카메라 있데이! 끝까지 얌전하게 가이소!",
                "cam_mobile" to "행님, 앞에 이동식 카메라 숨어 있데이! 속도 쪼매 줄이이소!",
                "cam_boxed" to "행님, 앞에 박스형 이동식 카메라다! 있나 없나 보지 말고 살살 가이소!",
                "cam_bus_speed" to "행님, 앞에 버스차로랑 과속 같이 찍는 카메라 있데이! 조심하이소!",
                "section_rear_start" to "행님, 후면 구간단속 시작이다! 끝까지 얌전하게 가이소!",
                "section_end_approach" to "행님, 저 앞에 구간단속 끝난다! 마지막까지 방심하지 마이소!",
                "section_pass" to "행님, 구간단속 깔끔하게 통과했다 아이가! 수고했데이!",
                "section_avg_over" to "행님, 구간 평균속도 넘었데이! 딱지 떼이기 전에 속도 줄이이소!",
                "section_end_over" to "행님, 끝나는 데서 속도 넘었데이! 얼른 발 떼이소!",
                "rest_2h" to "행님, 두 시간 넘게 운전했다 아이가! 휴게소 들러서 커피 한 잔 하고 가이소!",
                "weather_rain" to "행님, 비 억수로 오네! 빗길 미끄러우니까 살살 가이소!",
                "weather_icy" to "행님, 길에 살얼음 꼈을 수 있데이! 다리랑 터널 나올 때 억수로 조심하이소!",
                "weather_wind" to "행님, 바람 억수로 부네! 핸들 단단히 잡고 가이소!",
                "holiday_greeting" to "행님, 즐거운 명절 보내고 고향길 안전운전하이소!",
                "newyear_greeting" to "행님, 새해 복 억수로 많이 받으이소! 올해도 무사고로 가자!",
                "xmas_greeting" to "행님, 메리 크리스마스다! 오늘도 기분 좋게 안전운전하이소!"
            )
            // These lines are kept as they are whatever their length. A generated replacement, by
            // contrast, must trim to 4..90 characters before it takes over one of these keys.
            AiPersona.GRUMPY_GRANNY -> mapOf(
                "cam_30" to "어이구, 앞에 30킬로 단속이여! 이놈아 골목길에서 뭘 그리 쏘고 다녀, 발 얼른 떼!",
                "cam_40" to "어허, 앞에 40킬로 단속이구먼! 정신머리 똑바로 챙기고 살살 기어가란 말이여!",
                "cam_50" to "저기 50킬로 단속카메라 버티고 있잖여! 이 꼴통아 할미 말 안 듣고 속도 안 줄이냐!",
                "cam_60" to "어허, 60킬로 단속이여! 이 꼴통아, 벌금 낼 돈 있으면 할미 용돈이나 주지 발 안 떼냐!",
                "cam_70" to "하이고, 앞에 70킬로 단속이구먼! 옘병, 급할수록 돌아가랬잖여 살살 밟어!",
                "cam_80" to "저 앞에 80킬로 단속이여! 이놈아 딱지 떼이면 피 같은 돈 아까워서 어쩔라고 그려!",
                "cam_90" to "어이구, 90킬로 단속 구간이구먼! 망할 놈아 바늘 좀 보고 얌전히 가란 말이여!",
                "cam_100" to "앞에 100킬로 단속이여! 내 강아지 다칠라, 할미 간 떨어지니께 100 밑으로 딱 맞춰 가!",
                "cam_110" to "저 앞에 110킬로 단속카메라 있잖여! 육실할, 비행기 날릴 일 있냐 살살 가!",
                "cam_generic" to "어허, 앞에 과속 단속카메라 있구먼! 이놈아 정신머리 단단히 챙기고 발 떼!",
                "section_start" to "이제부터 구간단속 시작이여! 끝날 때까지 촐싹대지 말고 진득허니 가란 말이여!",
                "school_zone" to "에구머니나, 어린애들 다니는 데여! 이놈아 눈 크게 뜨고 기어가듯 살살 가!",
                "speed_bump" to "어이구, 앞에 턱 있잖여! 옘병, 할미 허리 다 나가겄다 살살 넘어가!",
                "rest_area" to "앞에 휴게소 나오는구먼! 아이고 다리 뻐근헌디 호두과자나 사 먹고 쉬었다 가!",
                "drowsy_shelter" to "앞에 졸음쉼터여! 이 꼴통아 눈꺼풀 감기면 객기 부리지 말고 무조건 한숨 자고 가!",
                "accident_zone" to "에구머니나, 여기가 사고 잘 나는 데여! 이놈아 딴청 피우지 말고 앞만 똑바로 봐!",
                "freezing_zone" to "길이 꽁꽁 얼었을지 모르는 데구먼! 미끄러지면 큰일 나니께 살살 혀!",
                "ev_charger" to "앞에 전기 넣는 데 있잖여! 차 밥 굶기기 전에 미리미리 채워라 이놈아!",
                "door_open" to "에구머니나, 차 문짝이 활짝 열려 있잖여! 정신머리 어디다 두고 그냥 갈라고 그려!",
                "tpms_low" to "하이고 이놈아, 바퀴 바람 빠졌구먼! 옘병, 큰일 날라 얼른 정비소 들러서 바람 넣어!",
                "bus_lane" to "어허, 앞에 버스만 가는 길 단속이여! 망할 놈아 남의 길 넘보지 말고 내 차선으로 가!",
                "shoulder_lane" to "앞에 갓길 단속카메라 있구먼! 육실할, 갓길로 얍삽하게 빠질 생각 꿈도 꾸지 마!",
                "cut_in" to "앞에 끼어들기 단속이여! 이 꼴통아 얌체 짓 허지 말고 얌전히 줄 서서 가!",
                "lane_violation" to "지정차로 단속하는 데구먼! 정신머리 챙기고 맞는 차선으로 똑바로 가!",
                "parking_violation" to "여기는 차 대면 단속하는 데여! 이놈아 잠깐 세웠다간 피 같은 돈 날아간당께!",
                "seat_belt" to "앞에 안전띠 단속이여! 아이고 내 강아지, 벨트는 단단히 맸냐 얼른 확인혀!",
                "traffic_collection" to "교통정보 모으는 구간이구먼! 찍히는 거 아니니께 쫄지 말고 편히 가!",
                "sharp_turn" to "에구머니나, 앞에 길이 확 꺾이잖여! 이놈아 미리미리 속도 줄여서 돌아가!",
                "steep_slope" to "하이고, 앞에 비탈길이 억수로 가파르구먼! 정신 바짝 차리고 천천히 내려가!",
                "fog_zone" to "어이구, 앞에 안개가 자욱헌 데여! 이 꼴통아 앞도 안 보인디 밟지 말고 살살 가!",
                "flood_zone" to "비 오면 물 차는 침수 구간이구먼! 에구머니나, 물웅덩이 조심해서 지나가!",
                "congestion_near" to "옘병, 앞쪽 길이 꽉 막혔구먼! 하이고, 성질 급하게 굴지 말고 느긋허니 가자 이놈아!",
                "cam_signal" to "어허, 앞에 신호랑 과속 같이 찍는 카메라여! 이 꼴통아 노란불에 넘어가다 찍히지 말고 살살 혀!",
                "cam_rear" to "어이구, 앞에 뒤통수 찍는 후면 카메라구먼! 이놈아 지나갔다고 바로 밟으면 큰일 난당께!",
                "cam_rear_signal" to "저기 후면 신호 과속 카메라 버티고 있잖여! 망할 놈아 끝까지 얌전히 가란 말이여!",
                "cam_mobile" to "하이고, 앞에 이동식 카메라 숨어 있구먼! 이놈아 방심하다 딱지 떼이지 말고 발 떼!",
                "cam_boxed" to "어허, 앞에 박스형 이동식 카메라여! 옘병, 안에 있나 없나 시험허지 말고 그냥 살살 가!",
                "cam_bus_speed" to "앞에 버스길이랑 과속 같이 찍는 데여! 이 꼴통아 차선도 속도도 정신머리 똑바로 챙겨!",
                "section_rear_start" to "이제부터 후면 구간단속 시작이여! 끝날 때까지 촐싹대지 말고 진득허니 가란 말이여!",
                "section_end_approach" to "어이구, 이제 구간단속 끝나는 데가 코앞이구먼! 마지막까지 방심허지 마 이놈아!",
                "section_pass" to "하이고, 구간단속 무사히 지나왔구먼! 내 강아지 아주 잘했어!",
                "section_avg_over" to "에구머니나, 구간단속 평균속도 넘었잖여! 이 꼴통아 벌금 낼 돈 있으면 할미 용돈이나 주지 발 안 떼냐!",
                "section_end_over" to "어허, 다 와서 속도 넘기면 어쩔라고 그려! 육실할, 얼른 발 떼란 말이여!",
                "rest_2h" to "아이고 이놈아, 두 시간이나 쉬지도 않고 달렸구먼! 허리 아플라, 휴게소 들러서 기지개 좀 켜고 가!",
                "weather_rain" to "하이고, 비가 주룩주룩 오는구먼! 길 미끄러우니께 깝죽대지 말고 살살 가란 말이여!",
                "weather_icy" to "에구머니나, 날이 추워서 길에 살얼음 꼈을지 모른당께! 다리랑 터널 지날 때 기어가듯 살살 혀!",
                "weather_wind" to "옘병, 바람이 뭘 그리 세게 불어대냐! 이놈아 핸들 두 손으로 꼭 붙잡고 똑바로 가!",
                "holiday_greeting" to "아이고 내 강아지, 맛난 거 많이 먹고 명절길 다치지 말고 안전하게 다녀와!",
                "newyear_greeting" to "어이구, 새해 복 많이 받어 이놈아! 올해도 사고 안 나고 건강헌 게 최고여!",
                "xmas_greeting" to "하이고, 크리스마스구먼! 내 강아지 오늘도 들떠서 밟지 말고 안전하게 놀다 와!"
            )
        }
    }

    /** 각 페르소나별 미리듣기 프리뷰 멘트 */
    fun previewLineFor(persona: AiPersona): String {
        // Every persona previews the same scenario, 78 percent battery with an 80 km/h camera
        // ahead, so switching personas changes only the wording and the voice. The preview strings
        // are not drawn from builtInScriptsFor, so editing a script line there does not change the
        // preview.
        return when (persona) {
            AiPersona.DEFAULT -> "현재 배터리 78%, 전방 단속카메라 80킬로미터 구간입니다. 안전하게 주행하세요."
            AiPersona.F1_ENGINEER -> "박스 박스! 배터리 78퍼센트 페이스 아주 좋아! 전방 80 카메라만 클린하게 통과하자!"
            AiPersona.JARVIS -> "보스, 현재 배터리 78퍼센트이며 전방 시속 80킬로미터 단속 구간입니다. 최적의 페이스로 안내하겠습니다."
            AiPersona.FRIENDLY -> "배터리 78퍼센트로 넉넉해요! 앞에 80 카메라만 살짝 조심해서 편안하게 가요."
            AiPersona.BUSAN -> "행님! 배터리 78퍼센트면 넉넉하데이! 저 앞에 80 카메라만 살살 지나가면 딱 좋겠다 아이가!"
            // The closing scolding repeats the wording of this persona's cam_60 and
            // section_avg_over lines, but as an independent literal, so editing one place does not
            // update the others.
            AiPersona.GRUMPY_GRANNY -> "어이구, 전기 78퍼센트나 남았구먼! 저 앞에 80킬로 단속이여, 이 꼴통아 벌금 낼 돈 있으면 할미 용돈이나 주지 발 안 떼냐!"
        }
    }

    /**
     * 생성된 스크립트 JSON을 파싱해 폴백 맵 위에 덮어쓴다.
     * 코드 펜스를 벗겨내고 첫 '{'부터 마지막 '}'까지를 JSON으로 읽으며,
     * CLIP_KEYS에 있는 키 중 길이 4~90자인 값만 반영한다. 파싱 실패 시 폴백을 그대로 반환.
     */
    fun parseGeneratedScriptsJson(raw: String, fallback: Map<String, String>): Map<String, String> {
        // Fence stripping is literal, case-sensitive and runs in this order. For
        // "```json\n{...}\n```", the first removePrefix removes "```json", the second finds
        // nothing, removeSuffix drops the closing fence and trim leaves "{...}". A fence tagged
        // "```JSON" loses only its three backticks and leaves "JSON" in front, which the brace
        // search below skips over.
        val cleaned = raw.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // Any exception inside the block, including org.json's JSONException on malformed text,
        // becomes null through runCatching. The elvis then returns fallback itself rather than a
        // copy, so on failure the caller gets back the very map it passed in.
        val json = runCatching {
            // Slicing from the first '{' to the last '}' drops text around the object. For
            // example, "Sure: {"cam_30":"..."} Done" parses only the braced part.
            val start = cleaned.indexOf('{')
            val end = cleaned.lastIndexOf('}')
            // If there is no '{', no '}', or the last '}' comes before the first '{' (as in "}
            // text {"), the block yields null without attempting to parse. That null then leads to
            // the same fallback return.
            if (start >= 0 && end > start) JSONObject(cleaned.substring(start, end + 1)) else null
        }.getOrNull() ?: return fallback

        // The result is a fresh LinkedHashMap copy, so fallback is never modified. The copy keeps
        // fallback's iteration order, replacing a value leaves its key in place, and fallback keys
        // outside CLIP_KEYS survive unchanged.
        val merged = LinkedHashMap(fallback)
        // Only CLIP_KEYS drive the loop, so extra keys in the JSON are ignored. A clip key missing
        // from fallback but accepted from the JSON is appended at the end of the map.
        for (key in CLIP_KEYS) {
            // Using "" as the optString default turns a missing key into an empty string, which
            // the length check then rejects, leaving the fallback line in place. Surrounding
            // whitespace is trimmed before the length is measured.
            val value = json.optString(key, "").trim()
            // The range is inclusive and counts UTF-16 chars after trimming. "감속하세요" (5) is
            // accepted, "서행" (2) is rejected, and a 91-char line is rejected. A rejected value is
            // never truncated; the key simply keeps its fallback text.
            if (value.length in 4..90) {
                // Assigning to an existing key replaces its value without moving the key, so
                // accepted lines keep fallback's position in the map.
                merged[key] = value
            }
        }
        // Keys whose generated value passed the checks carry the new text, and all others carry
        // fallback values. When fallback is a full builtInScriptsFor map, the result therefore has
        // a line for every clip key.
        return merged
    }
}
