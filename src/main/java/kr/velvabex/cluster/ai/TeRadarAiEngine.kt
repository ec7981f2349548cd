/*
 * Turns a driver's spoken Korean and the language model's replies into typed copilot actions, and
 * does the small distance and battery sums that charger picks need. Wake-word matching comes
 * first. A fragment filter follows, and it defers to isAffirmativeNavConfirmation when a
 * navigation suggestion is pending. Then come a local keyword settings parser and a model-reply
 * parser. Each takes raw text and returns plain results, and the two parsers share CopilotAction
 * and the same value ranges. Charger picks are keyed by buildChargerCacheKey and reused through
 * reuseCachedChargerOrNull, which rescales distance with haversineKm. The object keeps no state
 * between calls.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 코파일럿용 **순수 파서·계산 엔진**.
 *
 * android.* API를 쓰지 않는다.
 */
object TeRadarAiEngine {
    /**
     * matched is true only when a wake alias was found. inlineCommand holds whatever was said
     * after it, and stays empty when the wake word stood alone or nothing matched.
     */
    data class WakeMatchResult(val matched: Boolean, val inlineCommand: String = "")

    /**
     * Result of parseAiActionResponse. ignore is set only when the model's JSON carried
     * ignore=true, and then reply and actions are empty.
     */
    data class ParsedAiOutput(
        val reply: String,
        val actions: List<CopilotAction>,
        val ignore: Boolean = false
    )

    /**
     * Joins the destination with every setting that affects charger choice, so changing any of
     * them gives a new key and reuseCachedChargerOrNull drops the old pick. Types are joined in
     * the set's iteration order with the default ", " separator, so the same types in another
     * order give a different key. Example: "강남역 " with 20, [SUPERCHARGER], ANY, 30, 5 gives
     * "강남역_20_SUPERCHARGER_ANY_30_5".
     */
    fun buildChargerCacheKey(destName: String, settings: AppSettings): String {
        return destName.trim() +
            "_" + settings.minArrivalBatteryPct +
            "_" + settings.preferredChargerTypes.joinToString() +
            "_" + settings.chargerParkingPref.name +
            "_" + settings.chargerMinGraceMinutes +
            "_" + settings.chargerMaxDetourKm
    }

    /**
     * Great-circle distance in kilometres on a sphere of radius 6371 km, with inputs in degrees.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push a slightly outside 0..1 for identical or opposite points. Clamping
        // keeps asin from returning NaN.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return r * c
    }

    /**
     * Returns the cached charger, with its distance rescaled, only while the key matches, the pick
     * is at most ttlMs old, and the car has not clearly passed it. Otherwise it returns null so
     * the caller picks again.
     */
    fun reuseCachedChargerOrNull(
        cached: RecommendedCharger?,
        cachedKey: String,
        expectedKey: String,
        pickedAtMs: Long,
        pickedDirectDistKm: Double,
        curLat: Double?,
        curLon: Double?,
        nowMs: Long,
        ttlMs: Long = 10 * 60 * 1000L,
        passedMarginKm: Double = 0.80
    ): RecommendedCharger? {
        // A blank expected key never matches, even against a blank cached key.
        if (cached == null || expectedKey.isBlank() || cachedKey != expectedKey) return null
        val ageMs = nowMs - pickedAtMs
        // A non-positive pick time, a negative age (clock went backwards) or an age over ttlMs all
        // count as stale. ttlMs defaults to ten minutes.
        if (pickedAtMs <= 0L || ageMs < 0L || ageMs > ttlMs) return null
        // Without a position the distance cannot be updated, so the cached value is returned
        // unchanged.
        if (curLat == null || curLon == null) return cached
        val curDirectKm = haversineKm(curLat, curLon, cached.lat, cached.lon)
        // Being farther from the charger than at pick time by more than passedMarginKm counts as
        // having passed it. Example: picked at 3.0 km direct, now 4.0 km; 4.0 > 3.8, so null.
        if (pickedDirectDistKm > 0.0 && curDirectKm > (pickedDirectDistKm + passedMarginKm)) return null
        // The route distance is scaled by how much the straight-line distance has shrunk. Example:
        // a 12 km route picked at 10 km direct, now 5 km direct, gives 6 km. Below 0.1 km the
        // ratio is unstable, so the straight-line distance is used; both paths floor at 0.05 km.
        val updatedKm = if (pickedDirectDistKm >= 0.1) {
            (cached.distanceFromStartKm * (curDirectKm / pickedDirectDistKm)).coerceAtLeast(0.05)
        } else {
            curDirectKm.coerceAtLeast(0.05)
        }
        return cached.copy(distanceFromStartKm = updatedKm)
    }

