/*
 * Tire pressure display units; each label shows sample readings.
 */
package kr.velvabex.cluster.core.settings

enum class TirePressureUnit(val label: String) {
    PSI("PSI (예: 38 · 39)"),
    BAR("BAR (예: 2.6 · 2.7)"),
}
