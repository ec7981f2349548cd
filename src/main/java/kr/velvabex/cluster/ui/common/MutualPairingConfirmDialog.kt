/*
 * Asks the user to approve or reject a new peer phone. Pairing completes only when both phones
 * approve, so after a local approval the dialog keeps showing and waits for the other side.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kr.velvabex.cluster.ble.PendingPeerPairing
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * The dialog cannot be closed with the back key or an outside tap, and onDismissRequest does
 * nothing, so it stays until the caller stops showing it. Approve is disabled once
 * pending.localApproved is true, so this phone approves at most once, while Reject stays
 * available.
 */
@Composable
fun MutualPairingConfirmDialog(
    pending: PendingPeerPairing,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // isMainPhoneSide picks the label of the other phone: on the main phone the peer is the
    // cluster phone, and the other way round.
    val peerLabel = if (pending.isMainPhoneSide) "계기판폰" else "메인폰"
    // A blank or whitespace-only peerName falls back to peerId, so the question shows the device
    // ID instead of an empty name.
    val name = pending.peerName.ifBlank { pending.peerId }
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = TeslaOem.surface,
        title = { Text("$peerLabel 연결 확인", color = TeslaOem.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$name ($peerLabel)과 연결할까요?", color = TeslaOem.textPrimary, fontSize = 15.sp)
                Text("기기 ID ${pending.peerId}", color = TeslaOem.textSecondary, fontSize = 13.sp)
                Text(
                    when {
                        // localApproved is checked first, so once this phone has approved, the
                        // waiting text shows even if remoteApproved is also true. The color below
                        // follows remoteApproved alone, so in that case the waiting text is green.
                        pending.localApproved -> "상대 폰의 승인을 기다리는 중..."
                        pending.remoteApproved -> "상대 폰에서 승인했습니다. 이 기기에서도 승인해 주세요."
                        else -> "양쪽 폰에서 모두 승인해야 연결됩니다."
                    },
                    color = if (pending.remoteApproved) TeslaOem.green else TeslaOem.textSecondary,
                    fontSize = 13.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onApprove, enabled = !pending.localApproved) {
                Text("승인", color = TeslaOem.blueText)
            }
        },
        dismissButton = {
            TextButton(onClick = onReject) { Text("거절", color = TeslaOem.red) }
        },
    )
}