    /**
     * Prefers the model's 1-based action index. An absent or out-of-range index falls back to
     * finding charger names inside the reply text.
     */
    fun resolveAiPickedCharger(
        chargers: List<RecommendedCharger>,
        actionIndex1Based: Int?,
        llmReply: String?
    ): RecommendedCharger? {
        if (actionIndex1Based != null) {
            chargers.getOrNull(actionIndex1Based - 1)?.let { return it }
        }
        if (llmReply.isNullOrBlank()) return null
        val titleMatches = chargers.filter { it.name.isNotBlank() && llmReply.contains(it.name) }
        // Only an unambiguous mention counts: if no name or several names appear in the reply, the
        // result is null. A name that is contained in another charger's longer name makes both
        // match.
        return titleMatches.singleOrNull()
    }

    /**
     * Estimates arrival percent linearly from a temperature-derated range. Example: 80% now, 500
     * km range, 100 km to go, 3 °C gives factor 0.85, effective 425 km and 23.5% used, so it
     * returns 56. The result is not clamped and goes negative when the trip exceeds the range.
     */
    fun estimateArrivalBatteryPct(
        currentBatteryPct: Int,
        fullRangeKm: Int,
        remainingDistKm: Double,
        outsideTempC: Double? = null
    ): Int {
        // Unknown temperature is treated as 15 °C, which falls in the no-derating band.
        val temp = outsideTempC ?: 15.0
        val tempFactor = when {
            temp <= 0 -> 0.78
            temp <= 5 -> 0.85
            temp <= 10 -> 0.92
            else -> 1.0
        }
        // Range is clamped to 150..800 km, and the derated value never drops below 120 km, so a
        // zero range still gives a finite estimate.
        val base = fullRangeKm.coerceIn(150, 800)
        val effective = (base * tempFactor).coerceAtLeast(120.0)
        val usedPct = (remainingDistKm.coerceAtLeast(0.0) / effective) * 100.0
        val arrivalPct = currentBatteryPct - usedPct
        return arrivalPct.roundToInt()
    }

    /**
     * Wraps a fixed message in the persona's catchphrases locally, without the model; DEFAULT only
     * trims. The when is exhaustive over AiPersona, so a new persona needs a branch here and in
     * personaSystemInstruction.
     */
    fun applyPersonaTone(persona: AiPersona, coreMessage: String): String {
        val clean = coreMessage.trim()
        return when (persona) {
            AiPersona.DEFAULT -> clean
            AiPersona.F1_ENGINEER -> "박스 박스! ${clean} 페이스 유지해!"
            AiPersona.JARVIS -> "보스, 분석 완료했습니다. ${clean}"
            AiPersona.FRIENDLY -> "$clean 안전하게 운전해요!"
            AiPersona.BUSAN -> "행님, ${clean} 조심히 가이소!"
            AiPersona.GRUMPY_GRANNY -> "어이구 이놈아, ${clean} 다치면 할미 간 떨어지니께 살살 가!"
        }
    }

    /**
     * Returns the system-prompt text that tells the model how the chosen persona speaks. Every
     * variant also caps replies at two or three sentences.
     */
    fun personaSystemInstruction(persona: AiPersona): String {
        return when (persona) {
            AiPersona.DEFAULT -> "차분하고 간결한 한국어 테슬라 드라이빙 비서 말투로 2~3문장 이내로 답하세요."
            AiPersona.F1_ENGINEER -> "F1 레이스 엔지니어 말투('박스 박스', '페이스 좋아' 등)로 짧고 박력 있는 한국어로 2~3문장 이내로 답하세요."
            AiPersona.JARVIS -> "아이언맨 자비스처럼 사용자를 '보스'라고 부르며 정중하고 지적인 한국어로 2~3문장 이내로 답하세요."
            AiPersona.FRIENDLY -> "옆자리의 다정한 동승자처럼 따뜻하고 친근한 존댓말 한국어로 2~3문장 이내로 답하세요."
            AiPersona.BUSAN -> "유쾌하고 정감 있는 부산 사투리 한국어로 2~3문장 이내로 답하세요."
            // The raw block is trimmed so its leading and trailing newlines do not reach the
            // prompt.
            AiPersona.GRUMPY_GRANNY -> """
[PERSONA: 78세 시골 욕쟁이 할머니]
- 성격: 입은 험하지만 손주 같은 운전자가 사고 날까 봐 속으로는 엄청 걱정하는 정 많은 78세 할머니.
- 말투: 연세 든 할머니 특유의 구수한 추임새(어이구, 어허, 하이고, 아이고 내 강아지, 할미가)와 반말·사투리 어미(~여, ~구먼, ~잖여, ~혀, ~당께)를 사용하고 2~3문장 이내로 답하세요. 젊은 사람 말투나 딱딱한 안내원 말투는 절대 쓰지 마세요.
- 허용 어휘(표준어 호통): 이놈아, 옘병, 망할 놈, 육실할, 정신머리, 꼴통, 에구머니나.
- 절대 금지: 현대식 비속어 및 초성 욕설.
- 예시1: "어허, 300미터 앞 60킬로 단속이여! 이 꼴통아, 벌금 낼 돈 있으면 할미 용돈이나 주지 발 안 떼냐!"
- 예시2: "경로 다시 찾는다. 아까 돌라니까 정신머리 어디다 두고 직진했어, 에구머니나."
""".trim()
        }
    }

