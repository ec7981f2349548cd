/*
 * Lists trim presets, each binding a car model to a display label and a full-charge range in
 * kilometres; several presets share one model value.
 */
package kr.velvabex.cluster.core.settings

/**
 * 트림 프리셋 (모델별 X trim + battery + drive 묶음).
 *
 * fullRangeKm: 풀충 기준 주행거리(km).
 */
enum class TeslaRangePreset(
    val model: TeslaCarModel,
    val label: String,
    val fullRangeKm: Int,
) {
    // Y
    MODEL_Y_RWD(TeslaCarModel.MODEL_Y, "Model Y RWD", 350),
    MODEL_Y_LR(TeslaCarModel.MODEL_Y, "Model Y LR", 511),
    /**
     * Performance trims carry less range than LR, so range does not rise with trim.
     */
    MODEL_Y_PERF(TeslaCarModel.MODEL_Y, "Model Y Performance", 448),
    // 주니퍼 Y
    MODEL_Y_JUNIPER_RWD(TeslaCarModel.MODEL_Y_JUNIPER, "주니퍼 RWD", 400),
    MODEL_Y_JUNIPER_LR(TeslaCarModel.MODEL_Y_JUNIPER, "주니퍼 LR", 476),
    // 3
    MODEL_3_RWD(TeslaCarModel.MODEL_3, "Model 3 RWD", 382),
    MODEL_3_LR(TeslaCarModel.MODEL_3, "Model 3 LR", 488),
    MODEL_3_PERF(TeslaCarModel.MODEL_3, "Model 3 Performance", 480),
    // 하이랜드 3
    MODEL_3_HL_RWD(TeslaCarModel.MODEL_3_HIGHLAND, "하이랜드 RWD", 382),
    MODEL_3_HL_LR(TeslaCarModel.MODEL_3_HIGHLAND, "하이랜드 LR", 488),
    MODEL_3_HL_PERF(TeslaCarModel.MODEL_3_HIGHLAND, "하이랜드 Performance", 430),
    // S
    MODEL_S_LR(TeslaCarModel.MODEL_S, "Model S LR", 555),
    MODEL_S_PLAID(TeslaCarModel.MODEL_S, "Model S Plaid", 474),
    // X
    MODEL_X_LR(TeslaCarModel.MODEL_X, "Model X LR", 478),
    MODEL_X_PLAID(TeslaCarModel.MODEL_X, "Model X Plaid", 439),
    ;
}
