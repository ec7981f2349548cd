/*
 * Applies a shared automation for the given vehicle and optional position, then writes the
 * returned count into that item's feed entry.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.SharedAutomationFeed
import kr.velvabex.cluster.automation.SharedAutomationItem

/** 적용 — 성공 시 반환된 카운트로 해당 항목을 갱신하고 메시지, 실패 시 메시지. */
internal suspend fun applySharedAutomation(
    repository: AutomationRepository,
    item: SharedAutomationItem,
    vehicleVin: String?,
    currentLatitude: Double?,
    currentLongitude: Double?,
    onFeedback: (String) -> Unit,
    feedState: MutableState<SharedAutomationFeed>
) {
    // On success, only the entry whose id matches gets applyCount replaced; other entries
    // and fields are kept and the feed is not reloaded. The feed is read again after the
    // suspending call, so changes made while it ran are kept.
    repository.applySharedAutomation(item, vehicleVin.orEmpty(), currentLatitude, currentLongitude).fold(
        onSuccess = { count ->
            val current = feedState.value
            feedState.value = current.copy(items = current.items.map { entry ->
                if (entry.id == item.id) entry.copy(applyCount = count) else entry
            })
            onFeedback("공유 자동화 '${item.title}'이(가) 바로 적용되었습니다!")
        },
        onFailure = { onFeedback(it.message ?: "적용 실패") }
    )
}