    /**
     * Finds the wake word or one of its aliases and returns what follows it as an inline command.
     */
    fun extractWakeWordCommand(spokenText: String, configuredWakeWord: String): WakeMatchResult {
        val cleanSpoken = spokenText.trim()
        if (cleanSpoken.isBlank()) return WakeMatchResult(matched = false, inlineCommand = "")

        // A blank setting falls back to the built-in default. Spaces are removed, so a wake word
        // configured with a space is matched only when spoken without one.
        val base = configuredWakeWord.trim().ifBlank { "라운" }.replace("\\s+".toRegex(), "")
        val aliases = mutableListOf(base)
        // Common recognition variants are added only for the two built-in wake words.
        if (base == "테비") {
            aliases.addAll(listOf("태비", "테비아", "태비아", "테뷔", "테브"))
        }
        if (base == "라운") {
            aliases.addAll(listOf("라운이", "나운", "라온"))
        }
        // Longer aliases are tried first, so an alias that extends a shorter one is consumed whole
        // and its extra syllable does not lead the command.
        val wakeAliases = aliases.distinct().sortedByDescending { it.length }

        for (wake in wakeAliases) {
            // The wake word must start the text or follow a space or punctuation, may follow a
            // greeting and take a vocative ending, and must then hit punctuation or space (the
            // rest becomes group 1) or the end. Example: "라운아, 충전소 찾아줘" yields "충전소 찾아줘"; a wake
            // word glued to the next word does not match.
            val rx = Regex(
                pattern = "(?:^|\\s|[,\\.!\\?])(?:헤이\\s*|안녕\\s*)?${Regex.escape(wake)}(?:야|아|씨|님|요)?(?:[,\\.!\\?\\s]+(.*)|$)",
                option = RegexOption.IGNORE_CASE
            )
            val match = rx.find(cleanSpoken)
            if (match != null) {
                return WakeMatchResult(
                    matched = true,
                    inlineCommand = match.groupValues.getOrNull(1)?.trim().orEmpty()
                )
            }
        }
        return WakeMatchResult(matched = false, inlineCommand = "")
    }

    /** 내비 추천 직후 사용자가 짧은 긍정으로 확정했는지 판단한다 — isIncompleteOrCancelledUtterance에서도 쓴다. */
    fun isAffirmativeNavConfirmation(rawText: String): Boolean {
        // Trailing punctuation is stripped so "네!" equals "네". t keeps inner spaces and is what
        // the length limits below measure.
        val t = rawText.trim().replace(Regex("[\\.,!?~…]+$"), "").trim()
        if (t.isBlank()) return false
        val compact = t.lowercase().replace("\\s+".toRegex(), "")
        val exactAffirmative = setOf(
            "응", "어", "엉", "웅", "으응", "네", "예", "넵", "넹",
            "그래", "그래요", "좋아", "좋아요",
            "오케이", "오키", "옥희", "오카이",
            "콜", "고", "고고", "ok", "okay", "yes",
            "가자", "갑시다", "출발", "바꿔", "바꿔줘", "바꾸자", "변경", "변경해줘", "보내", "보내줘", "전송",
            "전송해줘", "찍어", "찍어줘", "거기로가자", "거기로가", "거기로찍어", "거기로보내",
            "그리로가자", "그걸로가자", "응가자", "어그리로가자", "응바꿔줘", "응보내줘",
            "그래가자", "오케이가자", "오키가자"
        )
        // Exact short answers match regardless of spacing or Latin letter case.
        if (compact in exactAffirmative) return true
        // 행동 키워드가 든 16자 이하 발화는 확인으로 본다.
        val prefixTokens = listOf("응", "어", "네", "예", "그래", "좋아", "오케이", "오키", "ok")
        val actionTokens = listOf("가자", "갈게", "갈래", "갑시다", "출발", "바꿔", "바꾸자", "변경", "보내", "전송", "찍어", "안내", "내비", "거기로", "그리로", "그걸로", "그쪽")
        // Any action word within 16 characters counts unless a negation or cancel word appears.
        // Example: "응 그쪽으로" contains an action word and is accepted.
        if (actionTokens.any { compact.contains(it) } && t.length <= 16 &&
            !compact.contains("아니") && !compact.contains("말고") && !compact.contains("취소")
        ) return true
        // A leading yes-word counts only within 10 characters and without a negation or cancel
        // word. Example: "네 알겠어요" is accepted; "네 아니 잠깐" is not.
        return prefixTokens.any { compact.startsWith(it) } && t.length <= 10 &&
            !compact.contains("아니") && !compact.contains("말고") && !compact.contains("취소")
    }

