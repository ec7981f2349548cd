/*
 * Charger connector kinds, each with a full label and a short label.
 */
package kr.velvabex.cluster.core.settings

enum class ChargerType(val label: String, val shortLabel: String) {
    SUPERCHARGER("⚡ 테슬라 슈퍼차저", "슈퍼차저"),
    NACS("🔌 NACS (테슬라 호환)", "NACS"),
    DC_COMBO("🔋 DC콤보 급속", "DC콤보"),
}
