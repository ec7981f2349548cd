/*
 * Helpers for the copilot overlay that turn taps into writes on caller-owned Compose state and
 * calls on container.aiCopilot. The caller owns each MutableState (text box visibility, typed
 * question, reported flag, charger popup flags), and these helpers write to it so the composable
 * redraws. Suspending work such as reporting a reply or sending a Tesla nav target runs in a
 * CoroutineScope the caller passes in. Place pages open through ACTION_VIEW intents.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.NavActionTarget
import kr.velvabex.cluster.di.AppContainer

// 카드를 닫을 때 텍스트 입력창도 함께 닫는다.
private fun dismissCopilotCard(container: AppContainer, showTextInput: MutableState<Boolean>) {
  // The input flag is cleared even if dismissCard throws afterwards.
  showTextInput.value = false
  container.aiCopilot.dismissCard()
}

private fun isReplyReported(reportedReply: MutableState<Boolean>): Boolean = reportedReply.value

private fun setReplyReported(reportedReply: MutableState<Boolean>, value: Boolean) {
  reportedReply.value = value
}

// 버튼을 바로 비활성화한 뒤 문의 등록은 코루틴에서 처리한다.
private fun onReportReply(
  scope: CoroutineScope,
  reportedReply: MutableState<Boolean>,
  container: AppContainer,
  state: State<CopilotUiState>,
) {
  setReplyReported(reportedReply, true)
  scope.launch {
    // 등록에 실패하면 다시 누를 수 있게 되돌린다.
    if (!container.aiCopilot.reportReply(state.value.lastSpokenText)) {
      setReplyReported(reportedReply, false)
    }
  }
}

private fun onSendNavTarget(scope: CoroutineScope, container: AppContainer, navTarget: NavActionTarget) {
  scope.launch {
    // The launched job's result is never read, so a failed send shows nothing from this helper.
    container.aiCopilot.sendToTeslaNav(navTarget)
  }
}

// 테슬라 내비 전송 버튼의 내용.
@Composable
private fun RowScope.NavTargetButtonContent(navTarget: NavActionTarget, state: State<CopilotUiState>) {
  Icon(
    imageVector = Icons.Rounded.Navigation,
    contentDescription = null,
    modifier = Modifier.size(17.dp),
  )
  Spacer(Modifier.width(6.dp))
  // The short label is used while lowArrivalAlertCharger is set. With a target named A it reads "A
  // · 테슬라 내비 전송", and otherwise it asks whether to change the route. Either form is cut to a
  // single line.
  Text(
    text = if (state.value.lowArrivalAlertCharger != null) "${navTarget.name} · 테슬라 내비 전송"
    else "경로를 바꿀까요? (${navTarget.name} · 테슬라 내비 전송)",
    fontSize = 12.5.sp,
    fontWeight = FontWeight.Bold,
    maxLines = 1,
  )
}

// 장소 페이지를 열 수 있는 앱이 없으면 조용히 무시한다.
private fun openNaverPlace(context: Context, navTarget: NavActionTarget) {
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.naverPlaceUrl)))
  }
}

private fun openKakaoPlace(context: Context, navTarget: NavActionTarget) {
  runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navTarget.kakaoPlaceUrl)))
  }
}

private fun sendTextQuestion(
  container: AppContainer,
  textQuestion: MutableState<String>,
  showTextInput: MutableState<Boolean>,
) {
  // Trimming first means input such as "   " becomes empty and is dropped. In that case the typed
  // text and the open box are both left as they were.
  val q = textQuestion.value.trim()
  if (q.isNotBlank()) {
    // The field and box are cleared before askCopilot, so the question is not kept after it is
    // handed off.
    textQuestion.value = ""
    showTextInput.value = false
    container.aiCopilot.askCopilot(q)
  }
}

private fun openFullChargers(onOpenFullChargers: () -> Unit, showChargerMiniPopup: MutableState<Boolean>) {
  // The mini popup is closed before the callback, so the full list never opens with it still
  // showing.
  showChargerMiniPopup.value = false
  onOpenFullChargers()
}

// 열려 있으면 두 팝업을 모두 닫고, 아니면 목적지 유무에 따라 경로 충전소 팝업이나 미니 팝업을 연다.
private fun onChargerFabClick(
  fabActive: Boolean,
  container: AppContainer,
  showChargerMiniPopup: MutableState<Boolean>,
  showRouteChargerPopup: MutableState<Boolean>,
) {
  // When the button is active, both flags are cleared no matter which popup was open.
  if (fabActive) {
    showChargerMiniPopup.value = false
    showRouteChargerPopup.value = false
  } else if (container.aiCopilot.hasDestination()) {
    showRouteChargerPopup.value = true
  } else {
    showChargerMiniPopup.value = true
  }
}