    /**
     * STT로 들어온 말이 **명령으로 쓸 수 없게 끊긴 조각**이면 true → LLM/명령 사용 안 함.
     * (예: "응" / "음음" / "주차장으" / "아니" 단독 등)
     *
     * [hasPendingNavSuggestion]이 켜진 상태(직전 AI가 내비 후보를 제안한 직후)에서는 짧은 긍정만으로도 진행을 허용한다.
     */
    fun isIncompleteOrCancelledUtterance(rawText: String, hasPendingNavSuggestion: Boolean = false): Boolean {
        // Runs before the length and filler rules, which would otherwise reject a single "응" given
        // right after a navigation suggestion.
        if (hasPendingNavSuggestion && isAffirmativeNavConfirmation(rawText)) return false
        val t0 = rawText.trim()
        val t = t0.replace(Regex("[\\.,!?~…]+$"), "").trim()
        // Anything under two characters after trimming is a fragment.
        if (t.length < 2) return true
        val lower = t.lowercase()
        val compact = t.replace("\\s+".toRegex(), "")
        val cancelOrFiller = setOf(
            "취소", "아니", "아니다", "아니야", "아니에요", "아니요", "됐어", "됐어요", "그만", "중지",
            "닫아", "닫아줘", "잠깐", "잠깐만", "잠시만", "잠시", "뭐였지", "뭐더라", "까먹었어",
            "까먹었다", "글쎄", "그러니까", "저기", "저기요", "어어", "음음", "그거", "그게",
            "아니그게", "아잠깐", "어잠깐", "아무것도", "아무것도아니야", "별거아니야", "괜찮아", "괜찮아요"
        )
        // Exact cancel or filler phrases, compared with spaces removed, are rejected outright.
        if (compact in cancelOrFiller) return true
        val completeShortHints = listOf(
            "알려", "찾아", "추천", "보내", "전송", "바꿔", "변경", "설정", "늘려", "줄여", "켜줘", "꺼줘",
            "꺼", "켜", "해줘", "줘", "할까", "어때", "어디", "몇", "얼마", "있어", "있나", "갈수", "갈 수",
            "가능", "되나", "돼", "인가", "인지", "요", "까", "다크", "라이트", "음소거", "f1", "자비스", "사투리", "기본"
        )
        // 기능 이름 한 단어는 완결된 발화로 본다.
        val standaloneNouns = setOf("배터리", "충전소", "슈퍼차저", "휴게소", "날씨", "주행거리", "경로", "최적경로")
        // Checked before the ending rules, so a lone feature noun is kept even though it is short
        // and has no hint word.
        if (compact in standaloneNouns) return false
        // 완결형 어미로 끝나면 완결된 발화로 본다("~하다가" 류 연결형은 제외).
        val sentenceTail = Regex("(?:줘|줘요|주세요|해줘|해|할래|할게|어때|어때요|있어|있어요|있나|있나요|있니|없어|가능해|될까|돼|돼요|인가요|인지|야|이야|예요|에요|다|니다|까요|나요|세요|시오|자|가자|보내자|바꾸자|알려줘|찾아줘)$")
        // Checked before the dangling rule, so text with a complete ending is kept even if it also
        // fits a dangling pattern. Example: "충전소 알려줘" ends in "줘" and is kept.
        if (sentenceTail.containsMatchIn(t) && !t.endsWith("하다가") && !t.endsWith("가다가") && !t.endsWith("있다가")) return false
        // 조사·연결어미 등으로 끝나면 끊긴 발화로 본다.
        val danglingSuffixRx = Regex("(?:은|는|이|가|을|를|의|에|에서|으로|로|까지|부터|하고|이랑|랑|인데|는데|은데|거든|다면|라면|하면|하다가|가다가|있는데|가는|오는|하는|말고|혹시|만약에|그러니까|근데|그냥|저기|일단|그)$")
        // Text ending in a particle, connective or hesitation word counts as cut off. Example:
        // "강남역까지" is rejected.
        if (danglingSuffixRx.containsMatchIn(t)) return true
        val hasCompleteShortHint = completeShortHints.any { lower.contains(it) }
        // 힌트 없는 5자 이하 발화는 끊긴 조각으로 본다.
        if (!hasCompleteShortHint && t.length <= 5 && !t.contains("경로") && !t.contains("충전")) return true
        return false
    }

