/*
 * Private helpers for the automation hub screen: one sends a test signal and turns the notifier's
 * Result into a status message, and small composables draw the rule editor's delete/save row, a
 * dismiss button and section labels. The action row reads the rule from a shared MutableState, so
 * edits made elsewhere re-evaluate the Save button on recomposition.
 */
package kr.velvabex.cluster.ui.control

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.automation.AutomationAction
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.SmartHomeSignalNotifier
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton

/** 선택한 신호를 테스트 알림으로 보내고 결과 메시지를 남긴다. */
private fun sendSignalTest(context: Context, curSig: AutomationAction, signalTestMsg: MutableState<String>) {
    // Result.fold maps success to the notifier's returned text with a check mark, and failure to
    // the exception message, or a fixed fallback when the message is null.
    signalTestMsg.value = SmartHomeSignalNotifier.send(context, curSig.title).fold(
        onSuccess = { "✅ $it (상단 알림창을 확인하세요)" },
        onFailure = { "❌ ${it.message ?: "알림 발송 실패"}" },
    )
}

@Composable
private fun RuleActionRow(
    isNew: Boolean,
    onDelete: (String) -> Unit,
    onSave: (AutomationRule) -> Unit,
    rule: MutableState<AutomationRule>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A new rule shows only Save; Delete passes just the rule's id to the caller.
        if (!isNew) {
            TextButton(onClick = { onDelete(rule.value.id) }) { Text("삭제", fontSize = 11.sp) }
        }
        // Save is enabled only when the name has non-whitespace text and at least one action
        // exists, so a name of "  " keeps it disabled.
        TeslaPrimaryButton(
            "저장", { onSave(rule.value) },
            enabled = rule.value.name.isNotBlank() && rule.value.actions.isNotEmpty(),
        )
    }
}

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("닫기 ✕", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BuilderSectionLabel(text: String) {
    Text(text, color = TeslaOem.Blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
