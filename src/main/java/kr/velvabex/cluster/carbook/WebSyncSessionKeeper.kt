/*
 * Stores WebView session cookies for a fixed list of targets in a JSON vault inside
 * SharedPreferences, puts them back into the WebView when they are missing, and pings each target
 * periodically to keep its server session alive. Backup reads CookieManager for each of a target's
 * domains and writes "<key>_cookie_vault", "<key>_cookie_ms" and a cleared "<key>_expired" flag.
 * It then schedules a WorkManager job. Restore injects only the cookie names the jar lacks. The
 * ping merges the jar's cookies and sends a GET. A login redirect marks the target expired. Other
 * new cookies are absorbed and backed up again. Every entry point first runs
 * purgeZombieRootCookies, and the prefs file and the process-wide CookieManager are the only
 * shared state.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 웹 동기화 타겟(HIPASS / NAVER_PAY / EV_OR_KR)의 WebView 세션 쿠키를 vault 에 보관·복원하고
 * 주기적으로 ping 해 세션을 유지하는 엔진.
 *
 * - `purgeZombieRootCookies()` — `ev.or.kr` 루트 (Path=/) 에 박힌 JSESSIONID 쿠키를
 *   매 진입마다 강제로 만료 처리해 WebView CookieJar에서 제거한다.
 * - `prepareCleanLoginSession()` — 로그인 화면을 띄우기 직전에 호출되어
 *   좀비 쿠키를 정리 + 이전 EV_OR_KR vault도 폐기 (다음 백업에서 클린 시작).
 * - backupCookiesFromWebView / restoreCookiesToWebView — EV_OR_KR 의 /nportal 밖 도메인
 *   쿠키는 JSESSIONID 없이 저장하고, 복원 시에는 /nportal 도메인만 복원한다.
 */
object WebSyncSessionKeeper {
    private const val TAG = "WebSyncSessionKeeper"
    /**
     * Paired with the KEEP policy in schedulePeriodicKeepAlive, so repeated scheduling under this
     * name leaves an already enqueued job untouched.
     */
    private const val UNIQUE_WORK_NAME = "naepyeon_websync_keepalive"
    /**
     * Holds the data for every target; each key is prefixed with TargetSpec.key, for example
     * "EV_OR_KR_cookie_ms".
     */
    const val PREF_WEB_SYNC = "naepyeon_web_sync_meta"

    /** 모든 자동화 세션 ping/WebView cookie 접근용 데스크톱 Chrome User-Agent. */
    const val DESKTOP_CHROME_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    /** 타겟별 메타 정보 — ping URL, 쿠키 도메인, User-Agent. */
    data class TargetSpec(
        val key: String,
        val keepAliveUrl: String,
        val cookieDomains: List<String>,
        val userAgent: String = DESKTOP_CHROME_UA,
    )

    /**
     * Keys must match the sourceName strings callers pass. The first cookie domain matters: it is
     * sent as Referer and receives cookies absorbed by the ping. Domains ending in "/nportal" get
     * special handling for EV_OR_KR.
     */
    val TARGETS = listOf(
        TargetSpec(
            key = "HIPASS",
            keepAliveUrl = "https://www.hipass.co.kr/usepculr/InitUsePculrTabSearch.do",
            cookieDomains = listOf("https://www.hipass.co.kr", "https://hipass.co.kr"),
        ),
        TargetSpec(
            key = "NAVER_PAY",
            keepAliveUrl = "https://pay.naver.com/pc/history?page=1&serviceChannel=MERCHANT",
            cookieDomains = listOf("https://pay.naver.com", "https://nid.naver.com", "https://www.naver.com"),
        ),
        TargetSpec(
            key = "EV_OR_KR",
            keepAliveUrl = "https://ev.or.kr/nportal/mngInqire/initBillSearchAction.do",
            cookieDomains = listOf("https://ev.or.kr/nportal", "https://ev.or.kr"),
        ),
    )

    /**
     * Returns null for an unknown name; backup then returns before touching the vault.
     */
    fun specFor(sourceName: String): TargetSpec? = TARGETS.firstOrNull { it.key == sourceName }

    /** 호환용 — sourceName에 맞는 User-Agent를 한 번에 얻기. */
    fun userAgentFor(sourceName: String): String = specFor(sourceName)?.userAgent ?: DESKTOP_CHROME_UA

    // ════════════════════════════════════════════════════════════════════
    // Zombie Cookie Purge
    // ════════════════════════════════════════════════════════════════════