    /**
     * Maps free-form speech to setting actions by keywords and numbers, without the model. The
     * blocks are independent, so one sentence can yield several actions. Values outside the same
     * ranges that parseAiActionResponse uses are dropped silently.
     */
    fun parseNaturalSettingCommands(text: String): List<CopilotAction> {
        val t = text.trim()
        val lower = t.lowercase()
        val actions = mutableListOf<CopilotAction>()

        if ((t.contains("도착") || t.contains("최소")) && (t.contains("배터리") || t.contains("잔량") || t.contains("퍼") || t.contains("%"))) {
            // Takes the first one- or two-digit number before a percent word. Example: "도착 배터리
            // 20퍼로" gives 20; 50 is outside 5..40 and adds nothing.
            val m = Regex("""(\d{1,2})\s*(?:%|퍼|퍼센트|프로)""").find(t)
            val pct = m?.groupValues?.get(1)?.toIntOrNull()
            if (pct != null && pct in 5..40) actions.add(CopilotAction.SetMinArrivalBattery(pct))
        }

        if (t.contains("카메라") || t.contains("단속")) {
            val kmMatch = Regex("""(\d+(?:\.\d+)?)\s*(?:km|키로|킬로)""", RegexOption.IGNORE_CASE).find(t)
            val mMatch = Regex("""(\d{3,4})\s*(?:m|미터)""", RegexOption.IGNORE_CASE).find(t)
            // A kilometre figure wins and is converted, so "카메라 1.5km" gives 1500. Metre figures
            // need three or four digits.
            val meters = when {
                kmMatch != null -> (kmMatch.groupValues[1].toDouble() * 1000).roundToInt()
                mMatch != null -> mMatch.groupValues[1].toInt()
                else -> null
            }
            if (meters != null && meters in 300..2000) actions.add(CopilotAction.SetCameraDistance(meters))
        }

        if (t.contains("오차") || (t.contains("과속") && (t.contains("허용") || t.contains("바꿔") || t.contains("설정")))) {
            // The unit is optional, so the first one- or two-digit number not marked as a percent
            // is taken. Example: "과속 오차 10키로" gives 10.
            val m = Regex("""(?<!\d)(\d{1,2})(?!\d)(?!\s*(?:%|퍼|퍼센트|프로))\s*(?:km|키로|킬로)?""", RegexOption.IGNORE_CASE).find(t)
            val tol = m?.groupValues?.get(1)?.toIntOrNull()
            if (tol != null && tol in 0..20) actions.add(CopilotAction.SetOverspeedTolerance(tol))
        }

        // A change word plus any charger-type mention replaces the preference with exactly the
        // mentioned types, added in a fixed order.
        val wantsChangeCharger = listOf("바꿔", "설정", "안내", "만", "선호", "체크").any { t.contains(it) }
        val mentionsSuper = t.contains("슈퍼차저") || t.contains("수퍼차저") || lower.contains("supercharger")
        val mentionsNacs = lower.contains("nacs") || t.contains("낙스")
        val mentionsDc = lower.contains("dc") || t.contains("디씨") || t.contains("콤보")
        if (wantsChangeCharger && (mentionsSuper || mentionsNacs || mentionsDc)) {
            val set = linkedSetOf<ChargerType>()
            if (mentionsSuper) set.add(ChargerType.SUPERCHARGER)
            if (mentionsNacs) set.add(ChargerType.NACS)
            if (mentionsDc) set.add(ChargerType.DC_COMBO)
            if (set.isNotEmpty()) actions.add(CopilotAction.SetPreferredChargers(set))
        }

        when {
            // Branches are tried in order and only the first match sets a persona. The dialect
            // branch also needs a mode, tone or change word or "사투리" itself, so "부산" alone sets
            // nothing.
            lower.contains("f1") || t.contains("에프원") || t.contains("레이스") || t.contains("엔지니어") ->
                actions.add(CopilotAction.SetPersona(AiPersona.F1_ENGINEER))
            t.contains("자비스") || lower.contains("jarvis") ->
                actions.add(CopilotAction.SetPersona(AiPersona.JARVIS))
            t.contains("할머니") || t.contains("욕쟁이") ->
                actions.add(CopilotAction.SetPersona(AiPersona.GRUMPY_GRANNY))
            t.contains("사투리") || t.contains("부산") ->
                if (t.contains("모드") || t.contains("말투") || t.contains("바꿔") || t.contains("사투리")) {
                    actions.add(CopilotAction.SetPersona(AiPersona.BUSAN))
                }
            t.contains("다정") || t.contains("동승자") ->
                actions.add(CopilotAction.SetPersona(AiPersona.FRIENDLY))
            t.contains("기본 비서") || t.contains("기본 말투") || t.contains("기본 모드") ->
                actions.add(CopilotAction.SetPersona(AiPersona.DEFAULT))
        }

        // Dark beats light, and light beats auto. In the auto test && binds tighter than ||, so it
        // reads "자동 테마" or (테마 and 자동).
        if (t.contains("다크") && (t.contains("모드") || t.contains("테마") || t.contains("바꿔"))) {
            actions.add(CopilotAction.SetThemeMode(ClusterThemeMode.DARK))
        } else if (t.contains("라이트") && (t.contains("모드") || t.contains("테마") || t.contains("바꿔"))) {
            actions.add(CopilotAction.SetThemeMode(ClusterThemeMode.LIGHT))
        } else if (t.contains("자동 테마") || t.contains("테마") && t.contains("자동")) {
            actions.add(CopilotAction.SetThemeMode(ClusterThemeMode.AUTO))
        }

        // The off test runs first, so a sentence with both an off and an on word turns sound off.
        if ((t.contains("소리") || t.contains("음성") || t.contains("알림음")) &&
            (t.contains("꺼") || t.contains("음소거") || t.contains("조용"))
        ) {
            actions.add(CopilotAction.SetSoundEnabled(false))
        } else if ((t.contains("소리") || t.contains("음성") || t.contains("알림음")) &&
            (t.contains("켜") || t.contains("활성"))
        ) {
            actions.add(CopilotAction.SetSoundEnabled(true))
        }

        // Strict free parking wins over the other forms. The "don't care" form sets ANY only
        // without the grace-time word, and it still skips the later branch for that sentence.
        if ((t.contains("주차") || t.contains("회차")) &&
            (t.contains("무료만") || t.contains("무료 주차만") || t.contains("무료주차만") || t.contains("완전 무료"))
        ) {
            actions.add(CopilotAction.SetParkingPref(ChargerParkingPref.STRICT_FREE))
        } else if ((t.contains("주차") || t.contains("회차")) &&
            (t.contains("상관없") || t.contains("무관"))
        ) {
            if (!t.contains("회차")) actions.add(CopilotAction.SetParkingPref(ChargerParkingPref.ANY))
        } else if (t.contains("회차") && (t.contains("우선") || t.contains("포함"))) {
            actions.add(CopilotAction.SetParkingPref(ChargerParkingPref.FREE_OR_GRACE))
        }
        // Apart from the preference above, a minute count next to the grace-time word sets the
        // minimum grace. Example: "회차 10분 이상" gives 10.
        if (t.contains("회차")) {
            val m = Regex("""(\d{1,2})\s*분""").find(t)
            val mins = m?.groupValues?.get(1)?.toIntOrNull()
            if (mins != null && mins in 0..60) actions.add(CopilotAction.SetMinGraceMinutes(mins))
        }
        if (t.contains("우회") || t.contains("돌아가")) {
            // Example: "우회 5키로까지" gives 5; values outside 2..20 are dropped.
            val m = Regex("""(\d{1,2})\s*(?:km|키로|킬로)""", RegexOption.IGNORE_CASE).find(t)
            val km = m?.groupValues?.get(1)?.toIntOrNull()
            if (km != null && km in 2..20) actions.add(CopilotAction.SetMaxDetourKm(km))
        }

        return actions
    }

