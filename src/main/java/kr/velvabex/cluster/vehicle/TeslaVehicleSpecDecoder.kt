/*
 * Turns a VIN plus optional TmMessage fields into a DecodedTeslaSpec. decode normalizes the VIN
 * and takes the plant and model year from it. The model comes from the VIN or else the TmMessage
 * code. The trim comes from the badge or else the VIN motor code. It passes the chosen model, trim
 * and year into the range table. Color and wheel type come only from the TmMessage fields. Every
 * field is nullable, and decoding never fails; unknown input yields null.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel

/**
 * 테슬라 VIN(17자리)을 디코딩해 모델·출고연도·트림·생산지를 추출.
 *
 * 정적 규칙으로 해결되고, **트림(듀얼모터·퍼포먼스·Plaid)** 은
 * TmMessage 라벨을 우선하고 없으면 VIN 모터 서브타입 코드로 판별한다.
 *
 * 데이터 출처 규칙(자동 추정):
 *  - VIN 10번째 자리 → 출고연도
 *  - VIN 4번째 자리 → 모델 기본값 (X/S/3/Y)
 *  - VIN 8번째 자리 코드 → 모터 트림
 *  - VIN 앞 3자리(WMI) → 생산지 (한국어 라벨)
 */
object TeslaVehicleSpecDecoder {

    fun decode(
        vinRaw: String?,
        tmModelCode: String? = null,
        tmTrimBadging: String? = null,
        tmExteriorColor: String? = null,
        tmWheelType: String? = null,
    ): DecodedTeslaSpec {
        // Null, blank or badly cased input becomes an upper-case string, possibly empty.
        val vin = vinRaw?.trim()?.uppercase().orEmpty()
        // Any VIN not exactly 17 characters is ignored for all VIN-derived fields, so only
        // TmMessage data can fill them.
        val validVin = vin.length == 17

        // Null when the VIN is invalid or its first three characters match no listed prefix.
        val country = if (!validVin) null else when {
            vin.startsWith("5YJ") -> "미국 프리몬트"
            vin.startsWith("7SA") || vin.startsWith("7G2") -> "미국 오스틴"
            vin.startsWith("LRW") -> "중국 상하이"
            vin.startsWith("XP7") -> "독일 베를린"
            else -> null
        }

        // Zero-based index 9 is the tenth character; for example 'R' gives 2024 and unlisted codes
        // give null.
        val year = if (validVin) decodeVinYear(vin[9]) else null

        // 모델: VIN 4번째 자리가 4가지 표준 코드면 그것, 아니면 TmMessage 코드(첫 글자).
        val modelChar = when {
            validVin && vin[3] in charArrayOf('3', 'Y', 'S', 'X') -> vin[3]
            // Only the first character is used, so a code whose first letter is not 3, Y, S or X
            // yields no model.
            !tmModelCode.isNullOrBlank() -> tmModelCode.trim().uppercase().firstOrNull()
            else -> null
        }

        // A missing year counts as 0, so a '3' with no year becomes MODEL_3 and a 'Y' becomes
        // MODEL_Y. For example, '3' with 2024 gives MODEL_3_HIGHLAND, and 'Y' with 2025 gives
        // MODEL_Y_JUNIPER.
        val model = when (modelChar) {
            '3' -> if ((year ?: 0) <= 2023) TeslaCarModel.MODEL_3
            else if ((year ?: 0) >= 2024) TeslaCarModel.MODEL_3_HIGHLAND else TeslaCarModel.MODEL_3
            'Y' -> if ((year ?: 0) >= 2025) TeslaCarModel.MODEL_Y_JUNIPER else TeslaCarModel.MODEL_Y
            'S' -> TeslaCarModel.MODEL_S
            'X' -> TeslaCarModel.MODEL_X
            else -> null
        }

        // 트림: TmMessage 트림 텍스트 → VIN 모터 서브타입(보조).
        val trimFromBadge = decodeTrimBadging(tmTrimBadging)
        // modelChar is passed so that the same motor code reads as Plaid for S/X but as
        // performance AWD for 3/Y.
        val trimFromVin = if (validVin) decodeVinMotorDigit(vin[7], modelChar) else null
        // The badge wins on conflict; for example, badge "P100D" with VIN code 'K' gives
        // performance AWD.
        val trim = trimFromBadge ?: trimFromVin

        // 색상: TmMessage 코드(pn01 등) 또는 영문 색 단어.
        val color = decodeExteriorColor(tmExteriorColor)

        // full-charge 항속거리 추정(km). 모델×트림×연식 매트릭스.
        val rangeKm = estimateFullChargeRangeKm(model, trim, year)

        // Blank becomes null; any other value passes through untrimmed.
        val wheelType = tmWheelType?.ifBlank { null }

        return DecodedTeslaSpec(
            carModel = model,
            modelYear = year,
            trimLabel = trim,
            factoryLabel = country,
            exteriorColor = color,
            wheelType = wheelType,
            fullChargeRangeKm = rangeKm,
        )
    }

