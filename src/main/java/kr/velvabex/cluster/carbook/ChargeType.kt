/*
 * Enumerates kinds of vehicle charging, each with a full and a short display label.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/** 충전 종류와 표시용 라벨 / 짧은 라벨. */
@Serializable
enum class ChargeType(val label: String, val shortLabel: String) {
    SUPERCHARGER("슈퍼차저", "슈차"),
    DC_FAST("DC 급속", "급속"),
    AC_SLOW("AC 완속", "완속"),
    HOME("집 완속", "집밥"),
    WORK("회사 완속", "회사");
}