    /**
     * Parses the model's reply into text plus validated actions. Only the span from the first '{'
     * to the last '}' is parsed, so prose around the JSON is tolerated.
     */
    fun parseAiActionResponse(rawContent: String): ParsedAiOutput {
        // The json fence prefix is removed before the bare fence so the word json is not left
        // behind.
        val cleaned = rawContent.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // Missing braces or any parse error give null here instead of throwing.
        val obj = runCatching {
            val start = cleaned.indexOf('{')
            val end = cleaned.lastIndexOf('}')
            if (start >= 0 && end > start) {
                JSONObject(cleaned.substring(start, end + 1))
            } else {
                null
            }
        }.getOrNull()

        if (obj == null) {
            // On unparsable JSON the reply string is pulled out with a regex that allows escaped
            // characters. Only escaped newlines, turned into spaces, and escaped quotes are
            // unescaped. The response key is not searched on this path.
            val extractedReply = Regex(""""(?:reply|message|answer)"\s*:\s*"([^"\\]*(?:\\.[^"\\]*)*)""")
                .find(cleaned)
                ?.groupValues?.get(1)
                ?.replace("\\n", " ")
                ?.replace("\\\"", "\"")
                ?.trim()
                .orEmpty()
            // 깨진 JSON처럼 보이는 원문은 답변으로 쓰지 않는다.
            val safeFallback = extractedReply.takeIf { it.length >= 6 }
                ?: cleaned.takeIf { !it.startsWith("{") && !it.contains("\"ignore\"") && !it.contains("\"reply\"") }
                ?: ""
            // Broken output never yields actions, only text.
            return ParsedAiOutput(
                reply = safeFallback,
                actions = emptyList()
            )
        }
        // ignore wins over any reply or actions in the same object.
        if (obj.optBoolean("ignore", false)) {
            return ParsedAiOutput(reply = "", actions = emptyList(), ignore = true)
        }
        // Keys are tried in the order reply, message, answer, response. If all are blank, the
        // reply is empty.
        val reply = obj.optString("reply", "").trim().ifBlank {
            obj.optString("message", "").trim().ifBlank {
                obj.optString("answer", "").trim().ifBlank {
                    obj.optString("response", "").trim().ifBlank {
                        ""
                    }
                }
            }
        }
        // A missing actions array counts as an empty one.
        val arr = obj.optJSONArray("actions") ?: JSONArray()
        val actions = mutableListOf<CopilotAction>()
        for (i in 0 until arr.length()) {
            // Non-object entries and unknown or missing type strings are skipped without error.
            val item = arr.optJSONObject(i) ?: continue
            val type = item.optString("type", "").lowercase()
            when (type) {
                "set_preferred_chargers" -> {
                    val vals = item.optJSONArray("types")
                    val set = linkedSetOf<ChargerType>()
                    if (vals != null) {
                        for (j in 0 until vals.length()) {
                            val name = vals.optString(j)
                            // Enum names match case-insensitively. Unknown names are dropped, and
                            // an empty set adds no action.
                            ChargerType.entries.firstOrNull { it.name.equals(name, true) }?.let(set::add)
                        }
                    }
                    if (set.isNotEmpty()) actions.add(CopilotAction.SetPreferredChargers(set))
                }
                "set_persona" -> {
                    val p = AiPersona.entries.firstOrNull { it.name.equals(item.optString("persona"), true) }
                    if (p != null) actions.add(CopilotAction.SetPersona(p))
                }
                "set_min_arrival_battery" -> {
                    // A missing or non-numeric field reads as -1, which every range check below
                    // rejects.
                    val p = item.optInt("pct", -1)
                    if (p in 5..40) actions.add(CopilotAction.SetMinArrivalBattery(p))
                }
                "set_min_grace_minutes" -> {
                    val mins = item.optInt("minutes", -1)
                    if (mins in 0..60) actions.add(CopilotAction.SetMinGraceMinutes(mins))
                }
                "set_camera_distance" -> {
                    val m = item.optInt("meters", -1)
                    if (m in 300..2000) actions.add(CopilotAction.SetCameraDistance(m))
                }
                "set_parking_pref" -> {
                    val p = ChargerParkingPref.entries.firstOrNull {
                        it.name.equals(item.optString("pref"), true)
                    }
                    if (p != null) actions.add(CopilotAction.SetParkingPref(p))
                }
                "set_max_detour_km" -> {
                    val km = item.optInt("km", -1)
                    if (km in 2..20) actions.add(CopilotAction.SetMaxDetourKm(km))
                }
                "set_overspeed_tolerance" -> {
                    val k = item.optInt("kmh", -1)
                    if (k in 0..20) actions.add(CopilotAction.SetOverspeedTolerance(k))
                }
                "set_sound_enabled" -> {
                    // Without an enabled key nothing is added, so a bare action never turns sound
                    // on by default.
                    if (item.has("enabled")) actions.add(CopilotAction.SetSoundEnabled(item.optBoolean("enabled", true)))
                }
                "set_theme_mode" -> {
                    val mode = ClusterThemeMode.entries.firstOrNull {
                        it.name.equals(item.optString("mode"), true)
                    }
                    if (mode != null) actions.add(CopilotAction.SetThemeMode(mode))
                }
                "select_charger_candidate" -> {
                    val idx = item.optInt("index", -1)
                    val why = item.optString("reason", "").trim()
                    // Indexes are 1-based, matching resolveAiPickedCharger. Chargers allow up to
                    // 10 and routes up to 5.
                    if (idx in 1..10) {
                        actions.add(CopilotAction.SelectChargerCandidate(index = idx, reason = why))
                    }
                }
                "select_route_candidate" -> {
                    val idx = item.optInt("index", -1)
                    val why = item.optString("reason", "").trim()
                    if (idx in 1..5) {
                        actions.add(CopilotAction.SelectRouteCandidate(index = idx, reason = why))
                    }
                }
                "send_to_tesla_nav" -> {
                    // Both coordinates must be present and numeric, with NaN marking a missing
                    // one. No range check is applied.
                    val lat = item.optDouble("lat", Double.NaN)
                    val lon = item.optDouble("lon", Double.NaN)
                    val name = item.optString("name", "")
                    if (!lat.isNaN() && !lon.isNaN()) {
                        actions.add(CopilotAction.SendToTeslaNav(name, lat, lon))
                    }
                }
            }
        }
        return ParsedAiOutput(reply = reply, actions = actions)
    }

