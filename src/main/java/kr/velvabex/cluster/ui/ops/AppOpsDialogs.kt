/*
 * Shows two dialogs backed by a remote API: a single-notice popup, and a center with a feedback
 * form, the user's past submissions and the notice list. The center dialog keeps all its state in
 * remembered Compose state and loads it once through reload. After a successful feedback post it
 * calls reload again, so the tab count, notice cards and submission history show what the server
 * returns. reload parses two JSON endpoints into AppNoticeItem and AppFeedbackItem lists and
 * passes each list back through a setter callback. This keeps the network code out of the
 * composables.
 */
package kr.velvabex.cluster.ui.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import org.json.JSONObject

/**
 * Displays one notice with two ways out, and stores nothing itself. The "today" button calls
 * onDismissToday, while the confirm button and any outside tap or back press call onDismiss. Any
 * "don't show again today" behaviour therefore has to live in the caller's onDismissToday.
 */
@Composable
fun AppNoticePopupDialog(
    notice: AppNoticeItem,
    onDismissToday: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(TeslaOem.dialogShape)
                .background(TeslaOem.surface)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "공지사항",
                color = TeslaOem.blueText,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = notice.title,
                color = TeslaOem.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            HorizontalDivider(color = TeslaOem.divider, thickness = 1.dp)
            // The body is capped at 260dp and scrolls inside that cap. A long notice stays
            // readable while the title and buttons stay on screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = notice.content,
                    color = TeslaOem.textSecondary,
                    fontSize = 13.5.sp,
                    lineHeight = 20.sp,
                )
            }
            Spacer(Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so they split the row's width equally whatever
                // their label lengths.
                TeslaSecondaryButton(
                    text = "오늘 보지 않기",
                    onClick = onDismissToday,
                    modifier = Modifier.weight(1f),
                )
                TeslaPrimaryButton(
                    text = "확인",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Holds the form, tab and list state locally, so closing and reopening the dialog starts again
 * from an empty form and a fresh load. httpClient is used for the initial reload, the feedback
 * post and the reload after a successful post.
 */
@Composable
fun AppOpsCenterDialog(httpClient: NasHttpClient, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Index 0 is the feedback tab and index 1 is the notices tab. These values must match the
    // indices in the tab list below and the activeTab == 0 branch.
    var activeTab by remember { mutableStateOf(0) }
    // Holds the code that is sent as-is in the payload's category field. It must be one of the
    // codes in the category selector for a pill to appear selected.
    var category by remember { mutableStateOf("FEATURE") }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Set while a post is in flight; it disables the send button and switches its label. It is
    // cleared after the post finishes, whether it succeeded or failed.
    var submitting by remember { mutableStateOf(false) }
    // When null, no status line is drawn. statusIsError picks red or green for the line when it is
    // shown.
    var statusMsg by remember { mutableStateOf<String?>(null) }
    var statusIsError by remember { mutableStateOf(false) }
    var notices by remember { mutableStateOf<List<AppNoticeItem>>(emptyList()) }
    var myFeedbacks by remember { mutableStateOf<List<AppFeedbackItem>>(emptyList()) }

    // The Unit key runs this once per entry into composition, not on every recomposition. The two
    // lambdas write the parsed lists straight into the state above.
    LaunchedEffect(Unit) {
        reload(httpClient, { notices = it }, { myFeedbacks = it })
    }

    Dialog(onDismissRequest = onDismiss) {
        // The whole dialog is capped at 600dp and scrolls as one column. The feedback list and
        // notice list therefore scroll together with the form rather than separately.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
                .clip(TeslaOem.dialogShape)
                .background(TeslaOem.surface)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape)
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "공지 · 기능 건의 / 오류 제보",
                    color = TeslaOem.textPrimary,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "닫기",
                    color = TeslaOem.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(TeslaOem.buttonShape)
                        .clickable { onDismiss() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(TeslaOem.cardShape)
                    .background(TeslaOem.track)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The notices label is rebuilt from notices.size on each recomposition. It shows 0
                // until the first reload delivers notices, then updates on its own.
                listOf(0 to "기능 건의 · 제보", 1 to "공지사항 (${notices.size})").forEach { (idx, label) ->
                    val active = activeTab == idx
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(TeslaOem.buttonShape)
                            .background(if (active) TeslaOem.activePill else Color.Transparent)
                            .clickable { activeTab = idx }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            color = if (active) TeslaOem.textPrimary else TeslaOem.textSecondary,
                            fontSize = 12.5.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }

            if (activeTab == 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TeslaOem.buttonShape)
                        .background(TeslaOem.surfaceAlt)
                        .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair maps a wire code to its label. Clicking a pill only changes
                    // category, and the typed title and content are kept.
                    listOf(
                        "FEATURE" to "기능 건의",
                        "BUG" to "오류 제보",
                        "OTHER" to "기타 문의",
                    ).forEach { (code, label) ->
                        val active = category == code
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(TeslaOem.buttonShape)
                                .background(if (active) TeslaOem.blue else Color.Transparent)
                                .clickable { category = code }
                                .padding(vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = if (active) Color.White else TeslaOem.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("제목") },
                    singleLine = true,
                    shape = TeslaOem.buttonShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedContainerColor = TeslaOem.surfaceAlt,
                        unfocusedContainerColor = TeslaOem.surfaceAlt,
                        focusedBorderColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.border,
                        cursorColor = TeslaOem.blue,
                    ),
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("내용") },
                    minLines = 3,
                    maxLines = 5,
                    shape = TeslaOem.buttonShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TeslaOem.textPrimary,
                        unfocusedTextColor = TeslaOem.textPrimary,
                        focusedContainerColor = TeslaOem.surfaceAlt,
                        unfocusedContainerColor = TeslaOem.surfaceAlt,
                        focusedBorderColor = TeslaOem.blue,
                        unfocusedBorderColor = TeslaOem.border,
                        cursorColor = TeslaOem.blue,
                    ),
                )
                TeslaPrimaryButton(
                    text = if (submitting) "전송 중..." else "보내기",
                    onClick = {
                        if (title.isBlank() || content.isBlank()) {
                            statusIsError = true; statusMsg = "제목과 내용을 모두 입력해 주세요."
                        } else {
                            // Clearing statusMsg here removes any earlier message while the new
                            // post runs.
                            submitting = true; statusMsg = null
                            scope.launch {
                                // Any exception from building the payload, from postRaw or from
                                // the lines after it sends control to onFailure. In that case
                                // title and content are left as typed so the user can retry. The
                                // return value of postRaw is not read; success means only that no
                                // exception was thrown.
                                runCatching {
                                    val payload = JSONObject().apply {
                                        put("category", category); put("title", title); put("content", content)
                                    }.toString()
                                    httpClient.postRaw("/api/v1/app/feedback", payload)
                                    // The fields are cleared only once the post has returned
                                    // without throwing.
                                    title = ""; content = ""; statusIsError = false
                                    statusMsg = "전송 완료! 소중한 의견 감사합니다."
                                    // reload catches its own errors in both sections. A failed
                                    // refresh therefore leaves the success message in place and
                                    // keeps the old lists instead of turning the send into a
                                    // failure.
                                    reload(httpClient, { notices = it }, { myFeedbacks = it })
                                }.onFailure { e -> statusIsError = true; statusMsg = "전송에 실패했습니다: ${e.message}" }
                                // This line sits outside runCatching, so it runs after both the
                                // success path and the failure path and re-enables the button.
                                submitting = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                )
                // The status line is drawn only on the feedback tab, so switching to notices hides
                // it without clearing it.
                statusMsg?.let { Text(text = it, color = if (statusIsError) TeslaOem.red else TeslaOem.green, fontSize = 12.sp, fontWeight = FontWeight.Medium) }

                // The history block is skipped entirely while the list is empty, including before
                // the first load finishes.
                if (myFeedbacks.isNotEmpty()) {
                    HorizontalDivider(color = TeslaOem.divider, thickness = 1.dp)
                    // The header counts every submission, but only the first ten are drawn. For
                    // example, with 14 items the header shows 14 and 10 cards appear.
                    Text(
                        text = "내 접수 내역 (${myFeedbacks.size})",
                        color = TeslaOem.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    myFeedbacks.take(10).forEach { item ->
                        val statusLabel = when (item.status) {
                            "DONE" -> "반영완료"; "REVIEWING" -> "검토중"; else -> "접수됨"
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(TeslaOem.cardShape)
                                .background(TeslaOem.surfaceAlt)
                                .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(text = item.title, color = TeslaOem.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    text = statusLabel,
                                    color = if (item.status == "DONE") TeslaOem.green else TeslaOem.blueText,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            Text(text = item.content, color = TeslaOem.textSecondary, fontSize = 12.sp)
                            // reload defaults a missing adminReply to an empty string. Blank
                            // replies therefore skip this line rather than showing an empty reply.
                            if (item.adminReply.isNotBlank()) {
                                Text(text = "관리자 답변: ${item.adminReply}", color = TeslaOem.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            } else {
                // This else branch covers activeTab == 1; any value other than 0 would also land
                // here.
                if (notices.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(TeslaOem.cardShape)
                            .background(TeslaOem.surfaceAlt)
                            .padding(vertical = 28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "등록된 공지사항이 없습니다.", color = TeslaOem.textMuted, fontSize = 13.sp)
                    }
                } else {
                    // Unlike the submission history, every notice is drawn with no cap, in the
                    // order the server returned them.
                    notices.forEach { item ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(TeslaOem.cardShape)
                                .background(TeslaOem.surfaceAlt)
                                .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(text = item.title, color = TeslaOem.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                                // createdAt has already been cut to ten characters by reload, so
                                // this shows only that prefix.
                                Text(text = item.createdAt, color = TeslaOem.textMuted, fontSize = 11.sp)
                            }
                            Text(text = item.content, color = TeslaOem.textSecondary, fontSize = 12.5.sp, lineHeight = 18.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches notices and then the user's feedback, one after the other. Each fetch is wrapped in its
 * own runCatching, so a failure in the first does not stop the second. When a section throws, from
 * a network error or from JSON that is not an object, its callback is not called and the caller's
 * previous list stays. Nothing is rethrown, so callers cannot tell whether a refresh happened.
 */
internal suspend fun reload(
    httpClient: NasHttpClient,
    onNotices: (List<AppNoticeItem>) -> Unit,
    onFeedbacks: (List<AppFeedbackItem>) -> Unit,
) {
    runCatching {
        val raw = httpClient.getRaw("/api/v1/app/notices")
        // optJSONArray gives null when the key is missing or is not an array. In that case an
        // empty list is still delivered, which clears the notices shown.
        val arr = JSONObject(raw).optJSONArray("notices")
        val list = mutableListOf<AppNoticeItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                val o = arr.optJSONObject(i) ?: continue
                list += AppNoticeItem(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    content = o.optString("content"),
                    popup = o.optBoolean("popup", false),
                    createdAt = o.optString("createdAt").take(10),
                )
            }
        }
        // The callback is called only after every entry is parsed, so the UI gets one complete
        // list rather than partial updates.
        onNotices(list)
    }
    // This runs even if the notices block above failed, because runCatching swallowed that error.
    runCatching {
        val raw = httpClient.getRaw("/api/v1/app/feedback/mine")
        val arr = JSONObject(raw).optJSONArray("feedbacks")
        val list = mutableListOf<AppFeedbackItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list += AppFeedbackItem(
                    id = o.optString("id"),
                    category = o.optString("category", "FEATURE"),
                    title = o.optString("title"),
                    content = o.optString("content"),
                    status = o.optString("status", "RECEIVED"),
                    adminReply = o.optString("adminReply", ""),
                    createdAt = o.optString("createdAt").take(10),
                )
            }
        }
        // The list is handed over in server order, and the feedback tab draws only its first ten
        // entries.
        onFeedbacks(list)
    }
}
