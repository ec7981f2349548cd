/*
 * Renders a card of automation rules shared by other owners, fetched through AutomationRepository,
 * and a dialog that collects details for publishing one of the user's own rules. The feed reloads
 * from a LaunchedEffect whenever the filter, the sort order, the caller's refreshSignal or a local
 * manualRefresh counter changes. Delete and report bump that counter to force a reload, while like
 * and apply patch the in-memory feed directly. Applied state comes from a second source, the
 * repository's rule state, by matching local rules' templateId (minus "shared_") against feed item
 * ids. ShareRuleDialog only gathers and trims a title and use case and hands them to onPublish.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.SharedAutomationFeed
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * Shows the shared feed with filter, sort and per-item actions. currentLat, currentLon and
 * vehicleVin are only forwarded to applySharedAutomation. refreshSignal lets the parent force a
 * reload by changing its value. onFeedback receives every user-facing result message from the
 * actions.
 */
@Composable
fun SharedAutomationSection(
    repository: AutomationRepository,
    currentLat: Double?,
    currentLon: Double?,
    vehicleVin: String,
    refreshSignal: Int,
    onFeedback: (String) -> Unit
) {
    // Scope tied to this composition, so launched like, delete, report and apply calls are
    // cancelled if the section leaves composition.
    val scope = rememberCoroutineScope()
    // Collected so the applied banner and the per-item applied flags recompute whenever repository
    // rules change, for example after an apply or unapply.
    val automationState by repository.state.collectAsState()
    // Filter and sort strings are passed verbatim to fetchSharedAutomations and are also effect
    // keys, so changing either one restarts the fetch.
    var filter by remember { mutableStateOf("all") }  // all | liked | mine
    var sort by remember { mutableStateOf("likes") }  // likes | latest | oldest
    // Starts as a default feed, and a failed fetch keeps whatever feed was last loaded.
    var feed by remember { mutableStateOf(SharedAutomationFeed()) }
    var loading by remember { mutableStateOf(false) }
    // Holds only the last fetch failure message and is cleared at the start of each fetch;
    // failures of the per-item actions go to onFeedback instead.
    var error by remember { mutableStateOf<String?>(null) }
    // Its only role is to be an effect key: incrementing it restarts the LaunchedEffect. The
    // refresh link, delete and report all use it.
    var manualRefresh by remember { mutableStateOf(0) }

    // 공유 피드 조회 (필터/정렬/새로고침 트리거 바뀔 때 재조회).
    LaunchedEffect(filter, sort, refreshSignal, manualRefresh) {
        // If a key changes mid-fetch, the running effect is cancelled and a new one starts and
        // sets loading again, so only the latest fetch's result reaches feed.
        loading = true
        error = null
        // onSuccess replaces the feed wholesale. onFailure keeps the old feed and shows the
        // exception message, falling back to a fixed text when the message is null.
        repository.fetchSharedAutomations(sort = sort, filter = filter).onSuccess {
            feed = it
        }.onFailure {
            error = it.message ?: "공유 자동화를 불러오지 못했습니다."
        }
        // Reached after both success and failure, so the spinner gives way to the refresh link
        // once the fetch returns. A cancelled run skips it, but the run that replaced it resets
        // loading itself.
        loading = false
    }

    // 현재 로컬 규칙 중 공유 출처(templateId=shared_)만 모아 적용 상태 판별 + 즉시 해제 제공.
    val myApplied = automationState.rules.filter { it.isSharedApplied && it.enabled }
    // mapNotNull drops rules whose templateId is null. removePrefix returns ids that lack the
    // prefix unchanged.
    val appliedIds = myApplied.mapNotNull { it.templateId?.removePrefix("shared_") }.toSet()

    // Outer card, stacked with 9dp gaps in this order: header, applied banner, stats, filter tabs,
    // sort row, error, empty hint, items.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TeslaOem.cardShape)
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title block take the width left over by the spinner or refresh
            // link.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "🌐 공유 자동화 (${feed.items.size})",
                    color = TeslaOem.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "다른 오너의 꿀조합을 바로 적용하고, ❤️ 좋아요로 다시 꺼내 쓰세요.",
                    color = TeslaOem.textMuted,
                    fontSize = 11.sp
                )
            }
            // While a fetch runs, the spinner replaces the refresh link, so a second manual
            // refresh cannot be requested during that fetch.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = TeslaOem.blue,
                    strokeWidth = 2.dp
                )
            } else {
                // Tapping increments manualRefresh, which restarts the fetch with the current
                // filter and sort.
                Text(
                    "새로고침",
                    modifier = Modifier.clickable { manualRefresh += 1 },
                    color = TeslaOem.blueText,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Built from local rules, not from the feed, so it still shows when the active filter
        // hides the matching items or the feed failed to load.
        if (myApplied.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(TeslaOem.buttonShape)
                    .background(TeslaOem.green.copy(alpha = 0.09f))
                    .border(1.dp, TeslaOem.green.copy(alpha = 0.45f), TeslaOem.buttonShape)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(
                    "✓ 현재 적용 중인 공유 자동화 (${myApplied.size})",
                    color = TeslaOem.green,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // Chips wrap onto new lines when many shared rules are applied.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    myApplied.forEach { rule ->
                        val sharedId = rule.templateId?.removePrefix("shared_") ?: ""
                        // Each chip removes one applied rule. With a derivable shared id it calls
                        // unapplySharedAutomation. If templateId is null or reduces to blank, it
                        // deletes the local rule by id instead. Both calls run directly in the
                        // click handler, not in scope, and onFeedback follows right away,
                        // independent of any return value.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(TeslaOem.surface)
                                .border(1.dp, TeslaOem.green.copy(alpha = 0.5f), RoundedCornerShape(999.dp))
                                .clickable {
                                    // Example: templateId "shared_" reduces to "", so
                                    // deleteRule(rule.id) is used.
                                    if (sharedId.isNotBlank()) {
                                        repository.unapplySharedAutomation(sharedId)
                                    } else {
                                        repository.deleteRule(rule.id)
                                    }
                                    onFeedback("공유 자동화 '${rule.name}' 적용을 해제했습니다.")
                                }
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(rule.name, color = TeslaOem.textPrimary, fontSize = 11.sp, maxLines = 1)
                            Text("×", color = TeslaOem.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // 내 공유 통계 — 내가 공유한 게 1개 이상일 때만 노출
        val myStats = feed.myStats
        // myStats arrives with the same feed response, so it reflects the last successful fetch.
        // The row stays hidden while sharedCount is zero.
        if (myStats.sharedCount > 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(TeslaOem.buttonShape)
                    .background(TeslaOem.blue.copy(alpha = 0.14f))
                    .border(1.dp, TeslaOem.blue.copy(alpha = 0.4f), TeslaOem.buttonShape)
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "🏆 내 공유 ${myStats.sharedCount}개",
                    color = TeslaOem.textPrimary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "받은 좋아요 ❤️ ${myStats.totalLikesReceived} · 적용 ${myStats.totalAppliesReceived}명",
                    color = TeslaOem.blueText,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 필터 탭: 전체 / ❤️ 내가 좋아요 / 내가 올린 글
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each key is the exact filter string sent to the repository. Tapping the tab that is
            // already selected assigns the same value, which is not a state change, so no refetch
            // runs.
            listOf("all" to "전체", "liked" to "❤️ 내가 좋아요", "mine" to "내가 올린 글").forEach { (key, label) ->
                val selected = filter == key
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) TeslaOem.blue.copy(alpha = 0.22f) else TeslaOem.surfaceAlt)
                        .border(1.dp, if (selected) TeslaOem.blue else TeslaOem.border, RoundedCornerShape(999.dp))
                        .clickable { filter = key }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(
                        label,
                        color = if (selected) TeslaOem.textPrimary else TeslaOem.textSecondary,
                        fontSize = 11.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // 정렬: 좋아요순 / 최신순 / 과거순
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("정렬:", color = TeslaOem.textMuted, fontSize = 11.sp)
            // Same pattern as the filter tabs: each key is the sort string sent to the repository,
            // and the selected one is highlighted.
            listOf("likes" to "좋아요순", "latest" to "최신순", "oldest" to "과거순").forEach { (key, label) ->
                val selected = sort == key
                Text(
                    label,
                    modifier = Modifier
                        .clip(TeslaOem.buttonShape)
                        .background(if (selected) TeslaOem.blue.copy(alpha = 0.12f) else TeslaOem.surface)
                        .clickable { sort = key }
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = if (selected) TeslaOem.blueText else TeslaOem.textMuted,
                    fontSize = 11.5.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }

        // Shown alongside any items still held from an earlier successful fetch.
        error?.let {
            Text(it, color = TeslaOem.red, fontSize = 11.5.sp)
        }

        // Appears only when a fetch finished without error and returned no items. The text depends
        // on the active filter, so each tab explains how to fill it.
        if (!loading && feed.items.isEmpty() && error == null) {
            Text(
                when (filter) {
                    "liked" -> "아직 좋아요 한 공유 자동화가 없습니다. 마음에 드는 조합에 ❤️를 눌러두면 여기서 언제든 다시 적용할 수 있어요."
                    "mine" -> "아직 공유한 자동화가 없습니다. 위 '내 자동화' 카드에서 [공유] 버튼으로 내 조합을 올려보세요!"
                    else -> "첫 번째 공유 자동화를 올려보세요! 위 '내 자동화'에서 [공유]를 누르면 다른 오너들과 나눌 수 있습니다."
                },
                color = TeslaOem.textMuted,
                fontSize = 11.5.sp,
                lineHeight = 16.sp
            )
        }

        // applied is read from local rules, so it stays correct across filter changes and
        // refetches.
        feed.items.forEach { item ->
            val applied = item.id in appliedIds
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(TeslaOem.buttonShape)
                    .background(if (applied) TeslaOem.green.copy(alpha = 0.08f) else TeslaOem.surfaceAlt)
                    .border(
                        1.dp,
                        if (applied) TeslaOem.green.copy(alpha = 0.6f) else TeslaOem.border,
                        TeslaOem.buttonShape
                    )
                    .padding(11.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title the remaining width and ellipsizes it to one
                    // line, keeping the author and runner label visible.
                    Text(
                        item.title,
                        modifier = Modifier.weight(1f),
                        color = TeslaOem.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "by ${item.authorName} · ${item.recipe.runner.label}",
                        color = TeslaOem.textMuted,
                        fontSize = 10.5.sp
                    )
                }
                // The use case sits in its own inset box so it reads apart from the recipe summary
                // below.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(TeslaOem.surface)
                        .padding(horizontal = 9.dp, vertical = 6.dp)
                ) {
                    Text(
                        "💡 ${item.useCase}",
                        color = TeslaOem.textPrimary,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp
                    )
                }
                Text(
                    item.recipe.summary(),
                    color = TeslaOem.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                )
                // Separates the descriptive part from the action row.
                HorizontalDivider(color = TeslaOem.border)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 좋아요 토글
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (item.likedByMe) TeslaOem.red.copy(alpha = 0.16f) else TeslaOem.surface)
                                .border(
                                    1.dp,
                                    if (item.likedByMe) TeslaOem.red else TeslaOem.border,
                                    RoundedCornerShape(999.dp)
                                )
                                .clickable {
                                    // liked is the new state returned by the repository. The count
                                    // is adjusted locally by one instead of refetching. Example:
                                    // likeCount 3 with liked=false becomes 2, and coerceAtLeast(0)
                                    // keeps a count of 0 from going to -1.
                                    scope.launch {
                                        repository.toggleLikeShared(item.id)
                                            .onSuccess { (liked, _) ->
                                                feed = feed.copy(items = feed.items.map {
                                                    // feed is read when the call completes, not as it
                                                    // was at the click, so edits made to the feed in
                                                    // between are kept.
                                                    if (it.id == item.id) it.copy(
                                                        likedByMe = liked,
                                                        likeCount = (it.likeCount + if (liked) 1 else -1).coerceAtLeast(0)
                                                    ) else it
                                                })
                                                // filter=liked 면 좋아요 취소 시 목록에서 바로 뺀다
                                                if (filter == "liked" && !liked) {
                                                    // In the liked tab an unliked item no longer matches
                                                    // the filter, so it is dropped at once rather than
                                                    // waiting for a refetch. filter is also read at
                                                    // completion time.
                                                    feed = feed.copy(items = feed.items.filterNot { it.id == item.id })
                                                }
                                            }
                                            .onFailure {
                                                onFeedback(it.message ?: "좋아요 처리에 실패했습니다.")
                                            }
                                    }
                                }
                                .padding(horizontal = 9.dp, vertical = 4.dp)
                        ) {
                            // Shows the item's current likedByMe and likeCount, which the success
                            // handler updates in place.
                            Text(
                                "${if (item.likedByMe) "❤️" else "🤍"} ${item.likeCount}",
                                color = if (item.likedByMe) TeslaOem.red else TeslaOem.textSecondary,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // applyCount rises locally after a successful apply below. It is not
                        // reloaded and not lowered on unapply.
                        Text("적용 ${item.applyCount}명", color = TeslaOem.textMuted, fontSize = 10.5.sp)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Owners of an item get delete and everyone else gets report, never both.
                        if (item.isMine) {
                            // 내 글에는 [삭제] 제공
                            Text(
                                "삭제",
                                modifier = Modifier.clickable {
                                    scope.launch {
                                        // On success the whole feed reloads through manualRefresh
                                        // instead of removing the item locally, so the list and
                                        // myStats come back together.
                                        repository.deleteSharedAutomation(item.id)
                                            .onSuccess {
                                                onFeedback("내 공유 자동화 '${item.title}'을(를) 삭제했습니다.")
                                                manualRefresh += 1
                                            }
                                            .onFailure {
                                                onFeedback(it.message ?: "삭제에 실패했습니다.")
                                            }
                                    }
                                },
                                color = TeslaOem.red,
                                fontSize = 11.sp
                            )
                        } else {
                            // 다른 오너 글은 신고 가능 (신고 후 목록 재조회)
                            Text(
                                "신고",
                                modifier = Modifier.clickable {
                                    scope.launch {
                                        // The reload after a successful report lets any change the
                                        // repository makes afterward show in the list. On failure
                                        // the feed is left as it was.
                                        repository.reportSharedAutomation(item.id)
                                            .onSuccess {
                                                onFeedback("신고가 접수되었습니다. 누적 신고 시 자동 숨김 처리됩니다.")
                                                manualRefresh += 1
                                            }
                                            .onFailure {
                                                onFeedback(it.message ?: "신고 접수에 실패했습니다.")
                                            }
                                    }
                                },
                                color = TeslaOem.textMuted,
                                fontSize = 11.sp
                            )
                        }
                        // The primary action depends on applied. Unapply runs directly in the
                        // click handler, and the green state clears only when repository.state no
                        // longer holds a matching enabled rule. Apply runs in scope and passes the
                        // vehicle id and the current location, which may be null.
                        Box(
                            modifier = Modifier
                                .clip(TeslaOem.buttonShape)
                                .background(if (applied) TeslaOem.green else TeslaOem.blue)
                                .clickable {
                                    if (applied) {
                                        repository.unapplySharedAutomation(item.id)
                                        onFeedback("공유 자동화 '${item.title}' 적용을 해제했습니다. (다시 쓰려면 ❤️ 좋아요 목록에서 적용)")
                                    } else {
                                        scope.launch {
                                            // On success the applied rule's name goes into the
                                            // message and applyCount rises by one locally. The
                                            // applied highlight appears once repository.state
                                            // contains the new rule.
                                            repository.applySharedAutomation(
                                                item = item,
                                                vin = vehicleVin,
                                                currentLat = currentLat,
                                                currentLon = currentLon
                                            ).onSuccess {
                                                feed = feed.copy(items = feed.items.map {
                                                    if (it.id == item.id) it.copy(applyCount = it.applyCount + 1) else it
                                                })
                                                onFeedback("공유 자동화 '${item.title}'을(를) 내 자동화로 적용했습니다.")
                                            }.onFailure {
                                                onFeedback(it.message ?: "적용에 실패했습니다.")
                                            }
                                        }
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Text(
                                if (applied) "✓ 적용 중 (해제)" else "적용하기",
                                color = Color.White,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects a title and use case for sharing rule, starting the title from the rule's name.
 * onPublish receives both values trimmed. The dialog never hides itself, so the caller must close
 * it after onDismiss or onPublish.
 */
@Composable
fun ShareRuleDialog(
    rule: AutomationRule,
    onDismiss: () -> Unit,
    onPublish: (title: String, useCase: String) -> Unit
) {
    // Keyed on rule.id, so opening the dialog for a different rule resets the title to that rule's
    // name and clears the use case, while recompositions for the same rule keep the user's edits.
    var title by remember(rule.id) { mutableStateOf(rule.name) }
    var useCase by remember(rule.id) { mutableStateOf("") }

    // Confirm is enabled only when the trimmed title has at least 2 characters and the trimmed use
    // case at least 4. Example: a title of " A " trims to "A", one character, so the button stays
    // disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onPublish(title.trim(), useCase.trim()) },
                enabled = title.trim().length >= 2 && useCase.trim().length >= 4
            ) { Text("공유하기") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("취소") }
        },
        title = { Text("자동화 공유") },
        containerColor = TeslaOem.surface,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Shows the rule's summary so the user sees which combination will be shared.
                Text(
                    rule.summary(),
                    color = TeslaOem.blueText,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TeslaOem.textPrimary,
                    unfocusedTextColor = TeslaOem.textPrimary,
                    focusedBorderColor = TeslaOem.blue,
                    unfocusedBorderColor = TeslaOem.border,
                )
                // An edit that would exceed 40 characters is rejected whole, so pasting 41 or more
                // characters keeps the previous value. The limit counts untrimmed text, spaces
                // included.
                OutlinedTextField(
                    value = title,
                    onValueChange = { if (it.length <= 40) title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("제목") },
                    singleLine = true,
                    colors = fieldColors
                )
                // Same whole-edit rejection with a 240-character limit. minLines and maxLines only
                // size the field and do not cap the text.
                OutlinedTextField(
                    value = useCase,
                    onValueChange = { if (it.length <= 240) useCase = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("사용 상황") },
                    placeholder = { Text("어떤 상황에서 쓰면 좋은지 적어주세요") },
                    maxLines = 4,
                    minLines = 2,
                    colors = fieldColors
                )
                // Static notice only. The dialog itself passes nothing but the title and use case
                // to onPublish.
                Text(
                    "🔒 개인 보호: 내 집/회사 좌표와 차량 VIN은 자동으로 제외되고 조합만 공유됩니다.",
                    color = TeslaOem.textMuted,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp
                )
            }
        }
    )
}
