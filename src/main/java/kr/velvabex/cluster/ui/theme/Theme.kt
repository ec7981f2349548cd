/*
 * Defines a light and a dark cluster palette, two Material3 color schemes, a mapping from each
 * alert state to a visual style, and a composable theme wrapper. The wrapper only chooses between
 * the two Material schemes and sets the system bar icons. It does not hand the cluster palettes or
 * alert styles to its content, so callers fetch those with teslaClusterPalette and toVisualStyle
 * themselves. The dark scheme takes its colors from ClusterColors, while the light scheme uses
 * fixed literals.
 */
package kr.velvabex.cluster.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kr.velvabex.cluster.core.model.AlertState

/**
 * 밝은(라이트) 클러스터 팔레트.
 */
val TeslaLightPalette: TeslaClusterPalette = TeslaClusterPalette(
    false,
    Color(0xFFD5DCE5),
    Color(0xFFEAEFF5),
    Color(0xFFDFE6EF),
    Color(0xFFD1DAE6),
    Color(0xD9FFFFFF),
    Color(0x24171A20),
    Color(0x1E171A20),
    Color(0xFF171A20),
    Color(0xFF535B68),
    Color(0xFF8891A0),
    Color(0xFF171A20),
    Color(0xFF9AA3B2),
    Color(0x00C4CEDC),
    Color(0x88BCC7D6),
    Color(0xFF2B6EF3),
    Color(0x80FFFFFF),
    Color(0x29171A20),
    Color(0xFF2B2F36),
    Color(0xFF16A34A),
    Color(0xFF535B68),
    Color(0xFF22A055),
    Color(0xFF2563EB),
    Color(0xB8FFFFFF),
)

/**
 * 다크 클러스터 팔레트.
 */
val TeslaDarkPalette: TeslaClusterPalette = TeslaClusterPalette(
    true,
    Color(0xFF060709),
    Color(0xFF0D0F13),
    Color(0xFF090B0E),
    Color(0xFF050608),
    Color(0xE6161920),
    Color(0x22FFFFFF),
    Color(0x1CFFFFFF),
    Color(0xFFF5F7FA),
    Color(0xFF9AA1AE),
    Color(0xFF5D6472),
    Color(0xFFF5F7FA),
    Color(0xFF4B515E),
    Color(0x00181D27),
    Color(0x881A202C),
    Color(0xFF3E82F7),
    Color(0x45FFFFFF),
    Color(0x28FFFFFF),
    Color(0xFFD6DAE2),
    Color(0xFF22C55E),
    Color(0xFF8B93A1),
    Color(0xFF22C55E),
    Color(0xFF3B82F6),
    Color(0xCC181B22),
)

// Material3 다크 ColorScheme
private val DarkScheme = darkColorScheme(
    primary          = ClusterColors.teslaBlue,
    onPrimary        = Color.White,
    secondary        = ClusterColors.emerald,

    background = ClusterColors.background,
    onBackground = ClusterColors.textPrimary,
    surface    = ClusterColors.surface,
    onSurface  = ClusterColors.textPrimary,
    surfaceVariant          = ClusterColors.surfaceElevated,
    onSurfaceVariant        = ClusterColors.textSecondary,

    error           = ClusterColors.red,
)

// Material3 라이트 ColorScheme
private val LightScheme = lightColorScheme(
    primary          = Color(0xFF2563EB),
    onPrimary        = Color.White,
    secondary        = Color(0xFF059669),

    background = Color(0xFFF3F4F6),
    onBackground = Color(0xFF111827),
    surface    = Color(0xFFFFFFFF),
    onSurface  = Color(0xFF111827),
    surfaceVariant   = Color(0xFFE5E7EB),
    onSurfaceVariant = Color(0xFF4B5563),

    error       = Color(0xFFDC2626),
)

/**
 * isDark에 맞는 [TeslaClusterPalette]를 반환.
 */
fun teslaClusterPalette(isDark: Boolean): TeslaClusterPalette =
    if (isDark) TeslaDarkPalette else TeslaLightPalette

/**
 * AlertState → ClusterVisualStyle 변환.
 */