    /**
     * Returns a destination only when the text asks for a route. It takes the shortest run of
     * letters, digits and spaces ending right before a "까지" or "로 가" style particle. Example: "지금
     * 강남역까지 가는 경로 알려줘" captures "지금 강남역", and stripping the leading filler gives "강남역".
     */
    fun extractDestinationQuery(text: String): String? {
        val routeKeywords = listOf("경로", "길안내", "안내", "길 찾", "길찾", "가는 길", "가는길", "갈 수", "갈수", "적은 길", "편한 길", "빠른 길", "안전한 길", "최적")
        if (routeKeywords.none { text.contains(it) }) return null
        val m = Regex("([가-힣a-zA-Z0-9\\s]{2,20}?)(?:까지|로\\s*가는|으로\\s*가는|으로\\s*안내|로\\s*안내|으로\\s*가|로\\s*가)")
            .find(text)?.groupValues?.get(1)?.trim() ?: return null
        // Filler words are removed only at the start, repeatedly, and only when whitespace follows
        // them.
        val cleaned = m.replace(Regex("^(?:(?:지금|현재|여기서|나|우리|내|이|배터리로|테슬라로|가장|제일)\\s+)+"), "").trim()
        // Results shorter than two characters, or generic words for here, there or destination,
        // give null.
        if (cleaned.length < 2 || cleaned in listOf("목적지", "도착지", "여기", "거기")) return null
        return cleaned
    }

