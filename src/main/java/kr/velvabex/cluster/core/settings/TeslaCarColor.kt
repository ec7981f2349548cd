/*
 * Defines Tesla paint choices, each with three display shades and a paint code, and works out the
 * code and label that depend on the car model. The companion object picks the subset offered
 * during setup.
 */
package kr.velvabex.cluster.core.settings

/**
 * 테슬라 차량 색상. 시각 hex(primaryHex / shadowHex / highlightHex)와 paintCode 를 가진다.
 * Ultra Red 는 모델별로 paintCode 가 갈린다.
 */
enum class TeslaCarColor(
    val label: String,
    val primaryHex: Long,
    val shadowHex: Long,
    val highlightHex: Long,
    /** 4-char 페인트 코드. 생략하면 빈 문자열. */
    val paintCode: String = "",
) {
    PEARL_WHITE     ("펄 화이트",       0xFFF5F7FAL, 0xFFD3DAE4L, 0xFFFFFFFFL, paintCode = "PPSW"),
    SOLID_BLACK     ("솔리드 블랙",      0xFF0B0C0EL, 0xFF030304L, 0xFF22252BL, paintCode = "PBSB"),
    STEALTH_GREY    ("스텔스 그레이",    0xFF5A5F68L, 0xFF2E3238L, 0xFF7C8591L, paintCode = "PN01"),
    QUICKSILVER     ("퀵실버",          0xFFAEB4BDL, 0xFF6E757FL, 0xFFD6DBE2L, paintCode = "PN00"),
    DEEP_BLUE       ("딥 블루",         0xFF1E3A78L, 0xFF0F1F42L, 0xFF3A62A8L, paintCode = "PPSB"),
    /**
     * Only this entry has a model-dependent code. For example, ULTRA_RED.paintCodeFor(MODEL_Y)
     * gives "PPMR" and labelFor gives "레드 멀티코트". MODEL_Y_JUNIPER and MODEL_3_HIGHLAND are not in
     * the check, so for them it gives "PR01" and "울트라 레드".
     */
    ULTRA_RED       ("울트라 레드",     0xFFA8131FL, 0xFF5E0A11L, 0xFFD42E3CL, paintCode = "PR01"),
    GLACIER_BLUE    ("글래시어 블루",    0xFF8FB4D1L, 0xFF4F7391L, 0xFFB5D2E8L, paintCode = "PB01"),
    MIDNIGHT_SILVER ("미드나잇 실버",    0xFF4A4E55L, 0xFF25272BL, 0xFF70757EL, paintCode = "PMNG"),
    DIAMOND_BLACK   ("다이아몬드 블랙",  0xFF0D0E11L, 0xFF040405L, 0xFF2A2E35L, paintCode = "PX02"),
    ;

    /** 모델별 적정 paintCode. Ultra Red 는 Model 3 / Y / S / X 에서 PPMR, 그 외엔 기본 paintCode. */
    fun paintCodeFor(model: TeslaCarModel): String =
        if (this == ULTRA_RED && (model == TeslaCarModel.MODEL_3 || model == TeslaCarModel.MODEL_Y
                || model == TeslaCarModel.MODEL_S || model == TeslaCarModel.MODEL_X)) "PPMR" else paintCode

    /** 셋업 UI 용 색상명. PPMR 로 매핑되는 Ultra Red 는 "레드 멀티코트" 로 표기. */
    fun labelFor(model: TeslaCarModel): String =
        if (this == ULTRA_RED && paintCodeFor(model) == "PPMR") "레드 멀티코트" else label

    /**
     * The palette holds six of the nine entries. GLACIER_BLUE, MIDNIGHT_SILVER and DIAMOND_BLACK
     * are never returned by availableFor for any model, but they remain valid enum values.
     */
    companion object {
        /** 셋업에서 노출하는 통합 색상 팔레트. */
        val UNIFIED_PALETTE: List<TeslaCarColor> = listOf(
            PEARL_WHITE, SOLID_BLACK,
            DEEP_BLUE, ULTRA_RED, STEALTH_GREY, QUICKSILVER,
        )

        /** 모델별 노출 팔레트. 모델 무관하게 통합 팔레트를 반환. */
        fun availableFor(model: TeslaCarModel): List<TeslaCarColor> = UNIFIED_PALETTE
    }
}
