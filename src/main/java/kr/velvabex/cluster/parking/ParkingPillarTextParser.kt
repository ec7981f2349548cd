/*
 * Pulls one floor label and one pillar label out of raw OCR text. parse first drops whole lines
 * that contain signage keywords, then blanks out plate, phone, time, car-badge and floor-range
 * patterns so they cannot be matched later. extractFloor and extractPillar then each scan the same
 * cleaned text by themselves, trying their patterns in a fixed priority order and taking the first
 * match. The result is a PillarFloorHit in which either field may be null.
 */
package kr.velvabex.cluster.parking

/**
 * OCR 원문에서 지하주차장 기둥번호 / 층수만 추출.
 * 번호판·전화번호·시각·차종 배지(K5 등)·금연/소화전 안내 문구는 후보에서 제외한다.
 */
object ParkingPillarTextParser {

    // ── 제외 패턴 (기둥번호로 오인 금지) ──────────────────────────────
    private val LICENSE_PLATE_RE = Regex("""\b\d{2,3}\s?[가-힣]\s?\d{4}\b""")
    private val PHONE_RE = Regex("""\b0\d{1,2}[-.\s]?\d{3,4}[-.\s]?\d{4}\b""")
    private val TIME_RE = Regex("""\b\d{1,2}:\d{2}\b""")
    /** 엠블럼 OCR에서 K5·GV70 등 — 기둥번호와 오인 방지 */
    private val CAR_BADGE_RE = Regex(
        """\b(?:GV?[6789]0|K[35789]|EV[369]|S[69]0|X[1-7]|A[3-8]|E[23]\d{2})\b""",
        RegexOption.IGNORE_CASE
    )
    /** 층 범위 표기("지하 3~5층", "B1~B3") 제외 */
    private val FLOOR_RANGE_RE = Regex("""지하\s?\d\s?[~\-]\s?\d\s?층?|B\d\s?[~\-]\s?B?\d""", RegexOption.IGNORE_CASE)
    /** 소화전·비상벨 등 안내판 오인 방지 */
    private val NOISE_LINE_RE = Regex(
        """소화전|소화기|비상벨|옥내소화|cctv|촬영중|금연|속도제한""",
        RegexOption.IGNORE_CASE
    )

    private val FLOOR_KO_UNDER_RE = Regex("""지하\s?([1-9])\s?층?""")
    /**
     * The lookarounds stop a B inside a longer token, such as "AB1" or "B12", from being read as a
     * floor; only B1–B7 are accepted.
     */
    private val FLOOR_B_RE = Regex("""(?<![A-Z0-9-])B([1-7])(?:F|층)?(?![0-9-])""", RegexOption.IGNORE_CASE)
    private val FLOOR_KO_ABOVE_RE = Regex("""지상\s?([2-9])\s?층""")
    private val FLOOR_F_RE = Regex("""(?<![A-Z0-9-])([2-9])F(?![A-Z0-9])""", RegexOption.IGNORE_CASE)

    /** A-05, B-12 (번호는 두 자리로 채움) */
    private val PILLAR_HYPHEN_RE = Regex("""(?<![A-Z0-9])([A-HJ-Z])\s?[-·]\s?(\d{1,2})(?![0-9])""", RegexOption.IGNORE_CASE)
    /** A05 (B01~B07은 층 표기와 겹쳐 제외) */
    private val PILLAR_COMPACT_RE = Regex("""(?<![A-Z0-9-])([A-HJ-Z])(\d{2})(?![0-9])""", RegexOption.IGNORE_CASE)
    /** 5번 기둥 */
    private val PILLAR_KO_RE = Regex("""(\d{1,3})\s?번\s?기둥""")

    fun parse(rawText: String): PillarFloorHit {
        if (rawText.isBlank()) return PillarFloorHit()
        // Range removal has to run before extraction, otherwise "B1~B3" would give floor B1.
        val cleaned = rawText.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !NOISE_LINE_RE.containsMatchIn(it) }
            .map { line ->
                line.replace(LICENSE_PLATE_RE, " ")
                    .replace(PHONE_RE, " ")
                    .replace(TIME_RE, " ")
                    .replace(CAR_BADGE_RE, " ")
                    .replace(FLOOR_RANGE_RE, " ")
            }
            .joinToString("\n")

        // If filtering removes everything, an empty hit is returned and extraction is skipped.
        if (cleaned.isBlank()) return PillarFloorHit()

        val floor = extractFloor(cleaned)
        val pillar = extractPillar(cleaned)
        return PillarFloorHit(floor = floor, pillar = pillar)
    }

    private fun extractFloor(text: String): String? {
        // Korean 지하 wording outranks B-notation, and basement forms outrank above-ground ones; the
        // first match anywhere in the text wins.
        FLOOR_KO_UNDER_RE.find(text)?.let { m ->
            return "B${m.groupValues[1]}층"
        }
        FLOOR_B_RE.find(text)?.let { m ->
            return "B${m.groupValues[1]}층"
        }
        FLOOR_KO_ABOVE_RE.find(text)?.let { m ->
            return "${m.groupValues[1]}층"
        }
        FLOOR_F_RE.find(text)?.let { m ->
            return "${m.groupValues[1]}층"
        }
        return null
    }

    private fun extractPillar(text: String): String? {
        PILLAR_HYPHEN_RE.find(text)?.let { m ->
            val zone = m.groupValues[1].uppercase()
            // Single digits are zero-padded, so "a-5" becomes "A-05".
            val num = m.groupValues[2].padStart(2, '0')
            return "$zone-$num"
        }
        for (m in PILLAR_COMPACT_RE.findAll(text)) {
            val zone = m.groupValues[1].uppercase()
            val num = m.groupValues[2]
            // B01~B07은 층수(B1~B7)로 오인될 수 있어 건너뜀
            if (zone == "B" && (num.toIntOrNull() ?: 0) <= 7) continue
            return "$zone-$num"
        }
        PILLAR_KO_RE.find(text)?.let { m ->
            return "${m.groupValues[1]}번 기둥"
        }
        return null
    }
}
