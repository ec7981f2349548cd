package kr.velvabex.cluster.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * HUD 테마(다크 / 라이트) 전환을 위한 색상 팔레트.
 */
@Immutable
data class TeslaClusterPalette(
    /** 현재 다크 모드 여부. */
    val isDark: Boolean,
    // ── 표면 / 배경 ──
    /** 바깥쪽 배경 */
    val outerBg: Color,
    /** 배경 그라디언트 */
    val bgTop: Color,
    val bgMid: Color,
    val bgBottom: Color,
    /** 카드 배경 */
    val cardBg: Color,
    val cardBorder: Color,
    val divider: Color,
    // ── 텍스트 ──
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    // ── 차량 UI ──
    val gearActive: Color,
    val gearInactive: Color,
    val laneSurfaceTop: Color,
    val laneSurfaceBottom: Color,
    val laneLine: Color,
    val laneDash: Color,
    val powerTrack: Color,
    val powerAccel: Color,
    val powerRegen: Color,
    val batteryOutline: Color,
    val batteryFillNormal: Color,
    val autopilotBlue: Color,
    val statusChipBg: Color,
)
