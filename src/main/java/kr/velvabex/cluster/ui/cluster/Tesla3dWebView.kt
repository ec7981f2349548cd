/*
 * Shows a 3D car page inside a WebView, feeds it the current driving state and captures skin
 * frames from it for the ESP32. The page and custom wraps are served from a virtual host by
 * `shouldInterceptRequest`, which reads app assets or `filesDir`. `onPageFinished` flips the
 * shared `pageReady` flag. That lets both `LaunchedEffect`s run: one calls `window.updateState`
 * and the other calls `window.captureEsp32Skin` and publishes the result. `onRelease` clears
 * `webView` and `pageReady`, so effects that run later return early.
 */
package kr.velvabex.cluster.ui.cluster

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.ble.Esp32CarSkinStore
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import org.json.JSONObject

// 로컬 에셋과 커스텀 랩을 제공하는 가상 호스트.
private const val LOCAL_ASSETS_HOST = "local.velvabex.assets"

@Composable
fun Tesla3dWebView(
    gear: Gear,
    speedKmh: Int,
    powerKw: Int?,
    carModel: TeslaCarModel,
    carColor: TeslaCarColor,
    customWrapFileName: String? = null,
    closureMask: Int = 0,
    weatherFx: String? = null,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both effects read these but are keyed only on `pageReady`. This works because `webView` is
    // assigned in the factory before any page load can finish.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var pageReady by remember { mutableStateOf(false) }

    // 차량 도장색 (#RRGGBB)
    val hexColor = remember(carColor) {
        // Keeps only the low 24 bits. For example, 0xFF1A2B3C becomes 0x1A2B3C and then "#1A2B3C".
        String.format("#%06X", (carColor.primaryHex and 0xFFFFFFL).toInt())
    }
    val wrapUrl = remember(customWrapFileName) {
        customWrapFileName
            ?.takeIf { it.isNotBlank() }
            ?.let { File(it).name }
            ?.let { "https://$LOCAL_ASSETS_HOST/custom_wraps/$it" }
            .orEmpty()
    }
    // 날씨 효과는 P 단에서 정차 중일 때만 보낸다.
    val fxCode = if (gear == Gear.P && speedKmh == 0) weatherFx.orEmpty().trim() else ""

    // Re-runs whenever any sent value changes. Strings go through `JSONObject.quote` so quotes
    // inside them cannot break the script. A null power is sent as 0. The `window.updateState &&`
    // guard turns the call into a no-op if the page has not defined the function. The argument
    // order must match the copy in `onPageFinished`.
    LaunchedEffect(pageReady, gear, speedKmh, powerKw, hexColor, isDark, carModel, wrapUrl, closureMask, fxCode) {
        val wv = webView ?: return@LaunchedEffect
        if (!pageReady) return@LaunchedEffect
        val js =
            "window.updateState && window.updateState(" +
                "${JSONObject.quote(gear.code.toString())}, $speedKmh, ${powerKw ?: 0}, " +
                "${JSONObject.quote(hexColor)}, $isDark, ${JSONObject.quote(carModel.name)}, " +
                "${JSONObject.quote(wrapUrl)}, $closureMask, ${JSONObject.quote(fxCode)});"
        wv.evaluateJavascript(js, null)
    }

    // ESP32 로 보낼 스킨 캡처용 앱 컨텍스트.
    val cbAppCtx = LocalContext.current.applicationContext
    // Skips capture when the store already holds this skin key. Otherwise it waits 900 ms, then
    // makes up to 8 attempts spaced 700 ms apart. If every attempt fails, nothing is published. A
    // key change restarts the effect and cancels any pending capture.
    LaunchedEffect(pageReady, carModel, carColor, customWrapFileName) {
        val wv = webView ?: return@LaunchedEffect
        if (!pageReady) return@LaunchedEffect
        val ctx = cbAppCtx
        val skinKey = Esp32CarSkinStore.buildSkinKey(ctx, "3d", carModel, carColor, customWrapFileName)
        if (Esp32CarSkinStore.skin.value?.key == skinKey) return@LaunchedEffect
        // 모델/Wrap 로드 + 첫 렌더가 끝난 뒤에 P/D/R 셋을 한 번에 긁는다.
        delay(900L)
        val modes = listOf("P", "D", "R")
        repeat(8) {
            val frames = ArrayList<ByteArray>()
            for (m in modes) {
                // Bridges the callback into a suspend call. The `isActive` check keeps a cancelled
                // continuation from being resumed.
                val dataUrl = suspendCancellableCoroutine<String> { cont ->
                    wv.evaluateJavascript(
                        "window.captureEsp32Skin ? window.captureEsp32Skin('$m') : ''",
                        ValueCallback { res -> if (cont.isActive) cont.resume(res) },
                    )
                }
                // Decoding runs on `Dispatchers.Default`, off the main thread. A null result
                // breaks the inner loop, so that attempt ends with fewer than three frames.
                val bytes = withContext(Dispatchers.Default) {
                    Esp32CarSkinStore.decodeJsDataUrlToRgb565(dataUrl)
                } ?: break  // 아직 미준비 → 잠시 후 재시도
                frames.add(bytes)
            }
            // Only a complete P, D, R set is published.
            if (frames.size == 3) {
                Esp32CarSkinStore.publish(ctx, skinKey, frames, is3dWrap = true)
                return@LaunchedEffect
            }
            delay(700L)
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // The factory runs once per view. A transparent background lets the composable's
                // own background show around the car.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Page files never come from file URLs; every request goes through the virtual
                // host interception below, with caching disabled.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = false
                    allowFileAccess = false
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                }
                // 가상 호스트 요청은 앱 에셋(또는 filesDir 의 커스텀 랩)으로 응답한다.
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): WebResourceResponse? {
                        // Returns null for any host other than the virtual one, so the WebView
                        // handles those requests itself.
                        val uri = request?.url ?: return null
                        if (uri.host != LOCAL_ASSETS_HOST) return null
                        val path = uri.path?.trimStart('/') ?: return null
                        // `File(path).name` drops directories, so only files directly inside
                        // `filesDir/custom_wraps` are served. A missing file or any exception
                        // gives null. The type is chosen by a case-insensitive extension check and
                        // defaults to PNG.
                        if (path.startsWith("custom_wraps/")) {
                            return runCatching {
                                val fileName = File(path).name
                                val file = File(File(ctx.filesDir, "custom_wraps"), fileName)
                                if (!file.exists()) return@runCatching null
                                val mime = when {
                                    fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                                    fileName.endsWith(".jpg", ignoreCase = true) ||
                                        fileName.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
                                    else -> "image/png"
                                }
                                WebResourceResponse(
                                    mime,
                                    null,
                                    200,
                                    "OK",
                                    mapOf(
                                        "Access-Control-Allow-Origin" to "*",
                                        "Cache-Control" to "no-store",
                                    ),
                                    file.inputStream(),
                                )
                            }.getOrNull()
                        }
                        // Every other path is opened from the APK assets. The extension checks
                        // here are case-sensitive, and an unknown extension gets
                        // "application/octet-stream".
                        val mime = when {
                            path.endsWith(".html") -> "text/html"
                            path.endsWith(".js") -> "application/javascript"
                            path.endsWith(".wasm") -> "application/wasm"
                            path.endsWith(".glb") -> "model/gltf-binary"
                            path.endsWith(".png") -> "image/png"
                            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
                            else -> "application/octet-stream"
                        }
                        // A charset is given only for text and JavaScript. If `assets.open` fails,
                        // `runCatching` turns the failure into a null response.
                        return runCatching {
                            WebResourceResponse(
                                mime,
                                if (mime.startsWith("text/") || mime.endsWith("javascript")) "UTF-8" else null,
                                200,
                                "OK",
                                mapOf("Access-Control-Allow-Origin" to "*"),
                                ctx.assets.open(path),
                            )
                        }.getOrNull()
                    }

                    // Setting `pageReady` triggers both effects. The script sent directly here
                    // uses the parameter values captured when the factory ran, so the effect that
                    // follows resends the current values.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        pageReady = true
                        // 페이지 로드 직후 현재 상태를 한 번 반영한다.
                        val initialWeatherFx = if (gear == Gear.P && speedKmh == 0) {
                            weatherFx.orEmpty().trim()
                        } else {
                            ""
                        }
                        val js = "window.updateState && window.updateState(" +
                            "${JSONObject.quote(gear.code.toString())}, $speedKmh, ${powerKw ?: 0}, " +
                            "${JSONObject.quote(hexColor)}, $isDark, ${JSONObject.quote(carModel.name)}, " +
                            "${JSONObject.quote(wrapUrl)}, $closureMask, ${JSONObject.quote(initialWeatherFx)});"
                        view?.evaluateJavascript(js, null)
                    }
                }
                // Loaded after `webViewClient` is set, so the first request is already
                // intercepted.
                loadUrl("https://$LOCAL_ASSETS_HOST/three/tesla_3d.html")
                webView = this
            }
        },
        onRelease = { wv ->
            webView = null
            pageReady = false
            runCatching {
                // Stops loading before destroying the view. Any exception from either call is
                // swallowed.
                wv.stopLoading()
                wv.destroy()
            }
        },
    )
}