    /** VIN 10번째 자리(모델연도 코드) → 연도. */
    private fun decodeVinYear(c: Char): Int? = when (c) {
        'E' -> 2014; 'F' -> 2015; 'G' -> 2016; 'H' -> 2017
        'J' -> 2018; 'K' -> 2019; 'L' -> 2020; 'M' -> 2021
        'N' -> 2022; 'P' -> 2023; 'R' -> 2024; 'S' -> 2025
        'T' -> 2026; 'V' -> 2027
        else -> null
    }

    /**
     * VIN 8번째 자리(모터/구동계 코드) → 트림명.
     * S/X의 듀얼·트라이 모터 코드는 Plaid 계열로 본다. 미수록 코드는 null.
     */
    private fun decodeVinMotorDigit(c: Char, modelChar: Char?): String? = when (c) {
        'A', 'R', 'S', '1' -> "스탠다드 RWD"
        'D' -> "스탠다드 RWD"
        'J', 'E', 'F' -> "스탠다드 RWD"
        'K', 'B', 'N', '2' -> "롱레인지 AWD"
        '3', 'C', 'T', 'L', 'P' -> if (modelChar == 'S' || modelChar == 'X') "Plaid / 퍼포먼스" else "퍼포먼스 AWD"
        '5' -> if (modelChar == 'S' || modelChar == 'X') "Plaid" else "퍼포먼스 AWD"
        '6' -> if (modelChar == 'S' || modelChar == 'X') "Plaid" else "퍼포먼스 AWD"
        else -> null
    }

    /** TmMessage 트림 라벨 문자열에서 트림명 추출. "LRD/AWD" 등 변형 포함. */
    private fun decodeTrimBadging(badgeRaw: String?): String? {
        val b = badgeRaw?.trim()?.uppercase().orEmpty()
        if (b.isEmpty()) return null
        // Order matters: "PLAID" is tested before the P prefix, and the P prefix is tested before
        // the D suffix. As a result, "P85D" gives performance, while "85D" or "70D" gives long
        // range.
        return when {
            b.contains("PLAID") -> "Plaid"
            b.startsWith("P") -> "퍼포먼스 AWD"
            b in setOf("74D", "75D", "82D", "85D", "90D", "100D", "LR", "LRD", "AWD") -> "롱레인지 AWD"
            b in setOf("50", "55", "60", "62", "SR", "SR+", "RWD") -> "스탠다드 RWD"
            b.endsWith("D") -> "롱레인지 AWD"
            else -> null
        }
    }

