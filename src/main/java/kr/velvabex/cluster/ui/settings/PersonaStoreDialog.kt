/*
 * Shows a modal dialog that loads a persona catalog and the user's own persona-creation requests
 * over HTTP, plays audio previews, hands a chosen persona back to the caller and submits new
 * creation requests. refreshData fetches both lists one after the other and replaces the Compose
 * state wholesale; it runs once when the dialog enters composition, again from the refresh button,
 * and after each successful submission. One MediaPlayer held in state, together with playingId,
 * tracks a single preview at a time. stopPreview is the one teardown path, and it runs before
 * every exit: outside dismissal, the close button, choosing a persona and disposal of the
 * composition. The selected tab switches the body between the catalog cards and the request form
 * with its progress list.
 */
package kr.velvabex.cluster.ui.settings

import android.media.AudioAttributes
import android.media.MediaPlayer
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/**
 * The caller owns persistence and selection: enabledPersonaIds and activePersonaId are only read
 * here, and choosing a persona just invokes onUsePersona and then onDismiss.
 */
@Composable
fun PersonaStoreDialog(
    httpClient: NasHttpClient,
    baseUrl: String = "https://store.example",
    enabledPersonaIds: Set<String> = emptySet(),
    activePersonaId: String = "",
    onUsePersona: (PersonaStoreCatalogItem) -> Unit = {},
    onDismiss: () -> Unit
) {
    // Trailing slashes are removed so that relative preview paths, which start with a slash, join
    // without doubling it; for example a base of "host/" plus "/a.mp3" gives "host/a.mp3".
    val cleanBase = remember(baseUrl) { baseUrl.trimEnd('/') }
    // Korean locale grouping formats 12000 as "12,000", which the price label then prefixes with
    // the won sign.
    val numFmt = remember { NumberFormat.getNumberInstance(Locale.KOREA) }

    var selectedTab by remember { mutableIntStateOf(0) } // 0: Catalog, 1: Custom Request
    // Starts as true so the first frame shows the loading text before the launched refresh has
    // produced anything.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    var statusMsg by remember { mutableStateOf<String?>(null) }

    // Both lists are replaced as whole objects by refreshData, so a change to either one
    // recomposes the whole tab that reads it.
    val catalogState = remember { mutableStateOf<List<PersonaStoreCatalogItem>>(emptyList()) }
    val requestsState = remember { mutableStateOf<List<PersonaStoreRequestItem>>(emptyList()) }
    val catalog by catalogState
    val requests by requestsState

    // form states
    var desiredTitle by remember { mutableStateOf("") }
    var promptText by remember { mutableStateOf("") }
    // Guards the submit button against a second tap while a request is in flight, and also selects
    // its label.
    var submitting by remember { mutableStateOf(false) }

    // Id of the catalog item whose preview is loading or playing; a null value means no preview is
    // active, and it drives the stop or play label on each card.
    val playingIdState = remember { mutableStateOf<String?>(null) }
    var playingId by playingIdState
    // Holds the only player that stopPreview stops and releases; playPreview always calls
    // stopPreview before creating a new one.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Scope tied to this composition, so pending refreshes, submissions and preview setup are
    // cancelled when the dialog leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    // A failed load reports through its own holder, which then becomes the dialog status line.
    suspend fun refreshData() {
        val failure = mutableStateOf("")
        refreshData(httpClient, loadingState, catalogState, requestsState, failure)
        if (failure.value.isNotEmpty()) statusMsg = failure.value
    }

    // Keyed on Unit, so this runs once each time the dialog enters composition and is cancelled if
    // it leaves first.
    LaunchedEffect(Unit) {
        refreshData()
    }

    fun stopPreview() = stopPreview(mediaPlayer, playingIdState)

    // Releases the player when the dialog leaves composition by any route, including ones that
    // skip the buttons.
    DisposableEffect(Unit) {
        onDispose { stopPreview() }
    }

    fun playPreview(item: PersonaStoreCatalogItem) {
        // Tapping the item that is already active acts as a toggle and only stops it.
        if (playingId == item.id) {
            stopPreview()
            return
        }
        stopPreview()
        // A preview URL that starts with "http" is used as is; otherwise it is treated as a path
        // on cleanBase, for example "/p/a.mp3" becomes cleanBase plus "/p/a.mp3".
        val fullUrl = if (item.previewUrl.startsWith("http")) item.previewUrl else "$cleanBase${item.previewUrl}"
        // Set before the player exists so that the card's button switches to its stop label at
        // once while loading is still under way.
        playingId = item.id
        statusMsg = "🔊 '${item.title}' 미리듣기 불러오는 중..."
        // setDataSource on a remote URL is blocking work, so player setup runs on the IO
        // dispatcher.
        coroutineScope.launch(Dispatchers.IO) {
            var created: MediaPlayer? = null
            try {
                val mp = MediaPlayer()
                created = mp
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                mp.setDataSource(fullUrl)
                // Playback starts only once asynchronous preparation completes; the listeners
                // switch to Main because they change Compose state.
                mp.setOnPreparedListener {
                    it.start()
                    coroutineScope.launch(Dispatchers.Main) { statusMsg = "▶ '${item.title}' 재생 중" }
                }
                // Natural end of the clip tears the player down and clears the status line.
                mp.setOnCompletionListener {
                    coroutineScope.launch(Dispatchers.Main) {
                        stopPreview()
                        statusMsg = null
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mp.setOnErrorListener { _, _, _ ->
                    coroutineScope.launch(Dispatchers.Main) {
                        stopPreview()
                        statusMsg = "미리듣기 재생 중 오류 발생"
                    }
                    true
                }
                // Preparation continues in the background and reports back through the listeners
                // set above.
                mp.prepareAsync()
                // The player is published to state on Main, so that stopPreview called from the UI
                // finds it and releases it; if this preview is no longer the active one, it is
                // released instead.
                withContext(Dispatchers.Main) {
                    if (playingId == item.id && mediaPlayer.value == null) mediaPlayer.value = mp else mp.release()
                }
            } catch (e: Exception) {
                created?.release()
                // Any setup failure, such as a bad URL, clears playingId through stopPreview and
                // shows the message.
                withContext(Dispatchers.Main) {
                    stopPreview()
                    statusMsg = "미리듣기 실패: ${e.message}"
                }
            }
        }
    }

    val formBg = TeslaOem.surface
    val cardBg = TeslaOem.track
    val border = TeslaOem.border
    val textColor = TeslaOem.textPrimary
    val accentColor = TeslaOem.blue

    // Back presses or taps outside the dialog stop the preview before handing control to the
    // caller.
    Dialog(
        onDismissRequest = {
            stopPreview()
            onDismiss()
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(TeslaOem.dialogShape)
                .background(formBg)
                .border(1.dp, border, TeslaOem.dialogShape)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("NAEPYEON C STORE", color = TeslaOem.blueText, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                    Text("AI 페르소나 스토어", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // Refresh runs in the composition scope; the current lists stay visible while it
                // runs.
                TeslaSecondaryButton(
                    text = "새로고침",
                    onClick = { coroutineScope.launch { refreshData() } }
                )
            }

            // Segmented control layout
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The first label shows the catalog size, so it updates after every refresh.
                listOf("스토어 목록 (${catalog.size})", "페르소나 제안").forEachIndexed { idx, label ->
                    val selected = selectedTab == idx
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(TeslaOem.cardShape)
                            .background(if (selected) accentColor.copy(alpha = 0.22f) else cardBg)
                            .border(1.dp, if (selected) accentColor else border, TeslaOem.cardShape)
                            .clickable { selectedTab = idx }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(label, color = if (selected) TeslaOem.blueText else TeslaOem.textSecondary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // A single status line is shared by the preview, loading and submission messages, so
            // the latest writer replaces the text.
            statusMsg?.let {
                Text(text = it, color = TeslaOem.blueText, fontSize = 11.5.sp)
            }

            HorizontalDivider(thickness = 1.dp, color = TeslaOem.divider)

            // Each branch has its own scroll state, which is created fresh when the tab is
            // switched.
            if (selectedTab == 0) {
                // Catalog List
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The loading text replaces the list only while there is nothing to show;
                    // during a later refresh the old cards stay visible.
                    if (loading && catalog.isEmpty()) {
                        Text("스토어 목록을 불러오는 중...", color = TeslaOem.textSecondary, fontSize = 12.5.sp)
                    } else {
                        catalog.forEach { item ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(TeslaOem.cardShape)
                                    .background(cardBg)
                                    .border(1.dp, border, TeslaOem.cardShape)
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(item.title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    // A zero or negative price is shown as free in green;
                                    // otherwise it is formatted, for example 12000 becomes
                                    // "₩12,000".
                                    Text(
                                        text = if (item.priceKrw <= 0) "무료" else "₩${numFmt.format(item.priceKrw)}",
                                        color = if (item.priceKrw <= 0) TeslaOem.green else TeslaOem.blueText,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                Text(item.description, color = TeslaOem.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Only the card whose id equals playingId shows the stop
                                    // label.
                                    val isStop = playingId == item.id
                                    TeslaSecondaryButton(
                                        text = if (isStop) "⏹ 정지" else "🔊 미리듣기",
                                        modifier = Modifier.weight(1f),
                                        onClick = { playPreview(item) }
                                    )

                                    // The id is trimmed and lowercased before the set lookup, so "
                                    // Friend " matches only if enabledPersonaIds contains
                                    // "friend".
                                    val normalizedId = item.id.trim().lowercase()
                                    // Free items count as purchased even when the server does not
                                    // mark them as owned.
                                    val isPurchased = item.owned || item.priceKrw <= 0
                                    val isEnabled = normalizedId in enabledPersonaIds
                                    // The active check ignores case, but it applies only to items
                                    // that already passed the case-sensitive enabled check.
                                    val isActive = isEnabled && activePersonaId.equals(normalizedId, ignoreCase = true)
                                    // The first true branch wins: an item that is not purchased
                                    // shows the not-yet-released label even if it is listed as
                                    // enabled.
                                    val buttonText = when {
                                        !isPurchased -> "출시 예정"
                                        isActive -> "사용 중 ✓"
                                        isEnabled -> "바로 선택"
                                        else -> "사용하기"
                                    }
                                    // The button is disabled for items that are not purchased and
                                    // for the persona already in use; a click stops any preview,
                                    // passes the item up and closes the dialog.
                                    TeslaPrimaryButton(
                                        text = buttonText,
                                        modifier = Modifier.weight(1f),
                                        enabled = isPurchased && !isActive,
                                        onClick = {
                                            stopPreview()
                                            onUsePersona(item)
                                            onDismiss()
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Custom Request Generator or Progress List
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "원하시는 AI 동승자 캐릭터를 적어주시면 AI가 정책 심사 후 50종 주행 음성팩을 자동 제작해 스토어에 올려드립니다!",
                        color = TeslaOem.textSecondary,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp
                    )
                    Text("희망 이름 (선택)", color = TeslaOem.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    // Input is cut to 30 characters, so pasting 40 keeps only the first 30.
                    OutlinedTextField(
                        value = desiredTitle,
                        onValueChange = { desiredTitle = it.take(30) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("예: 다정한 동승자") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textColor,
                            unfocusedTextColor = textColor,
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = border
                        )
                    )

                    Text("캐릭터 성격 · 말투 설명", color = TeslaOem.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    // Input is cut to 300 characters, with the box growing between two and four
                    // visible lines.
                    OutlinedTextField(
                        value = promptText,
                        onValueChange = { promptText = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("예: 밝고 다정한 말투로 안전 운전을 챙겨주는 친구") },
                        maxLines = 4,
                        minLines = 2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textColor,
                            unfocusedTextColor = textColor,
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = border
                        )
                    )

                    val buttonText = if (submitting) "제출 중..." else "페르소나 제작 제안하기"
                    // Enabled only when the trimmed prompt has at least 4 characters and no
                    // submission is running; "  hi  " trims to 2 characters and stays disabled.
                    TeslaPrimaryButton(
                        text = buttonText,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting && promptText.trim().length >= 4,
                        onClick = {
                            coroutineScope.launch {
                                // The status line is cleared before posting, so an old message
                                // cannot be read as the outcome of this submission.
                                submitting = true
                                statusMsg = null
                                try {
                                    val body = JSONObject().apply {
                                        put("desiredTitle", desiredTitle.trim())
                                        put("prompt", promptText.trim())
                                    }.toString()
                                    // A failed post throws into the catch below, and the form
                                    // fields are kept so that the user can resubmit.
                                    httpClient.postRaw("/api/v1/persona-store/request", body)
                                    statusMsg = "✅ 페르소나 제안 등록 완료! AI가 곧 자동 검토를 시작해요."
                                    desiredTitle = ""
                                    promptText = ""
                                    // Fields are cleared before the reload so the form empties
                                    // right away; a failure inside refreshData replaces the
                                    // success message with its own.
                                    refreshData() // reload requests
                                } catch (e: Exception) {
                                    statusMsg = "제출 실패: ${e.message}"
                                } finally {
                                    // submitting stays true until the follow-up refresh also
                                    // finishes, so the button stays disabled through both calls.
                                    submitting = false
                                }
                            }
                        }
                    )

                    if (requests.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text("내 제안 진행 현황", color = TeslaOem.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        // Only the first eight requests, in server order, are listed, and any
                        // status not matched below is labelled as an error.
                        requests.take(8).forEach { item ->
                            val statusLabel = when (item.status) {
                                "pending" -> "대기 중"
                                "reviewing" -> "AI 정책 심사 중..."
                                "generating" -> "음성 제작 중 (${item.done}/${item.total})"
                                "published" -> "✅ 스토어 등록 완료!"
                                "rejected" -> "🚫 반려됨"
                                else -> "오류"
                            }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(TeslaOem.cardShape)
                                    .background(cardBg)
                                    .border(1.dp, border, TeslaOem.cardShape)
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(item.desiredTitle, color = textColor, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                                    Text(statusLabel, color = if (item.status == "published") TeslaOem.green else TeslaOem.blueText, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                                }

                                // The bar appears only for generating requests with a positive
                                // total, which also keeps the division away from zero.
                                if (item.status == "generating" && item.total > 0) {
                                    // For example 25 of 50 gives 0.5, and 60 of 50 is clamped to
                                    // 1.
                                    LinearProgressIndicator(
                                        progress = { (item.done.toFloat() / item.total).coerceIn(0f, 1f) },
                                        modifier = Modifier.fillMaxWidth().height(3.dp),
                                        color = TeslaOem.blue,
                                        trackColor = TeslaOem.track
                                    )
                                }
                                // A rejection reason is shown only when the parsed value was
                                // neither blank nor the text "null".
                                item.rejectReason?.let {
                                    Text("사유: $it", color = Color(0xFFF59E0B), fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Performs the same teardown as the dialog's own dismiss request, so closing by either
            // route stops the preview first.
            TeslaSecondaryButton(
                text = "닫기",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    stopPreview()
                    onDismiss()
                }
            )
        }
    }
}

// Catalog and requests are fetched in sequence; an exception from either fetch lands in the
// catch, so a failure on the requests fetch leaves the already replaced catalog in place and
// the old requests list unchanged.
internal suspend fun refreshData(
    httpClient: NasHttpClient,
    loading: MutableState<Boolean>,
    catalog: MutableState<List<PersonaStoreCatalogItem>>,
    requests: MutableState<List<PersonaStoreRequestItem>>,
    statusMsg: MutableState<String>,
) {
    loading.value = true
    try {
        // fetch catalog
        val rawCat = httpClient.getRaw("/api/v1/persona-store/catalog")
        // A body that is not valid JSON becomes null here instead of throwing, which yields an
        // empty catalog rather than an error message.
        val catResp = runCatching { JSONObject(rawCat) }.getOrNull()
        val catArr = catResp?.optJSONArray("items")
        val parsedCat = mutableListOf<PersonaStoreCatalogItem>()
        if (catArr != null) {
            for (i in 0 until catArr.length()) {
                // Entries that are not JSON objects are skipped, so a malformed entry drops
                // only itself.
                val obj = catArr.optJSONObject(i) ?: continue
                val tagsArr = obj.optJSONArray("tags")
                val tags = mutableListOf<String>()
                if (tagsArr != null) {
                    // Non-string tags are converted by optString, and a missing tags array
                    // gives an empty list.
                    for (i1 in 0 until tagsArr.length()) tags.add(tagsArr.optString(i1))
                }
                parsedCat.add(
                    PersonaStoreCatalogItem(
                        id = obj.optString("id"),
                        title = obj.optString("title"),
                        description = obj.optString("description"),
                        tags = tags,
                        priceKrw = obj.optInt("priceKrw", 0),
                        productId = obj.optString("productId", ""),
                        previewUrl = obj.optString("previewUrl", ""),
                        clipCount = obj.optInt("clipCount", 50),
                        owned = obj.optBoolean("owned", false)
                    )
                )
            }
        }
        // The server's order and any duplicates are kept as they arrive.
        catalog.value = parsedCat

        // fetch user requests
        val rawReq = httpClient.getRaw("/api/v1/persona-store/requests")
        // As with the catalog, an unparseable body produces an empty request list silently.
        val reqResp = runCatching { JSONObject(rawReq) }.getOrNull()
        val reqArr = reqResp?.optJSONArray("items")
        val parsedReqs = mutableListOf<PersonaStoreRequestItem>()
        if (reqArr != null) {
            for (i in 0 until reqArr.length()) {
                val obj = reqArr.optJSONObject(i) ?: continue
                val progress = obj.optJSONObject("progress")
                parsedReqs.add(
                    PersonaStoreRequestItem(
                        id = obj.optString("id"),
                        desiredTitle = obj.optString("desiredTitle").ifBlank { "(자동 이름 추천)" },
                        prompt = obj.optString("prompt"),
                        status = obj.optString("status"),
                        done = progress?.optInt("done", 0) ?: 0,
                        total = progress?.optInt("total", 51) ?: 51,
                        rejectReason = obj.optString("rejectReason").let { if (it.isBlank() || it == "null") null else it },
                        error = obj.optString("error").let { if (it.isBlank() || it == "null") null else it }
                    )
                )
            }
        }
        requests.value = parsedReqs
    } catch (e: Exception) {
        // The exception message goes into the shared status line, which is shown above the
        // divider on either tab.
        statusMsg.value = "스토어 로딩 실패: ${e.message}"
    } finally {
        // Reset in finally so the loading text cannot stay on screen after a failed fetch.
        loading.value = false
    }
}

// Safe to call repeatedly or when nothing is playing, because both player calls are null-safe.
internal fun stopPreview(mediaPlayer: MutableState<MediaPlayer?>, playingId: MutableState<String?>) {
    try {
        mediaPlayer.value?.stop()
    } catch (_: Throwable) {}
    try {
        mediaPlayer.value?.release()
    } catch (_: Throwable) {}
    mediaPlayer.value = null
    playingId.value = null
}