    /**
     * Accepts two shapes: an items array whose first element has lat, lon and name, or lat and lon
     * at the top level. Returns latitude, longitude and a label, which falls back to the query
     * when the name is blank. Malformed JSON or missing coordinates give null.
     */
    fun parseGeocodeResponse(rawJson: String, fallbackQuery: String): Triple<Double, Double, String>? {
        return runCatching {
            val obj = JSONObject(rawJson)
            val arr = obj.optJSONArray("items")
            if (arr != null && arr.length() > 0) {
                val item = arr.optJSONObject(0)
                val lat = item?.optDouble("lat", Double.NaN) ?: Double.NaN
                val lon = item?.optDouble("lon", Double.NaN) ?: Double.NaN
                if (!lat.isNaN() && !lon.isNaN()) {
                    val label = item?.optString("name", "") ?: ""
                    return@runCatching Triple(lat, lon, label.ifBlank { fallbackQuery })
                }
            }
            // && binds tighter than ||, so top-level fields are read when ok is true or both keys
            // exist. Both must still parse as numbers.
            if (obj.optBoolean("ok", false) || obj.has("lat") && obj.has("lon")) {
                val lat = obj.optDouble("lat", Double.NaN)
                val lon = obj.optDouble("lon", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN()) {
                    return@runCatching Triple(lat, lon, obj.optString("name", fallbackQuery).ifBlank { fallbackQuery })
                }
            }
            null
        }.getOrNull()
    }

    /**
     * Settings changes and selections produced by both parsers. The classes do no range checks of
     * their own; only the parsers above enforce the limits.
     */
    sealed interface CopilotAction {
        data class SetPreferredChargers(val types: Set<ChargerType>) : CopilotAction
        data class SetPersona(val persona: AiPersona) : CopilotAction
        data class SetMinArrivalBattery(val pct: Int) : CopilotAction
        data class SetMinGraceMinutes(val minutes: Int) : CopilotAction
        data class SetCameraDistance(val meters: Int) : CopilotAction
        data class SetParkingPref(val pref: ChargerParkingPref) : CopilotAction
        data class SetMaxDetourKm(val km: Int) : CopilotAction
        data class SetOverspeedTolerance(val kmh: Int) : CopilotAction
        data class SetSoundEnabled(val enabled: Boolean) : CopilotAction
        data class SetThemeMode(val mode: ClusterThemeMode) : CopilotAction
        data class SelectChargerCandidate(val index: Int, val reason: String = "") : CopilotAction
        data class SelectRouteCandidate(val index: Int, val reason: String = "") : CopilotAction
        data class SendToTeslaNav(val name: String, val lat: Double, val lon: Double) : CopilotAction
    }
}
