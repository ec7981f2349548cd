/*
 * Lists the settings sub-pages, each with a group heading string, a display label, an icon and a
 * clusterVisible flag that defaults to false. Entries of the same group are declared next to each
 * other, so iterating in declaration order keeps every group's pages together. Only VEHICLE_DUAL,
 * LABS and APP_INFO set clusterVisible to true.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DisplaySettings
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 설정 하위 페이지 목록. 의미 그룹(group)별로 정렬.
 */
enum class SettingsPage(
    val group: String,
    val label: String,
    val icon: ImageVector,
    val clusterVisible: Boolean = false,
) {
    // ── 최상단 그룹: 주행 · 길안내 ──
    AUDIO_GUIDE("주행 · 길안내", "소리 · 오디오 · 안내", Icons.Rounded.NotificationsActive, false),
    /**
     * The group text must match its neighbours character for character to count as the same
     * heading.
     */
    ALERT_ITEMS("주행 · 길안내", "과속 및 안내 항목 상세 설정", Icons.Rounded.Tune, false),

    // ── 그룹: AI · 안내음성 ──
    AI_COPILOT("AI · 안내음성", "AI 엔진 설정", Icons.Rounded.AutoAwesome, false),
    PERSONA_TTS("AI · 안내음성", "페르소나 · 맞춤 음성팩", Icons.Rounded.GraphicEq, false),

    // ── 그룹: 차량 · 연동 ──
    VEHICLE_DUAL("차량 · 연동", "차량 · 듀얼폰 · 자동 실행", Icons.Rounded.DirectionsCar, clusterVisible = true),
    ADVANCED_LINK("차량 · 연동", "고급 연동 (TeslaMate · ESP32)", Icons.Rounded.Cloud, false),

    // ── 그룹: 화면 · 앱 정보 ──
    DISPLAY_THEME("화면 · 앱 정보", "계기판 테마 · 차량 외관", Icons.Rounded.DisplaySettings, false),
    LABS("화면 · 앱 정보", "🧪 실험실 (Beta)", Icons.Rounded.Science, clusterVisible = true),
    /**
     * This is the last entry, so app info stays at the end of the list.
     */
    APP_INFO("화면 · 앱 정보", "업데이트 · 약관 · 계정", Icons.Rounded.SystemUpdate, clusterVisible = true),
}
