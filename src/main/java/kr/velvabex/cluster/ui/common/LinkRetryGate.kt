/*
 * Turns a Korean link status text into a LinkIssue and, while disconnected, shows a hint and one
 * action button under the link banner. LinkRetryAction classifies the text with
 * classifyLinkStatus, then chooses the hint, its color and the button from that issue. Bluetooth,
 * permission and location issues open system settings screens through the private helpers, while
 * rejection, error and stuck waits call the caller's onRetryScan. A one-second ticker compares the
 * current time with the wait start, so a wait with no known cause only allows a retry after twenty
 * seconds; pressing the button restarts that count.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton

/** 상태 문구에 들어 있는 키워드로 연결 문제를 분류한다. */
fun classifyLinkStatus(text: String): LinkIssue = when {
    // "재시도" 가 들어 있으면 다른 키워드와 상관없이 원인 없는 대기로 본다.
    text.contains("재시도") -> LinkIssue.NONE
    // The first matching keyword wins, so a text with both "권한" and "실패" is PERMISSION, not ERROR.
    text.contains("블루투스가 꺼져") -> LinkIssue.BLUETOOTH_OFF
    text.contains("권한") -> LinkIssue.PERMISSION
    text.contains("위치(GPS)") -> LinkIssue.LOCATION_OFF
    text.contains("거절") -> LinkIssue.REJECTED
    text.contains("오류") || text.contains("실패") ||
        text.contains("지원하지 않") || text.contains("찾지 못") -> LinkIssue.ERROR
    else -> LinkIssue.NONE
}

/** 원인 없는 대기가 이 시간(ms) 이상 이어지면 막힌 것으로 본다. */
private const val STUCK_AFTER_MS = 20_000L

/**
 * 연결 실패/대기 배너 영역의 안내 문구와 버튼.
 *
 * 연결되어 있으면 아무것도 그리지 않는다. 원인이 확인된 실패/권한/설정 문제는 해당 버튼을 바로
 * 활성으로 두고, 원인 없는 대기("자동으로 찾는 중")는 STUCK_AFTER_MS 가 지나기 전까지 비활성으로 둔다.
 */
@Composable
fun LinkRetryAction(
    linkStatusText: String,
    isConnected: Boolean,
    targetLabel: String,
    onRetryScan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // waitStartMs 는 대기 구간의 시작 시각, nowMs 는 연결되지 않은 동안 1초마다 갱신되는 현재 시각.
    val waitStartMs = remember(isConnected) { mutableLongStateOf(System.currentTimeMillis()) }
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on isConnected and the wait start, so the ticker restarts when the link drops or the
    // button resets the wait, and ends at once while connected.
    LaunchedEffect(isConnected, waitStartMs.longValue) {
        while (!isConnected) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // The effect is declared before this early return, so it stays in the composition while
    // connected and can restart when the link drops.
    if (isConnected) return

    val issue = classifyLinkStatus(linkStatusText)
    // Example: a wait that started at 1,000 ms becomes stuck at 21,000 ms, since 20,000 ≥ 20,000;
    // the one-second tick makes this show within about a second.
    val stuck = nowMs.longValue - waitStartMs.longValue >= STUCK_AFTER_MS
    val hint = when (issue) {
        LinkIssue.BLUETOOTH_OFF ->
            "블루투스가 꺼져 있어요. 켜면 자동으로 다시 찾습니다."
        LinkIssue.PERMISSION ->
            "블루투스(근처 기기) 권한이 필요해요. 권한을 허용하면 자동으로 다시 찾습니다."
        LinkIssue.LOCATION_OFF ->
            "이 기기는 블루투스 검색에 위치(GPS)가 필요해요. 위치를 켜 주세요."
        LinkIssue.REJECTED ->
            "상대 폰에서 연결을 거절했어요. 연결하려면 다시 찾기를 누르고 양쪽에서 승인해 주세요."
        LinkIssue.ERROR ->
            "연결 중 문제가 생겼어요. 다시 찾기를 눌러 주세요."
        LinkIssue.NONE -> if (stuck) {
            "${targetLabel}을 아직 찾지 못했어요. ${targetLabel}에서 내편 앱이 켜져 있고 블루투스가 켜져 있는지 확인한 뒤 다시 찾기를 눌러 주세요."
        } else {
            "자동으로 찾고 있어요. 그대로 기다려 주세요."
        }
    }
    // Only NONE can produce a disabled button, and it becomes enabled once the wait is stuck.
    val (buttonLabel, buttonEnabled, onClick: () -> Unit) = when (issue) {
        LinkIssue.BLUETOOTH_OFF ->
            Triple("블루투스 켜기", true) { openSettings(context, Settings.ACTION_BLUETOOTH_SETTINGS) }
        LinkIssue.PERMISSION ->
            Triple("권한 허용하기", true) { openAppDetails(context) }
        LinkIssue.LOCATION_OFF ->
            Triple("위치 켜기", true) { openSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS) }
        LinkIssue.REJECTED, LinkIssue.ERROR ->
            Triple("다시 찾기", true) { onRetryScan() }
        LinkIssue.NONE ->
            Triple(if (stuck) "다시 찾기" else "자동으로 찾는 중", stuck) { onRetryScan() }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Amber marks any known issue or a stuck wait; the secondary color is kept for a fresh
        // wait.
        Text(
            text = hint,
            color = if (issue == LinkIssue.NONE && !stuck) TeslaOem.textSecondary else TeslaOem.amber,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        TeslaPrimaryButton(
            buttonLabel,
            {
                onClick()
                // 버튼을 누른 순간부터 대기 시간을 다시 센다.
                waitStartMs.longValue = System.currentTimeMillis()
                // Making now equal to the new start sets the elapsed time to zero in this
                // recomposition, so stuck turns false at once instead of at the next tick.
                nowMs.longValue = waitStartMs.longValue
            },
            Modifier.fillMaxWidth(),
            buttonEnabled,
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
 */
private fun openSettings(context: Context, action: String) {
    // 설정 화면을 열 수 없으면 예외를 무시한다.
    runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

private fun openAppDetails(context: Context) {
    // The package: URI opens this app's own details page, where the user can grant the permission;
    // any failure to start it is dropped.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
