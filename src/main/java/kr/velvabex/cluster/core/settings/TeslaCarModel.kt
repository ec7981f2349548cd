/*
 * Lists Tesla models with a label and an SUV flag. Refresh variants are separate entries, so any
 * check by model must name them explicitly.
 */
package kr.velvabex.cluster.core.settings

/**
 * 테슬라 차종. isSuv 로 SUV / 세단 체형을 구분한다.
 */
enum class TeslaCarModel(val label: String, val isSuv: Boolean = false) {
    MODEL_Y     ("Model Y",        isSuv = true),
    MODEL_Y_JUNIPER("Model Y 주니퍼", isSuv = true),
    MODEL_3     ("Model 3",        isSuv = false),
    MODEL_3_HIGHLAND("Model 3 하이랜드", isSuv = false),
    MODEL_S     ("Model S",        isSuv = false),
    MODEL_X     ("Model X",        isSuv = true),
}
