/*
 * Holds decoded vehicle specs, every field nullable, and builds a one-line summary from the
 * identifying parts.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel

data class DecodedTeslaSpec(
    val carModel: TeslaCarModel?,
    val modelYear: Int?,
    val trimLabel: String?,
    val factoryLabel: String?,
    val exteriorColor: TeslaCarColor?,
    val wheelType: String?,
    /** 완충 주행 가능 거리(km) */
    val fullChargeRangeKm: Int?,
) {
    /**
     * Order is year with model, trim, color, factory; a year without a model is dropped, blank
     * text skipped, and wheel and range never shown.
     */
    val summaryLabel: String
        get() = buildList {
            if (modelYear != null && carModel != null) add("${modelYear}년식 ${carModel.label}")
            else carModel?.let { add(it.label) }
            if (!trimLabel.isNullOrBlank()) add(trimLabel)
            exteriorColor?.let { add(it.label) }
            if (!factoryLabel.isNullOrBlank()) add(factoryLabel)
        }.joinToString(" · ")
}
