/*
 * Holds one observable dark/light flag and derives every colour from it through getters, so each
 * read returns the shade for the current mode. Because isDark is backed by Compose mutableStateOf,
 * composables that read a colour getter during composition are recomposed when the flag changes.
 * Colours are never cached, so copying one into a plain val captures only the value of that
 * moment.
 */
package kr.velvabex.cluster.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 디자인 토큰 — 다크/라이트 지원.
 *
 * 색상 사용 시 getter를 통해 접근하여 실시간 테마 변경이 반영되도록 한다.
 */
object TeslaOem {

    // ── 테마 상태 ─────────────────────────────────────────────────────────────

    // 기본값은 다크
    @get:JvmName("isDarkState") @set:JvmName("setDarkState")
    var isDark: Boolean by mutableStateOf(true)

    fun isDark(): Boolean = isDark

    fun setDark(dark: Boolean) {
        isDark = dark
    }

    // ── 표면 / 배경 ───────────────────────────────────────────────────────────

    /** 캔버스 — 화면 배경 */
    val canvasBg: Color get() = if (isDark) Color(0xFF0D0E10) else Color(0xFFF2F4F8)

    /** 표면 — 카드/패널 배경 */
    val surface: Color get() = if (isDark) Color(0xFF16171B) else Color(0xFFFFFFFF)

    /** 보조 표면 */
    val surfaceAlt: Color get() = if (isDark) Color(0xFF1C1E23) else Color(0xFFF6F8FB)

    /** 트랙 */
    val track: Color get() = if (isDark) Color(0xFF1F2127) else Color(0xFFE5E9F0)

    /** 활성 필 */
    val activePill: Color get() = if (isDark) Color(0xFF343842) else Color(0xFFFFFFFF)

    /** 보더 */
    val border: Color get() = if (isDark) Color(0xFF282B32) else Color(0xFFD5DCE6)

    val divider: Color get() = if (isDark) Color(0xFF23262C) else Color(0xFFE2E8F0)

    // ── 액센트 ────────────────────────────────────────────────────────────────

    val blue: Color get() = if (isDark) Color(0xFF3E6AE1) else Color(0xFF2563EB)

    // 텍스트용 액센트
    val blueText: Color get() = if (isDark) Color(0xFF6B93F6) else Color(0xFF1D4ED8)

    // 보조 버튼
    val secondaryBtn: Color get() = if (isDark) Color(0xFF262930) else Color(0xFFE6EBF2)

    /**
     * Each accent has a separate shade per mode; for example, with isDark false this getter
     * returns 0xFF16A34A instead of 0xFF30D158.
     */
    val green: Color get() = if (isDark) Color(0xFF30D158) else Color(0xFF16A34A)

    val amber: Color get() = if (isDark) Color(0xFFF5A623) else Color(0xFFD97706)

    val red: Color  get() = if (isDark) Color(0xFFE31937) else Color(0xFFDC2626)

    // ── 텍스트 ────────────────────────────────────────────────────────────────

    val textPrimary: Color   get() = if (isDark) Color(0xFFF4F5F7) else Color(0xFF111827)

    /**
     * In both modes this shade sits between textPrimary and textMuted in brightness, keeping the
     * three text levels ordered the same way.
     */
    val textSecondary: Color get() = if (isDark) Color(0xFF969BA5) else Color(0xFF4B5563)

    val textMuted: Color     get() = if (isDark) Color(0xFF636872) else Color(0xFF6B7280)

    // ── 컴포넌트 corner radius ─────────────────────────────────────────────────

    val ButtonShape: RoundedCornerShape = RoundedCornerShape(6.dp)
    /**
     * Shapes are plain vals, created once when the object initialises and identical in both modes;
     * only the colour getters follow isDark.
     */
    val CardShape: RoundedCornerShape   = RoundedCornerShape(10.dp)
    val DialogShape: RoundedCornerShape = RoundedCornerShape(14.dp)

    // ── 호출부에서 쓰는 다른 이름들 ──
    @get:JvmName("buttonShapeAlias") val buttonShape: RoundedCornerShape get() = ButtonShape
    @get:JvmName("cardShapeAlias") val cardShape: RoundedCornerShape get() = CardShape
    @get:JvmName("dialogShapeAlias") val dialogShape: RoundedCornerShape get() = DialogShape
    @get:JvmName("getBlueAlias") val Blue: Color get() = blue
    val accent: Color get() = blue
    val accentBlue: Color get() = blue
    val primary: Color get() = blue
    @get:JvmName("getSurfaceAlias") val Surface: Color get() = surface
    val card: Color get() = surface
    val surfaceElevated: Color get() = surfaceAlt
    val background: Color get() = canvasBg
    val text: Color get() = textPrimary
    val onSurface: Color get() = textPrimary
    val iconEnabled: Color get() = textSecondary
    val textDim: Color get() = textMuted

    // ── 텍스트 스타일 ──
    val body: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    val sub: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
}