fun AlertState.toVisualStyle(): ClusterVisualStyle = when (this) {
    // The when is used as an expression with no else branch, so the compiler requires every
    // AlertState value to be covered. A new state will not compile until it gets a branch. Each
    // call builds a new ClusterVisualStyle. NORMAL is the only branch whose primary and secondary
    // both come from the blue/cyan family.
    AlertState.NORMAL -> ClusterVisualStyle(
        primary       = ClusterColors.cyan,
        secondary     = ClusterColors.electricBlue,
        background    = Color(0x2838BDF8),
        cardBg        = Color(0xFF132038),
        iconBg        = Color(0xFF0F172A),
        progressStop  = ClusterColors.textSecondary,
        userInfoImageBg = Color(0xFF283B5E),
        userInfoPrimaryText = ClusterColors.textPrimary,
        label         = "주행 정상",
    )
    // A camera alert uses amber as primary and orange as secondary, the reverse of the speed-bump
    // branch. Its translucent background has alpha byte 0x38, the same as most proximity alerts.
    AlertState.CAMERA_NEAR -> ClusterVisualStyle(
        primary               = ClusterColors.amber,
        secondary             = ClusterColors.orange,
        background            = Color(0x38FBBF24),
        cardBg                = Color(0xFF3B2808),
        iconBg                = Color(0xFF1F1606),
        progressStop          = Color(0xFFFDE68A),
        userInfoImageBg       = ClusterColors.amber,
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "단속 카메라",
    )
    // SPEED_OVER is the only branch that overrides userInfoPrimaryText with a fixed color instead
    // of ClusterColors.textPrimary, so the user info text also turns reddish. Its background alpha
    // byte, 0x48, is the highest of all branches.
    AlertState.SPEED_OVER -> ClusterVisualStyle(
        primary             = ClusterColors.red,
        secondary           = ClusterColors.rose,
        background          = Color(0x48EF4444),
        cardBg              = Color(0xFF4C0D12),
        iconBg              = Color(0xFF26080B),
        progressStop        = Color(0xFFFECACA),
        userInfoImageBg     = ClusterColors.red,
        userInfoPrimaryText = Color(0xFFFF6B6B),
        label               = "속도 초과",
    )
    // Rest areas reuse cyan, NORMAL's primary, as their secondary accent. Its background alpha,
    // 0x34, sits between NORMAL's 0x28 and the usual 0x38.
    AlertState.REST_AREA_NEAR -> ClusterVisualStyle(
        primary             = ClusterColors.emerald,
        secondary           = ClusterColors.cyan,
        background          = Color(0x3434D399),
        cardBg              = Color(0xFF0A3327),
        iconBg              = Color(0xFF071E18),
        progressStop        = Color(0xFFA7F3D0),
        userInfoImageBg     = ClusterColors.emerald,
        userInfoPrimaryText = ClusterColors.textPrimary,
        label               = "휴게·쉼터",
    )
    // Speed bumps swap the camera branch's accents: orange is primary and amber is secondary. The
    // two alerts therefore differ mainly in which hue dominates.
    AlertState.SPEED_BUMP_NEAR -> ClusterVisualStyle(
        primary             = ClusterColors.orange,
        secondary           = ClusterColors.amber,
        background          = Color(0x38F97316),
        cardBg              = Color(0xFF3D1D08),
        iconBg              = Color(0xFF211005),
        progressStop        = Color(0xFFFED7AA),
        userInfoImageBg     = ClusterColors.orange,
        userInfoPrimaryText = ClusterColors.textPrimary,
        label               = "과속방지턱",
    )
    // From here on, most branches repeat one literal for primary and userInfoImageBg. The
    // background uses the same RGB with a lower alpha byte; here 0xFFFACC15 becomes 0x40FACC15.
    AlertState.SCHOOL_ZONE_NEAR -> ClusterVisualStyle(
        primary             = Color(0xFFFACC15),
        secondary           = ClusterColors.amber,
        background          = Color(0x40FACC15),
        cardBg                = Color(0xFF423206),
        iconBg                = Color(0xFF241B04),
        progressStop          = Color(0xFFFEF08A),
        userInfoImageBg     = Color(0xFFFACC15),
        userInfoPrimaryText = ClusterColors.textPrimary,
        label                 = "어린이보호구역",
    )
    // The same pattern applies: 0xFF2DD4BF becomes 0x382DD4BF as the background. Emerald is the
    // secondary, shared with the rest-area branch.
    AlertState.EV_CHARGER_NEAR -> ClusterVisualStyle(
        primary               = Color(0xFF2DD4BF),
        secondary             = ClusterColors.emerald,
        background            = Color(0x382DD4BF),
        cardBg                = Color(0xFF063832),
        iconBg                = Color(0xFF04221F),
        progressStop          = Color(0xFF99F6E4),
        userInfoImageBg       = Color(0xFF2DD4BF),
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "급속충전소",
    )
    // The accident zone background repeats the primary RGB at alpha 0x38. progressStop is a
    // lighter tint of the same hue, as in the other alert branches.
    AlertState.ACCIDENT_ZONE_NEAR -> ClusterVisualStyle(
        primary               = Color(0xFFFB7185),
        secondary             = ClusterColors.orange,
        background            = Color(0x38FB7185),
        cardBg                = Color(0xFF3F1220),
        iconBg                = Color(0xFF240912),
        progressStop          = Color(0xFFFECDD3),
        userInfoImageBg       = Color(0xFFFB7185),
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "사고다발지역",
    )
    // The freezing zone uses alpha 0x40 like the school zone. Its secondary is cyan, keeping it in
    // the blue family close to NORMAL.
    AlertState.FREEZING_ZONE_NEAR -> ClusterVisualStyle(
        primary               = Color(0xFF7DD3FC),
        secondary             = ClusterColors.cyan,
        background            = Color(0x407DD3FC),
        cardBg                = Color(0xFF0C2D48),
        iconBg                = Color(0xFF071B2E),
        progressStop          = Color(0xFFE0F2FE),
        userInfoImageBg       = Color(0xFF7DD3FC),
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "결빙사고 다발",
    )
    // The road hazard primary and image background share one literal, and amber is the secondary.
    // The card and icon backgrounds are dark tones of the same hue.
    AlertState.ROAD_HAZARD_NEAR -> ClusterVisualStyle(
        primary               = Color(0xFFF59E0B),
        secondary             = ClusterColors.amber,
        background            = Color(0x38F59E0B),
        cardBg                = Color(0xFF3A2506),
        iconBg                = Color(0xFF211504),
        progressStop          = Color(0xFFFEF3C7),
        userInfoImageBg       = Color(0xFFF59E0B),
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "도로 주의구간",
    )
    // The last branch covers congestion. Its label text is what the style's label field carries
    // for display.
    AlertState.CONGESTION_NEAR -> ClusterVisualStyle(
        primary               = Color(0xFFFB923C),
        secondary             = ClusterColors.amber,
        background            = Color(0x38FB923C),
        cardBg                = Color(0xFF3B1D06),
        iconBg                = Color(0xFF231104),
        progressStop          = Color(0xFFFFEDD5),
        userInfoImageBg       = Color(0xFFFB923C),
        userInfoPrimaryText   = ClusterColors.textPrimary,
        label                 = "전방 정체 구간",
    )
}

// TeslaOem.isDark()에 따라 다크·라이트 ColorScheme과 시스템 바 아이콘 색을 적용.
@Composable
fun VelvaBexTheme(
    content: @Composable () -> Unit,
) {
    // The flag is read once per composition and drives both the bar icons and the scheme choice,
    // so the two always agree within a frame.
    val isDark = TeslaOem.isDark()
    // The host view is needed only to reach its window and insets controller.
    val view = LocalView.current

    // In layout preview tools isInEditMode is true and there is no real window to change, so the
    // bar update is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar appearance is reapplied
        // whenever isDark changes and this function recomposes.
        SideEffect {
            // as? yields null when the view's context is not an Activity itself, for example a
            // wrapped context. In that case the window is null and the bars are left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, view)
                // A light status bar appearance means dark icons, so icons become dark exactly
                // when the theme is light. The navigation bar is set the same way on the next
                // line.
                insetsController.isAppearanceLightStatusBars = !isDark
                insetsController.isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // Only the Material color scheme flips here; typography and shapes stay at MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = if (isDark) DarkScheme else LightScheme,
        content = content,
    )
}
