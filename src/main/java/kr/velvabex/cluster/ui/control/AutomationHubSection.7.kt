/*
 * Builds the chip rows of the rule editor and turns each chip tap into a new copy of the
 * AutomationRule held in ruleState. Every handler reads the current rule, copies the trigger with
 * only the changed fields and writes it back, so each chip's selected flag follows the latest
 * write on recomposition. Choosing a trigger type or place type clears placeId and may prefill
 * placeName from the first saved place of the matching type, while the favourite chips set or
 * clear one specific place.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationAction
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.AutomationRunner
import kr.velvabex.cluster.automation.AutomationTriggerType
import kr.velvabex.cluster.automation.SavedPlace
import kr.velvabex.cluster.automation.SavedPlaceType

// Chip groups of the automation rule builder (trigger types, place types and favourite
// places) and the handlers that update the rule state they change. Members used here
// but declared elsewhere in this file:
//   private fun read(ruleState: MutableState<AutomationRule>): AutomationRule
//   private fun write(ruleState: MutableState<AutomationRule>, rule: AutomationRule)
//   @Composable private fun BuilderChip(text: String, selected: Boolean, onClick: () -> Unit)
@Composable
private fun FlowRowScope.triggerTypeChips(
    savedPlaces: List<SavedPlace>, ruleState: MutableState<AutomationRule>
) {
    // One chip per trigger type, with the selection recomputed from the current rule on every
    // composition.
    AutomationTriggerType.entries.forEach { t ->
        BuilderChip(t.label, selected = read(ruleState).trigger.type == t) {
            applyTriggerType(t, savedPlaces, ruleState)
        }
    }
}
private fun applyTriggerType(
    t: AutomationTriggerType, savedPlaces: List<SavedPlace>, ruleState: MutableState<AutomationRule>
) {
    // Tapping the already selected type returns early, so the actions and place fields are kept as
    // they are.
    if (t == read(ruleState).trigger.type) return
    // Switching to a trigger handled by another runner replaces the actions with that runner's default.
    val runnerChanged = t.runner != read(ruleState).runner
    // Example: moving from a SERVER trigger to one run elsewhere leaves TTS_DEST_WEATHER as the
    // only action, while a type change within the same runner keeps the current actions.
    val defaultActs = if (runnerChanged) {
        if (t.runner == AutomationRunner.SERVER)
            listOf(AutomationAction(type = "CLIMATE_ON"))
        else listOf(AutomationAction(type = "TTS_DEST_WEATHER"))
    } else read(ruleState).actions
    // Place arrive and leave triggers start on the HOME place type, named after the first saved
    // HOME place or left empty if there is none, while every other trigger resets to ANY with an
    // empty name.
    val isDirectPlace = t == AutomationTriggerType.PLACE_ARRIVE || t == AutomationTriggerType.PLACE_LEAVE
    val nextPlaceType = if (isDirectPlace) "HOME" else "ANY"
    val homePlace = if (isDirectPlace) savedPlaces.firstOrNull { it.type == SavedPlaceType.HOME } else null
    write(ruleState, read(ruleState).copy(
        trigger = read(ruleState).trigger.copy(
            type = t, placeType = nextPlaceType,
            placeId = "", placeName = homePlace?.name ?: ""
        ),
        actions = defaultActs
    ))
}
/**
 * on is the day's current state, so true removes d and false adds it and sorts, e.g. [1, 3] plus 2
 * gives [1, 2, 3], and a change that would empty the list is dropped so at least one day stays.
 */
private fun toggleDay(on: Boolean, d: Int, ruleState: MutableState<AutomationRule>) {
    val cur = read(ruleState).trigger.daysOfWeek
    val next = if (on) cur - d else (cur + d).sorted()
    if (next.isNotEmpty()) {
        write(ruleState, read(ruleState).copy(
            trigger = read(ruleState).trigger.copy(daysOfWeek = next)
        ))
    }
}
@Composable
private fun FlowRowScope.placeTypeChips(
    typeOptions: List<Pair<String, String>>, savedPlaces: List<SavedPlace>,
    ruleState: MutableState<AutomationRule>
) {
    typeOptions.forEach { (value, lbl) ->
        BuilderChip(lbl, selected = read(ruleState).trigger.placeType == value) {
            // Only HOME and WORK map to a saved place, so any other value leaves placeName empty.
            val matchedPlace = when (value) {
                "HOME" -> savedPlaces.firstOrNull { it.type == SavedPlaceType.HOME }
                "WORK" -> savedPlaces.firstOrNull { it.type == SavedPlaceType.WORK }
                else -> null
            }
            write(ruleState, read(ruleState).copy(
                trigger = read(ruleState).trigger.copy(
                    placeType = value, placeId = "", placeName = matchedPlace?.name ?: ""
                )
            ))
        }
    }
}
@Composable
private fun FlowRowScope.favoritePlaceChips(
    favPlaces: List<SavedPlace>, ruleState: MutableState<AutomationRule>
) {
    // A blank placeId means any favourite, so this chip is selected whenever no single favourite
    // is chosen, including right after a trigger or place type change.
    BuilderChip("⭐ 모든 즐겨찾기", selected = read(ruleState).trigger.placeId.isBlank()) {
        write(ruleState, read(ruleState).copy(
            trigger = read(ruleState).trigger.copy(placeId = "", placeName = "")
        ))
    }
    favPlaces.forEach { fp ->
        BuilderChip("⭐ ${fp.name}", selected = read(ruleState).trigger.placeId == fp.id) {
            write(ruleState, read(ruleState).copy(
                trigger = read(ruleState).trigger.copy(placeId = fp.id, placeName = fp.name)
            ))
        }
    }
}