    /**
     * TmMessage 외장색을 [TeslaCarColor]로. 공식 ID 추정:
     *  - PPSW = Pearl White Multi-Coat (펄 화이트)
     *  - PX02 = Diamond Black (다이아몬드 블랙)
     *  - PBSB / PMBL = Solid Black (솔리드 블랙)
     *  - PMNG = Midnight Silver Metallic (미드나이트 실버)
     *  - PN01 = Stealth Grey Metallic (스텔스 그레이)
     *  - PN00 = Quicksilver Metallic (퀵실버)
     *  - PB01 = Glacier Blue Metallic (글레이셔 블루)
     *  - PPSB = Deep Blue (딥 블루)
     *  - PR01 / PPMR / PR00 = Ultra Red (울트라 레드)
     * "white"/"black"/"silver"/"grey"/"blue"/"red" 일반 키워드 폴백.
     */
    fun decodeExteriorColor(rawColor: String?): TeslaCarColor? {
        // Lower-casing and stripping spaces, underscores and hyphens make "Pearl White",
        // "pearl_white" and "PEARL-WHITE" all become "pearlwhite".
        val key = rawColor?.trim()?.lowercase()?.replace(Regex("[\\s_\\-]"), "").orEmpty()
        if (key.isEmpty()) return null
        return when {
            // Any key containing "white" matches here first, whatever else it contains.
            key == "ppsw" || key.contains("pearlwhite") || key == "white" ||
                key.contains("white") -> TeslaCarColor.PEARL_WHITE
            key == "px02" || key.contains("diamondblack") -> TeslaCarColor.DIAMOND_BLACK
            key == "pbsb" || key == "pmbl" || key.contains("solidblack") ||
                key == "black" -> TeslaCarColor.SOLID_BLACK
            key == "pmng" || key.contains("midnightsilver") -> TeslaCarColor.MIDNIGHT_SILVER
            // "grey" and "gray" match only exactly, so for example "midnightgrey" falls through to
            // the later midnight check.
            key == "pn01" || key.contains("stealth") || key.contains("steelgr") ||
                key == "grey" || key == "gray" -> TeslaCarColor.STEALTH_GREY
            key == "pn00" || key.contains("quicksilver") || key == "silver" ||
                key == "silvermetallic" -> TeslaCarColor.QUICKSILVER
            key == "pb01" || key.contains("glacier") -> TeslaCarColor.GLACIER_BLUE
            // Glacier is checked before this broad "blue" match; otherwise every blue variant
            // would become DEEP_BLUE.
            key == "ppsb" || key.contains("deepblue") || key.contains("blue") -> TeslaCarColor.DEEP_BLUE
            key == "pr01" || key == "ppmr" || key == "pr00" || key.contains("red") || key.contains("cherry") -> TeslaCarColor.ULTRA_RED
            else -> when {
                // The fallback catches keys such as "obsidianblack" that the exact "black" test
                // above missed.
                key.contains("black") -> TeslaCarColor.SOLID_BLACK
                key.contains("midnight") -> TeslaCarColor.MIDNIGHT_SILVER
                else -> null
            }
        }
    }

    /**
     * 모델 × 트림 × 연식 → full-charge 항속 거리(km).
     * 모델 3·S·X는 연식별로 값이 다르다.
     */
    private fun estimateFullChargeRangeKm(model: TeslaCarModel?, trim: String?, year: Int?): Int? {
        // Trim is matched by substring, so "스탠다드 RWD" counts as RWD and "Plaid / 퍼포먼스" counts as
        // performance. A null trim or a long-range trim is neither and takes the last value.
        val isRwd = trim?.contains("RWD") == true || trim?.contains("스탠다드") == true
        val isPerf = trim?.contains("퍼포먼스") == true || trim?.contains("Plaid") == true
        return when (model) {
            TeslaCarModel.MODEL_3 -> when {
                // A null year skips both year tests and uses the newest row. For example, MODEL_3
                // in 2021 with "롱레인지 AWD" gives 496.
                year != null && year <= 2020 -> if (isRwd) 352 else if (isPerf) 415 else 446
                year == 2021 -> if (isRwd) 383 else if (isPerf) 480 else 496
                else -> if (isRwd) 403 else if (isPerf) 480 else 528
            }
            TeslaCarModel.MODEL_3_HIGHLAND -> if (isRwd) 382 else if (isPerf) 430 else 488
            TeslaCarModel.MODEL_Y -> if (isRwd) 350 else if (isPerf) 448 else 511
            TeslaCarModel.MODEL_Y_JUNIPER -> if (isRwd) 400 else if (isPerf) 448 else 476
            // Plaid counts as performance here, and a null year takes the post-2020 values, so a
            // Plaid with no year gives 474.
            TeslaCarModel.MODEL_S -> if (year != null && year <= 2020) (if (isPerf) 480 else 487) else if (isPerf) 474 else 555
            TeslaCarModel.MODEL_X -> if (year != null && year <= 2020) (if (isPerf) 415 else 438) else if (isPerf) 439 else 478
            null -> null
        }
    }
}
