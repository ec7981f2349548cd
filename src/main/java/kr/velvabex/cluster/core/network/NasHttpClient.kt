/*
 * Sends GET and JSON POST requests to a configurable server and returns the reply as a raw string
 * or a decoded object. Every call first goes through buildUrl, which reads the base address fresh
 * and rejects plain HTTP outside the LAN. Then execute adds the standard headers and an optional
 * Bearer token on the IO dispatcher, and maps the status code to an ApiException. The typed get,
 * post and decode wrap decoding errors in ApiException.Parse, so callers handle transport and
 * decoding failures through one exception type.
 */
package kr.velvabex.cluster.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * The single network seam.
 *
 * - base URL is passed in as a lambda so it is read LIVE on every request.
 * - The Bearer token is attached only when present.
 * - All network I/O runs on Dispatchers.IO.
 * - Errors are classified into [ApiException] (never raw crashes).
 */
class NasHttpClient(
    private val baseUrlProvider: () -> String?,
    private val tokenProvider: () -> String?,
    val json: Json = AppJson,
    private val okHttp: OkHttpClient = defaultOkHttp(),
    /**
     * Fired when the server returns HTTP 426. The request ALSO still throws
     * ApiException.Http so the caller can keep its error handling.
     */
    private val onUpgradeRequired: (() -> Unit)? = null,
) {

    /** GET → raw JSON string. Caller decodes. */
    suspend fun getRaw(path: String, query: Map<String, String> = emptyMap()): String {
        // Each query entry goes through addQueryParameter, which percent-encodes it; an empty map
        // leaves the URL exactly as built from the path.
        val url = buildUrl(path) { b -> query.forEach { (k, v) -> b.addQueryParameter(k, v) } }
        return execute(Request.Builder().url(url).get())
    }

    /** POST JSON → raw JSON string. Caller decodes. */
    suspend fun postRaw(path: String, jsonBody: String): String {
        // The empty block leaves the builder untouched, and the body is sent with the UTF-8 JSON
        // media type.
        val url = buildUrl(path) {}
        val body = jsonBody.toRequestBody(JSON_MEDIA)
        return execute(Request.Builder().url(url).post(body))
    }

    /** DELETE → raw JSON string. Caller decodes. */
    suspend fun deleteRaw(path: String): String = execute(Request.Builder().url(buildUrl(path) {}).delete())

    /** Typed GET with kotlinx.serialization decode. */
    suspend inline fun <reified Res> get(
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Res {
        val raw = getRaw(path, query)
        return try { json.decodeFromString<Res>(raw) } catch (e: Exception) { throw ApiException.Parse(e) }
    }

    /** Typed POST with kotlinx.serialization encode + decode. */
    suspend inline fun <reified Req, reified Res> post(path: String, body: Req): Res {
        // Encoding runs before the request and is outside the try, so an encoding failure surfaces
        // as the serializer's own exception rather than ApiException.Parse.
        val raw = postRaw(path, json.encodeToString(body))
        return try { json.decodeFromString<Res>(raw) } catch (e: Exception) { throw ApiException.Parse(e) }
    }

    /** Decode an already-fetched raw JSON body. */
    inline fun <reified Res> decode(raw: String): Res =
        try { json.decodeFromString<Res>(raw) } catch (e: Exception) { throw ApiException.Parse(e) }

    private fun buildUrl(path: String, block: (HttpUrl.Builder) -> Unit): HttpUrl {
        // Read base live so setting changes apply without an app restart.
        // Legacy server addresses are redirected to the current HTTPS host.
        val raw = baseUrlProvider()?.takeIf { it.isNotBlank() }
            ?: throw ApiException.Config("서버 주소가 설정되지 않았습니다.")
        // The trimmed base is compared case-insensitively against two retired addresses; a match
        // is swapped for the current host, and anything else passes through unchanged.
        val base = raw.trim().let {
            if (it.equals("http://nas-legacy.example:3090", ignoreCase = true) ||
                it.equals("https://web-old.example", ignoreCase = true)
            ) "https://gateway.example" else it
        }
        // Trailing slashes are stripped before the path is appended, so a base ending in '/' plus
        // a path starting with '/' yields a single slash; paths are expected to begin with '/'.
        val rootUrl = (base.trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw ApiException.Config("잘못된 서버 주소입니다: $base")
        
        // Plain HTTP is accepted only when the host passes isLocalLanHost, so any other non-HTTPS
        // address fails here before a request is made.
        if (!rootUrl.isHttps && !isLocalLanHost(rootUrl.host)) {
            throw ApiException.Config("보안을 위해 외부 NAS 서버는 HTTPS(https://) 연결만 허용됩니다.")
        }
        val builder = rootUrl.newBuilder()
        block(builder)
        return builder.build()
    }

    /** LAN 판별: 로컬 주소 또는 사설 IP 대역 여부 */
    private fun isLocalLanHost(host: String): Boolean {
        // The host is lowercased, then matched by exact loopback and emulator names, by string
        // prefix on IPv4 literals only, or by suffix, not by parsed IP ranges.
        val h = host.lowercase()
        val isIpv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(h)
        return h == "localhost" ||
               h == "127.0.0.1" ||
               h == "10.0.2.2" ||
               (isIpv4 && h.startsWith("192.168.")) ||
               (isIpv4 && h.startsWith("10.")) ||
               h.endsWith(".local")
    }

    private suspend fun execute(builder: Request.Builder): String = withContext(Dispatchers.IO) {
        val baseReq = builder.build()
        
        // HTTPS 이거나 LAN 주소(HTTP 허용)일 때만 Bearer 토큰을 보낸다.
        val isLanDest = baseReq.url.scheme == "http" && isLocalLanHost(baseReq.url.host)
        // The token may go over HTTPS, or over plain HTTP only to a LAN host.
        val allowBearer = baseReq.url.isHttps || isLanDest

        val finalBuilder = baseReq.newBuilder().header("Accept", "application/json")
            .header("X-App-Version-Code", kr.velvabex.cluster.BuildConfig.VERSION_CODE.toString())
            .header("X-App-Flavor", "sideload")
        
        // A null or blank token means the Authorization header is simply left off, and the request
        // goes out unauthenticated.
        if (allowBearer) {
            tokenProvider()?.takeIf { it.isNotBlank() }?.let { finalBuilder.header("Authorization", "Bearer $it") }
        }
        
        val req = finalBuilder.build()
        try {
            // use closes the response even when a status branch throws; the body is read first so
            // error exceptions can carry it.
            okHttp.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                // Branch order matters: 426 runs the callback before the generic failure branch
                // can claim it, and 401 becomes Unauthorized rather than Http; a successful reply
                // with no body returns an empty string.
                when {
                    // 426 = 업그레이드 필요 신호 → 콜백 호출 후 Http 예외로 전달.
                    resp.code == 426 -> { onUpgradeRequired?.invoke(); throw ApiException.Http(resp.code, body) }
                    resp.code == 401 -> throw ApiException.Unauthorized(body)
                    !resp.isSuccessful -> throw ApiException.Http(resp.code, body)
                    else -> body ?: ""
                }
            }
        } catch (e: IOException) {
            // Only IOException, including timeouts, becomes Network; an ApiException thrown inside
            // the block is not an IOException, so it passes through unchanged.
            throw ApiException.Network(e)
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Connecting times out after 8 seconds and reading or writing after 10, and OkHttp may
         * retry a connection that failed.
         */
        fun defaultOkHttp(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
