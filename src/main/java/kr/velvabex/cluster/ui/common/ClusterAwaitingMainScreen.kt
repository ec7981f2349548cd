/*
 * Shows a full-screen waiting view while this cluster device waits for its main phone. A null
 * pairedMainName selects first-pairing wording, and a non-null name selects reconnection wording
 * and adds an unpair button. The caller supplies the status line and all three actions, so the
 * screen holds no state of its own.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaOutlineButton

@Composable
fun ClusterAwaitingMainScreen(
    pairedMainName: String?,
    linkStatusText: String,
    onRetryScan: () -> Unit,
    onOpenSettings: () -> Unit,
    onUnpair: () -> Unit
) {
    // Fills the screen with the canvas colour and 24dp padding, and centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TeslaOem.canvasBg)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The column is capped at 460dp so text wraps on wide screens, while narrower screens use
        // their full width.
        Column(
            modifier = Modifier.widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = TeslaOem.blue,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(20.dp))
            // The title embeds the paired name when it is known; for example, a name of A1 appears
            // in parentheses inside the reconnection text.
            Text(
                if (pairedMainName != null) "메인폰($pairedMainName) 재연결 대기 중" else "메인폰 연결 대기 중",
                color = TeslaOem.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            // The reconnect text depends on the main phone app being open and logged in, while the
            // first-pairing text asks for approval on both devices.
            Text(
                if (pairedMainName != null) {
                    "메인폰에서 내편 앱이 로그인된 상태로 켜져 있으면 자동으로 다시 연결되고 계기판 화면으로 돌아갑니다."
                } else {
                    "메인폰에서 내편 앱을 열면 자동으로 찾습니다. 양쪽에 뜨는 연결 확인 창에서 모두 승인하면 계기판 화면으로 넘어갑니다."
                },
                color = TeslaOem.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(14.dp))
            // linkStatusText is shown as given, and the same string is also passed to
            // LinkRetryAction below.
            Text(
                linkStatusText,
                color = TeslaOem.blueText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // The arguments are positional: the status text, false, the label "메인폰" and the retry
            // callback.
            LinkRetryAction(
                linkStatusText,
                false,
                "메인폰",
                onRetryScan
            )
            Spacer(Modifier.height(10.dp))
            // Settings is shown in both states, so the role can be changed whether or not a main
            // phone is paired.
            TeslaOutlineButton("설정 (역할 변경)", onOpenSettings)
            // Unpair appears only when a main phone is remembered, because without one there is
            // nothing to release.
            if (pairedMainName != null) {
                TextButton(onClick = onUnpair) {
                    Text(
                        "이 메인폰 연결 해제하고 다시 선택하기",
                        color = TeslaOem.blueText,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
