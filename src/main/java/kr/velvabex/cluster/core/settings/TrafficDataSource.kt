/*
 * Where live traffic information comes from: the HUD's peek trigger with the phone helping, the HUD
 * trigger alone, or the phone alone.
 */
package kr.velvabex.cluster.core.settings

enum class TrafficDataSource {
    AUTO,
    HUD_PEEK_ONLY,
    PHONE_ONLY,
}
