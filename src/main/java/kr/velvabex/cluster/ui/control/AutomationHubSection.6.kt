/*
 * Shows a dialog for creating or editing an automation rule, keeping a draft rule in one
 * remembered state object. The local helpers replace the whole draft with edited copies, adding,
 * removing or changing conditions and actions by their type string. The confirm and content
 * lambdas get the state object itself, so they read and write the same draft.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kr.velvabex.cluster.automation.AutomationAction
import kr.velvabex.cluster.automation.AutomationCondition
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.AutomationRunner
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.ui.theme.TeslaOem

/** 규칙 생성/편집 빌더 모달 */
@Composable
private fun AutomationRuleBuilderDialog(
    initial: AutomationRule,
    isNew: Boolean,
    savedPlaces: List<SavedPlace> = emptyList(),
    onDismiss: () -> Unit,
    onSave: (AutomationRule) -> Unit,
    onDelete: (String) -> Unit,
) {
    // The remember has no key, so the draft is seeded once; a later change to initial is ignored
    // while the dialog stays composed.
    val ruleState = remember { mutableStateOf(initial) }
    var rule by ruleState
    // Recomputed on every recomposition from the current draft.
    val isServer = rule.runner == AutomationRunner.SERVER

    // ── 디버그 시그널 테스트 ────────────────────────────────────
    val context = LocalContext.current
    // Null means there is no message; the content lambda shares this state.
    val signalTestMsg = remember { mutableStateOf<String?>(null) }

    fun hasCondition(type: String) = rule.conditions.any { it.type == type }
    fun hasAction(type: String) = rule.actions.any { it.type == type }
    fun toggleCondition(type: String, defaultCond: AutomationCondition) {
        // Removes every condition of that type, or appends defaultCond; for example [A, B] toggled
        // on A gives [B], and toggled again gives [B, A].
        rule = rule.copy(conditions = if (hasCondition(type)) rule.conditions.filter { it.type != type } else rule.conditions + defaultCond)
    }
    fun updateCondValue(type: String, newVal: Int) {
        // Sets the value on every condition of that type and changes nothing when none match.
        rule = rule.copy(conditions = rule.conditions.map { if (it.type == type) it.copy(value = newVal) else it })
    }
    fun toggleAction(type: String, defaultAct: AutomationAction = AutomationAction(type = type)) {
        rule = rule.copy(actions = if (hasAction(type)) rule.actions.filter { it.type != type } else rule.actions + defaultAct)
    }

    // The confirm lambda gets ruleState, not rule, so it reads the latest draft when tapped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AutomationRuleBuilderDialogLambda11(isNew, onDelete, onSave, ruleState)
        },
        dismissButton = {
            AutomationRuleBuilderDialogLambda12(onDismiss)
        },
        title = {
            Text(
                if (isNew) "새 자동화 만들기" else "자동화 편집",
                color = TeslaOem.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            AutomationRuleBuilderDialogLambda14(savedPlaces, isServer, ruleState, context, signalTestMsg)
        },
        shape = TeslaOem.dialogShape,
        containerColor = TeslaOem.surface,
    )
}