    /**
     * `https://ev.or.kr` (루트, /nportal 영역 밖) 에 박힌 JSESSIONID 쿠키를 제거한다.
     *
     * 루트 (`ev.or.kr`, `www.ev.or.kr`) 도메인의 Path=/ JSESSIONID 를 Max-Age=0 +
     * 과거 Expires 로 덮어써 WebView CookieJar 에서 즉시 제거. Path=/nportal 로 박힌
     * 쿠키는 건드리지 않음.
     */
    fun purgeZombieRootCookies() {
        // If the WebView cookie store cannot be obtained, getInstance throws, and the method
        // returns without purging anything.
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
        val rootDomains = listOf(
            "https://ev.or.kr",
            "https://www.ev.or.kr",
            "http://ev.or.kr",
        )
        // 다양한 속성 조합으로 시도 — 어떤 변형이 박혔을지 모르므로 광범위하게.
        val purgeVariants = listOf(
            "JSESSIONID=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
            "JSESSIONID=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT",
            "JSESSIONID=; Domain=ev.or.kr; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
            "JSESSIONID=; Domain=.ev.or.kr; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
        )
        // This gives 3 domains × 4 variants = 12 setCookie calls. Each call has its own
        // runCatching, so a variant the store rejects does not stop the rest.
        for (domain in rootDomains) {
            for (variant in purgeVariants) {
                runCatching { cm.setCookie(domain, variant) }
            }
        }
        // Flushing writes the expirations to disk so they survive a process restart.
        runCatching { cm.flush() }
    }

