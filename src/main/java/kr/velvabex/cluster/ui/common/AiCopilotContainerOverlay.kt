/*
 * Shows the AI copilot overlay. It reads the copilot UI state and the app settings from the shared
 * container as Compose state, and keeps its own popup, text-input and countdown values locally.
 * Closing a card hides the local text input and also tells the copilot to dismiss the card.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import kr.velvabex.cluster.di.AppContainer

@Composable
fun AiCopilotOverlay(
    container: AppContainer,
    modifier: Modifier = Modifier,
    renderText: (String) -> AnnotatedString,
) {
    // collectAsState recomposes the overlay each time the copilot state flow emits a new value.
    val state by container.aiCopilot.uiState.collectAsState()
    val settings by container.settingsRepo.settings.collectAsState()
    // remember holds these values only while the overlay is composed, so they go back to false or
    // empty if the overlay leaves composition.
    var showTextInput by remember { mutableStateOf(false) }
    var showChargerMiniPopup by remember { mutableStateOf(false) }
    var showRouteChargerPopup by remember { mutableStateOf(false) }
    var textQuestion by remember { mutableStateOf("") }
    // 카드 자동 닫힘 카운트다운 (초). UI 전용 상태.
    var cardAutoCloseSec by remember { mutableIntStateOf(30) }

    // Hides the text input and closes the current copilot card.
    fun dismissCopilotCard() {
        showTextInput = false
        container.aiCopilot.dismissCard()
    }

}
