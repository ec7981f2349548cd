/*
 * Keeps saved places, automation rules and run logs as one AutomationState, published through a
 * StateFlow and mirrored both to SharedPreferences as JSON and to a NAS server over HTTP. The
 * state is read from preferences at construction, and syncFromServer later reconciles it with the
 * server copy. Local edits go through commit, which transforms the current state, publishes it,
 * persists it and then uploads places and rules in the background. Place search, natural-language
 * rule parsing and the shared-automation feed are plain request/response calls that return Result,
 * so their failures come back as values instead of being thrown. Logs are written by
 * appendLocalLog rather than commit.
 */
package kr.velvabex.cluster.automation

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * isLoggedIn gates syncing and every upload; scope runs the fire-and-forget uploads, so it must
 * outlive the calls that launch them.
 */
class AutomationRepository(
    context: Context,
    private val httpClient: NasHttpClient,
    private val isLoggedIn: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Property initializers run in declaration order, so prefs is already set when loadLocal runs
     * here; moving this line above prefs would make loadLocal read an uninitialized field.
     */
    private val _state = MutableStateFlow(loadLocal())
    val state: StateFlow<AutomationState> = _state.asStateFlow()

    private fun loadLocal(): AutomationState {
        // A missing key or unparsable JSON both yield an empty default state, so corrupt storage
        // never fails construction.
        val raw = prefs.getString(KEY_STATE_JSON, null) ?: return AutomationState()
        return runCatching { parseStateJson(JSONObject(raw)) }.getOrElse { AutomationState() }
    }

    private fun persistLocal(next: AutomationState) {
        val j = JSONObject().apply {
            put("places", JSONArray().apply {
                next.places.forEach { put(it.toJson()) }
            })
            put("rules", JSONArray().apply {
                next.rules.forEach { put(it.toJson()) }
            })
            put("logs", JSONArray().apply {
                // Logs are kept newest first, so take(50) stores the 50 most recent ones.
                next.logs.take(50).forEach { put(it.toJson()) }
            })
        }
        prefs.edit().putString(KEY_STATE_JSON, j.toString()).apply()
    }

    /**
     * Missing arrays become empty lists, and array entries that are not JSON objects are skipped,
     * so one bad entry does not discard the rest.
     */
    private fun parseStateJson(j: JSONObject): AutomationState {
        val places = j.optJSONArray("places")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { SavedPlace.fromJson(it) }
            }
        }.orEmpty()
        val rules = j.optJSONArray("rules")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { AutomationRule.fromJson(it) }
            }
        }.orEmpty()
        val logs = j.optJSONArray("logs")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { AutomationLog.fromJson(it) }
            }
        }.orEmpty()
        return AutomationState(places = places, rules = rules, logs = logs)
    }

    suspend fun syncFromServer(): Result<AutomationState> =
        runCatching {
            // When logged out, the current local state is returned as a success without any
            // request.
            if (!isLoggedIn()) return@runCatching _state.value
            val raw = httpClient.getRaw("/api/v1/automations")
            val server = parseStateJson(JSONObject(raw))
            val current = _state.value
            // && binds tighter than ||, so this reads "server has places or rules, or local has
            // neither". For example, an empty server with one local rule takes the else branch,
            // while a server holding any place or rule replaces local state wholesale, logs
            // included.
            if (server.places.isNotEmpty() || server.rules.isNotEmpty() || current.places.isEmpty() && current.rules.isEmpty()) {
                _state.value = server
                persistLocal(server)
                server
            } else {
                // 서버가 비어 있고 로컬에 데이터가 있으면 업로드
                pushToServer(current)
                current
            }
        }.onFailure { Log.w(TAG, "NAS 자동화 동기화 실패(로컬 유지): ${it.message}") }

    /**
     * Failures are logged and swallowed here, so callers such as syncFromServer still succeed when
     * the upload fails; logs are never part of this payload.
     */
    private suspend fun pushToServer(target: AutomationState) {
        if (!isLoggedIn()) return
        val payload = JSONObject().apply {
            put("places", JSONArray().apply {
                target.places.forEach { put(it.toJson()) }
            })
            put("rules", JSONArray().apply {
                target.rules.forEach { put(it.toJson()) }
            })
        }.toString()
        runCatching {
            httpClient.postRaw("/api/v1/automations", payload)
        }.onFailure { Log.w(TAG, "NAS 자동화 업로드 실패: ${it.message}") }
    }

    /**
     * The order is publish, persist, then upload. The launched coroutine captures next, so a later
     * commit cannot change what this upload sends.
     */
    private fun commit(transform: (AutomationState) -> AutomationState) {
        val next = transform(_state.value)
        _state.value = next
        persistLocal(next)
        scope.launch { pushToServer(next) }
    }

    fun upsertPlace(place: SavedPlace) = commit { current ->
        // 같은 id는 교체하고, 즐겨찾기가 아닌 유형은 하나만 유지
        val rest = current.places.filter { p ->
            val keep = p.id != place.id && !(place.type != SavedPlaceType.FAVORITE && p.type == place.type)
            keep
        }
        // sortedBy on a Boolean puts false first, so non-favorites lead. The sort is stable, so
        // the new place stays first in its group, and take(20) trims favorites from the end first.
        current.copy(places = (listOf(place) + rest).sortedBy { it.type == SavedPlaceType.FAVORITE }.take(20))
    }

    fun deletePlace(placeId: String) = commit { current ->
        current.copy(places = current.places.filterNot { it.id == placeId })
    }

    suspend fun searchPlaces(query: String, biasLat: Double?, biasLon: Double?): Result<List<PlaceSearchCandidate>> =
        runCatching {
            val q = query.trim()
            // Queries shorter than two characters after trimming return an empty list without a
            // request.
            if (q.length < 2) return@runCatching emptyList()
            // URLEncoder does form encoding, so a space becomes '+'.
            val encoded = URLEncoder.encode(q, "UTF-8")
            val path = buildString {
                append("/api/v1/nav/geocode?q=").append(encoded)
                // The location bias is sent only when both coordinates are present and numeric.
                if (biasLat != null && biasLon != null && !biasLat.isNaN() && !biasLon.isNaN()) {
                    append("&lat=").append(biasLat).append("&lon=").append(biasLon)
                }
            }
            val raw = httpClient.getRaw(path)
            val items = JSONObject(raw).optJSONArray("items") ?: return@runCatching emptyList()
            buildList {
                for (i in 0 until items.length()) {
                    val row = items.optJSONObject(i) ?: continue
                    // optString also stringifies numeric values, so both "37.5" and 37.5 parse
                    // here; optDouble with NaN covers anything left, and NaN is filtered on the
                    // next check.
                    val lat = row.optString("lat").toDoubleOrNull() ?: row.optDouble("lat", Double.NaN)
                    val lon = row.optString("lon").toDoubleOrNull() ?: row.optDouble("lon", Double.NaN)
                    // A 0,0 coordinate is treated as no location and skipped.
                    if (lat.isNaN() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) continue
                    val name = row.optString("name", "").trim()
                    val address = row.optString("address", "").trim()
                    if (name.isBlank() && address.isBlank()) continue
                    add(
                        PlaceSearchCandidate(
                            name = name.ifBlank { address },
                            address = address,
                            category = row.optString("category", "").trim(),
                            lat = lat,
                            lon = lon,
                        ),
                    )
                    // At most five candidates are returned, in server order.
                    if (size >= 5) break
                }
            }
        }

    fun upsertRule(rule: AutomationRule) = commit { current ->
        val nextRule = rule.copy(rev = rule.rev + 1, updatedAt = Instant.now().toString())
        val others = current.rules.filterNot { it.id == nextRule.id }
        // An existing rule is replaced where it stands, while a new rule goes to the front.
        // take(30) can then drop the last rule in the list.
        val updatedRules = if (current.rules.any { it.id == nextRule.id }) {
            current.rules.map { if (it.id == nextRule.id) nextRule else it }
        } else {
            listOf(nextRule) + others
        }
        current.copy(rules = updatedRules.take(30))
    }

    /**
     * An unknown ruleId changes nothing, but the state is still persisted and uploaded.
     */
    fun toggleRule(ruleId: String, enabled: Boolean) = commit { current ->
        current.copy(
            rules = current.rules.map { rule ->
                if (rule.id == ruleId) rule.copy(enabled = enabled, rev = rule.rev + 1, updatedAt = Instant.now().toString()) else rule
            },
        )
    }

    fun deleteRule(ruleId: String) = commit { current ->
        current.copy(rules = current.rules.filterNot { it.id == ruleId })
    }

    fun sampleRules(): List<AutomationPreset> = AutomationPresets.ALL

    fun applyPreset(preset: AutomationPreset, currentLat: Double? = null, currentLon: Double? = null, vin: String = "") {
        // Each preset maps to at most one rule through templateId, so re-applying re-enables that
        // rule instead of adding another.
        val exists = _state.value.rules.any { it.templateId == preset.id }
        if (exists) {
            toggleRule(_state.value.rules.first { it.templateId == preset.id }.id, true)
        } else {
            // The id suffix is the current millisecond count modulo 100000, a value from 0 to
            // 99999.
            val rule = preset.buildRule().copy(
                id = "rule_${preset.id}_${System.currentTimeMillis() % 100000}",
                lat = currentLat,
                lon = currentLon,
                vin = vin,
            )
            upsertRule(rule)
        }
    }

    suspend fun parseNaturalRule(
        text: String,
        apiKey: String = "",
        provider: String = "",
        vin: String = "",
        currentLat: Double? = null,
        currentLon: Double? = null,
    ): Result<NaturalRuleParseResult> =
        runCatching {
            val input = text.trim()
            // require throws IllegalArgumentException, which runCatching returns as a failure
            // carrying this message.
            require(input.length >= 3) { "3자 이상으로 원하는 자동화 내용을 입력해 주세요." }
            val body = JSONObject().apply {
                put("text", input)
                if (apiKey.isNotBlank()) put("apiKey", apiKey.trim())
                if (provider.isNotBlank()) put("provider", provider.trim().lowercase())
            }
            val raw = httpClient.postRaw("/api/v1/automations/parse-natural", body.toString())
            val parsed = JSONObject(raw)
            // A server-side "ok": false becomes a failure carrying the server's message.
            if (!parsed.optBoolean("ok")) {
                error(parsed.optString("message", "자동화 문장 해석 실패"))
            }
            // Server values win, and the caller's vin and coordinates fill only blanks or nulls.
            // The rule is not stored; the caller must pass it to upsertRule.
            val rule = parsed.optJSONObject("rule")?.let { obj ->
                val fromServer = AutomationRule.fromJson(obj)
                val resolvedVin = fromServer.vin.ifBlank { vin }
                val resolvedLat = fromServer.lat ?: currentLat
                val resolvedLon = fromServer.lon ?: currentLon
                fromServer.copy(vin = resolvedVin, lat = resolvedLat, lon = resolvedLon)
            } ?: error("변환된 룰 데이터가 없습니다.")
            NaturalRuleParseResult(
                rule = rule,
                engine = parsed.optString("engine", "smart_parser"),
                explanation = parsed.optString("explanation", ""),
            )
        }

    suspend fun fetchSharedAutomations(sort: String = "likes", filter: String = "all"): Result<SharedAutomationFeed> =
        runCatching {
            // sort and filter are inserted into the query string without encoding.
            val raw = httpClient.getRaw("/api/v1/automations/shared?sort=$sort&filter=$filter")
            val j = JSONObject(raw)
            // A missing myStats object yields zero counts.
            val my = j.optJSONObject("myStats")
            val stats = SharedCreatorStats(
                sharedCount = my?.optInt("sharedCount") ?: 0,
                totalLikesReceived = my?.optInt("totalLikesReceived") ?: 0,
                totalAppliesReceived = my?.optInt("totalAppliesReceived") ?: 0,
            )
            val arr = j.optJSONArray("items")
            val items = buildList {
                for (i in 0 until (arr?.length() ?: 0)) {
                    val item = arr?.optJSONObject(i) ?: continue
                    add(parseSharedItem(item))
                }
            }
            SharedAutomationFeed(myStats = stats, items = items)
        }

    suspend fun publishSharedAutomation(
        rule: AutomationRule,
        title: String,
        useCase: String,
    ): Result<SharedAutomationItem> =
        runCatching {
            // placeId is cleared from the trigger, so the published recipe holds no user-specific
            // place. Actions carry no device targets. The rule's own vin and coordinates are not sent.
            val trigger = rule.trigger.copy(placeId = "")
            val actions = rule.actions
            val body = JSONObject().apply {
                put("title", title.trim())
                put("useCase", useCase.trim())
                put("recipe", JSONObject().apply {
                    put("name", title.trim())
                    put("trigger", trigger.toJson())
                    put("conditions", JSONArray().apply {
                        rule.conditions.forEach { put(it.toJson()) }
                    })
                    put("actions", JSONArray().apply {
                        actions.forEach { put(it.toJson()) }
                    })
                    put("cooldownMin", rule.cooldownMin)
                })
            }
            val raw = httpClient.postRaw("/api/v1/automations/shared", body.toString())
            val j = JSONObject(raw)
            if (!j.optBoolean("ok")) {
                error(j.optString("message", "공유 등록 실패"))
            }
            // getJSONObject throws when "item" is absent, which surfaces as a failed Result.
            parseSharedItem(j.getJSONObject("item"))
        }

    suspend fun toggleLikeShared(sharedId: String): Result<Pair<Boolean, Int>> =
        runCatching {
            val raw = httpClient.postRaw("/api/v1/automations/shared/$sharedId/like", "{}")
            val j = JSONObject(raw)
            if (!j.optBoolean("ok")) error(j.optString("message", "좋아요 처리 실패"))
            // The pair is (liked, likeCount), with false and 0 when the fields are absent.
            j.optBoolean("liked") to j.optInt("likeCount")
        }

    suspend fun applySharedAutomation(
        item: SharedAutomationItem,
        vin: String,
        currentLat: Double?,
        currentLon: Double?,
    ): Result<Int> =
        runCatching {
            // The rule is anchored to the HOME place when one exists, otherwise to the caller's
            // position.
            val home = _state.value.places.firstOrNull { it.type == SavedPlaceType.HOME }
            // The id is derived from the shared id, so applying twice replaces the same rule
            // instead of adding another; unapply and isSharedApplied look it up by the same id.
            val rule = item.recipe.copy(
                id = sharedRuleId(item.id),
                name = item.title,
                enabled = true,
                templateId = "shared_${item.id}",
                weatherPlaceId = home?.id,
                lat = if (home != null) home.lat else currentLat,
                lon = if (home != null) home.lon else currentLon,
                vin = vin,
            )
            upsertRule(rule)
            // 서버 집계 실패 시에도 로컬 적용은 유지
            runCatching {
                val raw = httpClient.postRaw("/api/v1/automations/shared/${item.id}/apply", "{}")
                JSONObject(raw).optInt("applyCount", item.applyCount + 1)
            }.getOrElse { item.applyCount + 1 }
        }

    fun unapplySharedAutomation(sharedId: String) {
        deleteRule(sharedRuleId(sharedId))
    }

    /**
     * A shared recipe counts as applied only while its rule exists and is enabled.
     */
    fun isSharedApplied(sharedId: String): Boolean =
        _state.value.rules.any { it.id == sharedRuleId(sharedId) && it.enabled }

    suspend fun deleteSharedAutomation(sharedId: String): Result<Unit> =
        runCatching {
            val raw = httpClient.postRaw("/api/v1/automations/shared/$sharedId/delete", "{}")
            val j = JSONObject(raw)
            if (!j.optBoolean("ok")) error(j.optString("message", "삭제 실패"))
        }

    suspend fun reportSharedAutomation(sharedId: String): Result<Unit> =
        runCatching {
            // The response body is not inspected; only a thrown request error becomes a failure.
            httpClient.postRaw("/api/v1/automations/shared/$sharedId/report", "{}")
            Unit
        }

    private fun parseSharedItem(o: JSONObject): SharedAutomationItem {
        // A missing recipe is parsed from an empty object rather than failing the item.
        val recipe = o.optJSONObject("recipe") ?: JSONObject()
        return SharedAutomationItem(
            id = o.optString("id", ""),
            authorUsername = o.optString("authorUsername", ""),
            authorName = o.optString("authorName", o.optString("authorUsername", "오너")),
            title = o.optString("title", "공유 자동화"),
            useCase = o.optString("useCase", ""),
            recipe = AutomationRule.fromJson(recipe),
            likeCount = o.optInt("likeCount", 0),
            likedByMe = o.optBoolean("likedByMe", false),
            applyCount = o.optInt("applyCount", 0),
            isMine = o.optBoolean("isMine", false),
            createdAt = o.optString("createdAt", ""),
        )
    }

    fun sharedRuleId(sharedId: String): String = "shared_rule_$sharedId"

    /**
     * Unlike commit, this never uploads the whole state; only the single new log entry is posted.
     */
    fun appendLocalLog(ruleId: String, ruleName: String, status: String, reason: String, eventKey: String) {
        val item = AutomationLog(
            id = "log_${System.currentTimeMillis()}",
            ruleId = ruleId,
            ruleName = ruleName,
            runner = AutomationRunner.LOCAL,
            status = status,
            reason = reason,
            eventKey = eventKey,
            timestamp = Instant.now().toString(),
        )
        val current = _state.value
        // Deduplication applies only to a non-blank eventKey, and only against the at most 50
        // retained logs, so an event older than that window can be logged again.
        if (eventKey.isNotBlank() && current.logs.any { it.ruleId == ruleId && it.eventKey == eventKey }) return
        val next = current.copy(logs = (listOf(item) + current.logs).take(50))
        _state.value = next
        persistLocal(next)
        if (isLoggedIn()) {
            scope.launch {
                // A failed log upload is ignored; the local entry stays.
                runCatching {
                    httpClient.postRaw("/api/v1/automations/logs", item.toJson().toString())
                }
            }
        }
    }

    companion object {
        private const val TAG = "AutomationRepo"
        /**
         * Stored data lives under this file and key, so renaming either leaves earlier state
         * unread.
         */
        private const val PREFS_NAME = "naepyeon_automations_v1"
        private const val KEY_STATE_JSON = "state_json"
    }
}
