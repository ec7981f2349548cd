/*
 * Defines three entry kinds, each pairing a display label with an accent colour.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.ui.graphics.Color

enum class CarBookEntryKind(val label: String, val accent: Color) {
    CHARGE("충전", Color(0xFF10B981)),
    EXPENSE("지출", Color(0xFF8B5CF6)),
    MAINTENANCE("정비", Color(0xFF3B82F6)),
}
