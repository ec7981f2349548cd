/*
 * Dialog shown while this phone looks for its peer phone (main sender or cluster display). It
 * shows the link status with LinkRetryAction under it, and closes itself once the peer is
 * connected by calling onDismiss.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * A LaunchedEffect keyed on isPeerConnected reruns whenever that flag changes and calls onDismiss
 * when it is true. If the peer is already connected at first composition, the dialog dismisses at
 * once. When onUnpair is null, the unpair button is left out.
 */
@Composable
fun SearchingPeerDialog(
    isMainSide: Boolean,
    isPeerConnected: Boolean,
    linkStatusText: String,
    pairedPeerName: String,
    onRetryScan: () -> Unit,
    onUnpair: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // 상대 폰이 연결되면 창을 닫는다.
    LaunchedEffect(isPeerConnected) { if (isPeerConnected) onDismiss() }
    // The label names the phone being searched for: the cluster phone when this is the main side,
    // otherwise the main phone.
    val peerLabel = if (isMainSide) "계기판폰" else "메인폰"
    // Unlike the pairing confirmation dialog, a back press or an outside tap here calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = TeslaOem.surface,
        title = {
            Text(
                if (pairedPeerName.isNotBlank()) "$peerLabel($pairedPeerName) 찾는 중" else "$peerLabel 찾는 중",
                color = TeslaOem.textPrimary,
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner is indeterminate, because the search reports no progress value.
                CircularProgressIndicator(color = TeslaOem.blue, modifier = Modifier.size(36.dp))
                // The raw link status text is shown as given by the caller.
                Text(linkStatusText, color = TeslaOem.blueText, fontSize = 13.sp, textAlign = TextAlign.Center)
                // LinkRetryAction gets the same status text and connection flag, the peer label
                // and the retry callback.
                LinkRetryAction(linkStatusText, isPeerConnected, peerLabel, onRetryScan)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("닫기", color = TeslaOem.textSecondary) }
        },
        dismissButton = onUnpair?.let { unpair ->
            {
                // This button exists only when onUnpair is non-null.
                TextButton(onClick = unpair) { Text("연결 해제 후 다시 찾기", color = TeslaOem.blueText) }
            }
        },
    )
}