    /**
     * 로그인 화면을 띄우기 *직전* 호출되는 사전 정리.
     *
     * 효과:
     * - 좀비 루트 JSESSIONID 제거
     * - EV_OR_KR: /nportal 세션 쿠키 만료 + vault 폐기 (다음 백업 시 클린 vault 로 재시작)
     * - 그 밖의 타겟: vault → WebView 쿠키 복원
     */
    fun prepareCleanLoginSession(context: Context, sourceName: String) {
        // The root purge runs for every source, not only EV_OR_KR.
        purgeZombieRootCookies()
        if (sourceName == "EV_OR_KR") {
            // 세션 쿠키 만료 + vault 폐기 — 새로 로그인한 클린 세션만 vault에 들어가도록.
            val cm = runCatching { CookieManager.getInstance() }.getOrNull()
            // Each variant is written to both the /nportal URL and the root URL, so a JSESSIONID
            // scoped to either path is overwritten with an expired value.
            for (variant in listOf(
                "JSESSIONID=; Path=/nportal; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly",
                "JSESSIONID=; Path=/nportal; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
                "JSESSIONID=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
            )) {
                runCatching { cm?.setCookie("https://ev.or.kr/nportal", variant) }
                runCatching { cm?.setCookie("https://ev.or.kr", variant) }
            }
            runCatching { cm?.flush() }
            // Only the vault string is removed. The "_cookie_ms" timestamp and the "_expired" flag
            // keep their old values until the next non-empty backup.
            context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
                .edit().remove("${sourceName}_cookie_vault").apply()
        } else {
            // 다른 타겟은 vault 복원만 수행.
            restoreCookiesToWebView(context, sourceName)
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Backup / Restore — EV_OR_KR 루트 도메인의 JSESSIONID 는 vault 에 들어가지 않음
    // ════════════════════════════════════════════════════════════════════

    /** 타겟의 쿠키 도메인별 (도메인 → 쿠키 문자열) 을 vault 에 백업 + 타임스탬프 기록. */
    fun backupCookiesFromWebView(context: Context, sourceName: String) {
        // 호출 직전 좀비 제거 — 백업 단계에서도 혹시 새 Set-Cookie 로 들어왔을 가능성 차단.
        purgeZombieRootCookies()

        val spec = specFor(sourceName) ?: return
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
        val vaultObj = JSONObject()
        for (domain in spec.cookieDomains) {
            // getCookie returns only "name=value" pairs joined by "; ", with no attributes, so the
            // string can be split and stored as is.
            var raw: String? = runCatching { cm.getCookie(domain) }.getOrNull() ?: ""
            if (raw.isNullOrBlank()) continue
            // EV_OR_KR 의 /nportal 밖 도메인은 JSESSIONID 를 vault 에 저장하지 않음.
            if (sourceName == "EV_OR_KR" && !domain.endsWith("/nportal")) {
                raw = raw.split(";")
                    .map { it.trim() }
                    .filter { it.contains("=") && !it.startsWith("JSESSIONID=", ignoreCase = true) }
                    .joinToString("; ")
            }
            // If filtering leaves nothing, the domain is not added to the vault.
            if (raw.isNotBlank()) vaultObj.put(domain, raw)
        }
        runCatching { cm.flush() }   // 디스크 영속화
        // Prefs are written only when at least one domain produced cookies. An empty read leaves
        // the previous vault, timestamp and expired flag as they were. A write resets "_expired"
        // to false, which makes ping and hasActiveSession treat the target as live again.
        if (vaultObj.length() > 0) {
            context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
                .edit()
                .putString("${sourceName}_cookie_vault", vaultObj.toString())
                .putLong("${sourceName}_cookie_ms", System.currentTimeMillis())
                .putBoolean("${sourceName}_expired", false)
                .apply()
            // 백업 시 KeepAlive 주기 등록 (이미 있으면 유지).
            schedulePeriodicKeepAlive(context)
        }
    }

    /**
     * 저장된 vault 의 쿠키들을 CookieManager 에 *누락된 것만* 주입한다.
     *
     * 현재 CookieJar 에 같은 이름으로 살아있는 쿠키는 덮어쓰지 않으므로,
     * 로그인 직후 새로 발급받은 세션 쿠키가 옛 값으로 회귀되지 않음.
     */
    fun restoreCookiesToWebView(context: Context, onlySource: String? = null) {
        // 복원 진입 직전에도 좀비 청소 — 이전 흐름에서 어떻게든 다시 박혔을 수 있음.
        purgeZombieRootCookies()

        val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
        runCatching { cm.setAcceptCookie(true) }
        // With onlySource null every target is restored; an unknown name yields an empty list, so
        // nothing is restored.
        val targets = if (onlySource != null) TARGETS.filter { it.key == onlySource } else TARGETS
        var restoredAny = false
        for (spec in targets) {
            // A missing vault, or one that fails to parse as JSON, skips only that target.
            val vaultStr = prefs.getString("${spec.key}_cookie_vault", null) ?: continue
            val obj = runCatching { JSONObject(vaultStr) }.getOrNull() ?: continue
            val keys = obj.keys()
            while (keys.hasNext()) {
                val domain = keys.next()
                // EV_OR_KR 는 /nportal 도메인 외에는 복원하지 않음.
                if (spec.key == "EV_OR_KR" && !domain.endsWith("/nportal")) continue
                val current = runCatching { cm.getCookie(domain) }.getOrNull() ?: ""
                val savedRaw = obj.optString(domain, "")
                if (savedRaw.isBlank()) continue

                // Collects the names already live in the jar. Example: current "a=1; b=2" gives
                // {a, b}, and entries without a name are dropped.
                val currentNames = current.split(";")
                    .mapNotNull { kv -> kv.trim().substringBefore("=", "").takeIf { it.isNotBlank() } }
                    .toSet()

                val cookiePath = runCatching { URL(domain).path }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "/"

                savedRaw.split(";")
                    .map { it.trim() }
                    .filter { it.contains("=") }
                    .forEach { kv ->
                        val name = kv.substringBefore("=").trim()
                        if (name.isEmpty()) return@forEach
                        if (name in currentNames) return@forEach // 이미 살아있는 쿠키는 절대 덮지 않음
                        // Example: saved "a=1; JSESSIONID=x" with "a" already live sets only
                        // "JSESSIONID=x; Path=/nportal; Max-Age=2592000; Secure; HttpOnly". Every
                        // restored cookie gets Secure and the same Max-Age, and only JSESSIONID is
                        // marked HttpOnly.
                        val httpOnly = if (name.equals("JSESSIONID", ignoreCase = true)) "; HttpOnly" else ""
                        runCatching {
                            cm.setCookie(domain, "$kv; Path=$cookiePath; Max-Age=2592000; Secure$httpOnly")
                        }
                        restoredAny = true
                    }
            }
        }
        // The flush is skipped when every saved name was already present.
        if (restoredAny) runCatching { cm.flush() }
    }

    /** 쿠키 vault + 만료 플래그 + 백업 시각을 종합해 *지금* 이 타겟이 SYNC 가능 상태인지 판정. */
    fun hasActiveSession(context: Context, sourceName: String, primaryCookieDomain: String): Boolean {
        val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
        // A login redirect seen by the ping sets this flag, and only a later non-empty backup
        // clears it.
        if (prefs.getBoolean("${sourceName}_expired", false)) return false

        val ms = prefs.getLong("${sourceName}_cookie_ms", 0L)
        // A target that was never backed up has no timestamp and is treated as inactive.
        if (ms <= 0L) return false

        // This call has a side effect: missing vault cookies are injected into the WebView before
        // the primary domain is read.
        restoreCookiesToWebView(context, sourceName)

        val rawCookie = runCatching { CookieManager.getInstance().getCookie(primaryCookieDomain) }
            .getOrNull() ?: ""
        val vaultStr = prefs.getString("${sourceName}_cookie_vault", "") ?: ""

        // 최소한의 길이만 만족 (빈 vault 가 아니면 살아있다고 신뢰).
        // 실제 "서버에서 만료됐는지" 는 KeepAlive ping 에서 로그인 리디렉트 발생 시 EXPIRED 로 갱신.
        val hasCookie = rawCookie.length >= 16 || vaultStr.length >= 24
        // Either condition is enough. Example: an empty jar with a 30-character vault JSON still
        // returns true, and a 16-character cookie string passes even if the vault was removed.
        return hasCookie
    }

    // ════════════════════════════════════════════════════════════════════
    // In-app 능동 KeepAlive + Background Periodic Worker
    // ════════════════════════════════════════════════════════════════════

    fun startInAppKeepAlive(context: Context, scope: CoroutineScope) {
        // The application context is used because it outlives the posted runnable and the
        // coroutine, while the caller's context might not.
        val appCtx = context.applicationContext
        // 메인 스레드에서 vault → CookieManager 복원 후 주기 작업 등록.
        Handler(Looper.getMainLooper()).post {
            // Runs on the main looper, since CookieManager is touched here.
            restoreCookiesToWebView(appCtx)
            schedulePeriodicKeepAlive(appCtx)
        }
        // The loop runs until the scope is cancelled. Any Throwable from a round is swallowed so
        // the next round still happens.
        scope.launch(Dispatchers.IO) {
            delay(8_000)   // 시작 8초 뒤 첫 ping
            while (isActive) {
                try { pingAllConnectedSessions(appCtx) } catch (_: Throwable) {}
                delay(15L * 60 * 1000)  // 15분 주기
            }
        }
    }

    /** WorkManager 로 백그라운드 15분 단위 keepalive 등록 (PERIODIC 최소값). */
    fun schedulePeriodicKeepAlive(context: Context) {
        // Errors from prefs or WorkManager are swallowed, so scheduling never throws to the
        // caller.
        runCatching {
            val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
            // 한 번도 백업된 적 없으면 KeepAlive 등록할 대상 없음 → skip.
            val anyPinged = TARGETS.any { prefs.getLong("${it.key}_cookie_ms", 0L) > 0L }
            val workManager = WorkManager.getInstance(context.applicationContext)
            // Nothing is enqueued until at least one target has a backup timestamp.
            if (!anyPinged) {
                return
            }
            // The job repeats every 15 minutes and runs only while a network connection is
            // available.
            val request = PeriodicWorkRequest.Builder(WebSyncKeepAliveWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // With KEEP, a request enqueued under an existing name is discarded. Calling this on
            // every backup therefore does not reset the schedule.
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }

    /** 모든 연결된 타겟 세션을 백그라운드 ping. */
    suspend fun pingAllConnectedSessions(context: Context) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
        // CookieManager 는 메인 스레드에서 다루는 것이 안전 — 미리 한 번 복원.
        withContext(Dispatchers.Main) { restoreCookiesToWebView(context) }
        // Targets are pinged one after another on the IO dispatcher, in TARGETS order.
        for (spec in TARGETS) {
            val ms = prefs.getLong("${spec.key}_cookie_ms", 0L)
            val expired = prefs.getBoolean("${spec.key}_expired", false)
            // 한 번도 백업 안 됐거나 이미 만료 판정 — skip.
            if (ms <= 0L || expired) continue
            // A failure such as a network IOException is logged for that target only, and the loop
            // moves on.
            runCatching { pingSingleSession(context, spec) }
                .onFailure { Log.d(TAG, "KeepAlive ping skipped for ${spec.key}: ${it.message}") }
        }
    }

    /**
     * 단일 타겟 핑:
     * 1) CookieManager 에서 spec.cookieDomains 들의 쿠키를 모두 모아 이름 중복 제거 후 "; " 조인.
     * 2) GET spec.keepAliveUrl (followRedirects=false) — 응답 분석.
     * 3) 3xx + Location 이 로그인 페이지면 → expired 플래그 set.
     * 4) 응답 Set-Cookie 에 JSESSIONID 가 섞여 있으면 아무것도 흡수하지 않음.
     *    그 밖의 Set-Cookie 가 있으면 → 반영 후 즉시 백업, 없으면 2xx 시 keepalive 시각 기록.
     */
    private suspend fun pingSingleSession(context: Context, spec: TargetSpec) {
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
        // CookieManager 는 메인 스레드에서 안전하게 쿠키를 읽음 — 명시적으로 메인 디스패치.
        val mergedCookie = withContext(Dispatchers.Main) {
            // Cookies from all domains are merged, and distinctBy keeps the first occurrence of
            // each name. Earlier domains in cookieDomains therefore win: for EV_OR_KR, the
            // /nportal JSESSIONID is sent and the root one is dropped.
            spec.cookieDomains.mapNotNull { domain ->
                runCatching { cm.getCookie(domain) }.getOrNull()
            }
                .flatMap { it.split(";") }
                .map { it.trim() }
                .filter { it.contains("=") }
                .distinctBy { it.substringBefore("=").trim() }
                .joinToString("; ")
        }
        // A merged string under 12 characters skips the request entirely; no prefs are changed.
        if (mergedCookie.length < 12) return  // 쿠키 거의 없음 → skip

        val conn = (URL(spec.keepAliveUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Following redirects would hide the 3xx response and its Location header, which the
            // expiry check needs.
            instanceFollowRedirects = false   // 리디렉트를 직접 받아 만료 검출에 사용
            connectTimeout = 6000
            readTimeout = 6000
            setRequestProperty("User-Agent", spec.userAgent)
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8")
            setRequestProperty("Cookie", mergedCookie)
            // The first cookie domain serves as Referer, which is why the order of cookieDomains
            // matters.
            setRequestProperty("Referer", spec.cookieDomains.first())
        }
        try {
            // Reading responseCode performs the request. Network errors propagate to the caller's
            // runCatching, and the finally block still disconnects.
            val code = conn.responseCode
            val location = (conn.getHeaderField("Location") ?: "").lowercase(Locale.ROOT)

            // 만료 판정: 3xx + Location 이 로그인 페이지 패턴.
            val isLoginRedirect = code in 300..399 && (
                location.contains("nidlogin") ||
                location.contains("/login")
            )

            // Once expired, the target is skipped by pingAllConnectedSessions and rejected by
            // hasActiveSession until a new backup.
            if (isLoginRedirect) {
                context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
                    .edit().putBoolean("${spec.key}_expired", true).apply()
                return
            }

            // Both header-name spellings are read so Set-Cookie is found whatever case the lookup
            // returns.
            val setCookies = (conn.headerFields["Set-Cookie"] ?: emptyList()) +
                (conn.headerFields["set-cookie"] ?: emptyList())
            val sessionCookies = setCookies.filter { it.trim().startsWith("JSESSIONID=", ignoreCase = true) }
            val nonSessionCookies = setCookies.filter { !it.trim().startsWith("JSESSIONID=", ignoreCase = true) }
            // JSESSIONID 가 한 번이라도 응답에 섞여있으면 rotation 전체를 흡수하지 않음.
            if (sessionCookies.isNotEmpty()) {
                // Any JSESSIONID in the response aborts the round. No cookies are applied,
                // including non-session ones, and no keepalive time is recorded.
                return
            }
            if (nonSessionCookies.isNotEmpty()) {
                // 새 Set-Cookie 를 기본 도메인에 반영한 뒤 vault 재백업.
                withContext(Dispatchers.Main) {
                    // Absorbed cookies go only to the first domain, using that domain's path.
                    val domain = spec.cookieDomains.first()
                    val cookiePath = runCatching { URL(domain).path }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "/"
                    nonSessionCookies.forEach { sc ->
                        val pair = sc.substringBefore(";").trim()
                        // substringBefore(";") strips the attributes, so "a=1; Path=/; HttpOnly"
                        // becomes "a=1" before the fixed attributes are added.
                        if (pair.contains("=") == false) return@forEach
                        runCatching {
                            cm.setCookie(domain, "$pair; Path=$cookiePath; Max-Age=2592000; Secure")
                        }
                    }
                    // Runs on the main dispatcher. It purges again, rewrites the vault, resets the
                    // expired flag and re-schedules the job with KEEP.
                    backupCookiesFromWebView(context, spec.key)
                }
            } else if (code in 200..299) {
                // The keepalive time is recorded only for a 2xx response that set no cookies;
                // redirects to pages other than login record nothing.
                context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
                    .edit().putLong("${spec.key}_keepalive_ms", System.currentTimeMillis()).apply()
            }
        } finally {
            // Always releases the connection, including after the early returns on a login
            // redirect or a JSESSIONID in the response.
            runCatching { conn.disconnect() }
        }
    }
}
