/*
 * Defines every alert item with its Korean label, display group, default visual and audio flags
 * and whether it is essential, and converts per-item channel settings to and from a compact text
 * form. defaultMap builds the initial state from the defaults. serialize writes one "NAME:VA"
 * token per entry in declaration order. deserialize starts from the defaults and overlays each
 * valid token, so items that are missing, unknown or malformed keep their default channels.
 */
package kr.velvabex.cluster.core.settings

/** 알림 항목 — 그룹, 기본 시각·음성 채널, 필수 여부 */
enum class AlertItemKey(val label: String, val group: String, val defaultVisual: Boolean = true, val defaultAudio: Boolean = true, val isEssential: Boolean = false) {
    /**
     * Arguments are positional (label, group, defaultVisual, defaultAudio, isEssential), and every
     * entry passes all five, so the constructor's default values never apply.
     */
    SPEED_CAMERA("과속 · 신호 · 구간단속 카메라", "필수 단속", true, true, true),
    PARKING_VIOLATION("주정차 단속 구간", "기타단속", false, false, false),
    CUT_IN("끼어들기 단속 구간", "기타단속", false, false, false),
    SHOULDER_LANE("갓길 위반 단속", "기타단속", false, false, false),
    BUS_LANE("버스전용차로 위반 단속", "기타단속", false, false, false),
    LANE_VIOLATION("지정차로 위반 단속", "기타단속", false, false, false),
    SEAT_BELT("안전띠미착용 단속", "기타단속", false, false, false),
    OLD_DIESEL_CAR("노후경유차 단속", "기타단속", false, false, false),

    TBT_TURN("회전방향 안내", "길안내 정보", true, true, true),
    TBT_DIRECTION("방면정보 안내", "길안내 정보", true, true, true),
    TBT_TOLL_FEE("톨게이트 요금 안내", "길안내 정보", true, true, true),
    TBT_HIPASS_LANE("하이패스 차로 안내", "길안내 정보", false, false, false),

    ACCIDENT_ZONE("사고 위험 구역", "주의 안내", false, false, false),
    INTENTIONAL_ACCIDENT_ZONE("고의 사고 위험 구역", "주의 안내", false, false, false),
    SCHOOL_ZONE("어린이 보호구역", "주의 안내", false, false, false),
    SILVER_ZONE("노인 보호구역", "주의 안내", false, false, false),
    DISABLED_ZONE("장애인 보호구역", "주의 안내", false, false, false),
    SPEED_BUMP("과속 방지턱", "주의 안내", true, true, true),
    SHARP_TURN("급회전", "주의 안내", true, true, true),
    STEEP_SLOPE("급경사", "주의 안내", true, true, true),
    FLOOD_ZONE("상습 침수 구간", "주의 안내", false, false, false),
    FREEZING_ZONE("상습 결빙 구간", "주의 안내", false, false, false),
    PEDESTRIAN_PRIORITY("보행자 우선도로", "주의 안내", false, false, false),
    VILLAGE_ZONE("마을주민 보호구역", "주의 안내", false, false, false),
    FOG_ZONE("안개 주의", "주의 안내", false, false, false),
    RAILROAD_CROSSING("철도 건널목", "주의 안내", false, false, false),
    WILDLIFE_ZONE("야생동물", "주의 안내", false, false, false),

    DROWSY_SHELTER("졸음 쉼터", "시설 정보", false, false, false),
    TRAFFIC_COLLECTION("정보 수집 구간", "시설 정보", false, false, false),
    REST_AREA("고속도로 휴게소", "시설 정보", false, false, false),
    /**
     * EV_CHARGER and TRAFFIC_CONGESTION are the only entries that are on by default but not
     * essential.
     */
    EV_CHARGER("전방 급속충전소", "시설 정보", true, true, false),
    TRAFFIC_CONGESTION("전방 정체 구간 안내", "시설 정보", true, true, false),
    ;

    companion object {
        fun defaultMap(): Map<AlertItemKey, AlertChannelConfig> =
            entries.associateWith { AlertChannelConfig(visual = it.defaultVisual, audio = it.defaultAudio) }

        /**
         * Every entry is written even if the map lacks it, using that entry's defaults, so the
         * output always covers all entries; for example SPEED_CAMERA with visual on and audio off
         * becomes "SPEED_CAMERA:10".
         */
        fun serialize(map: Map<AlertItemKey, AlertChannelConfig>): String =
            entries.joinToString(",") { key ->
                val c = map[key] ?: AlertChannelConfig(key.defaultVisual, key.defaultAudio)
                val v = if (c.visual) '1' else '0'
                val a = if (c.audio) '1' else '0'
                "${key.name}:${v}${a}"
            }

        /**
         * Null or blank input returns null rather than the defaults, so a caller can tell that
         * nothing was stored.
         */
        fun deserialize(raw: String?): Map<AlertItemKey, AlertChannelConfig>? {
            if (raw.isNullOrBlank()) return null
            val base = defaultMap().toMutableMap()
            raw.split(",").forEach { token ->
                val parts = token.split(":")
                // Tokens without exactly one colon are skipped.
                if (parts.size != 2) return@forEach
                // Names are matched exactly after trimming, so an unknown or differently cased
                // name is ignored and that item keeps its default.
                val key = entries.firstOrNull { it.name == parts[0].trim() } ?: return@forEach
                val flags = parts[1].trim()
                // Only the first two flag characters are read, so "110" counts as "11", and any
                // character other than '1' means off.
                if (flags.length < 2) return@forEach
                base[key] = AlertChannelConfig(visual = flags[0] == '1', audio = flags[1] == '1')
            }
            // If a key appears more than once, its last valid token wins.
            return base
        }
    }
}
