/*
 * Builds the admin screen for planning and running a simulated drive, where a web map lets the
 * user tap in waypoints and the controls below start, pause and stop the drive. All route and
 * drive state lives in container.mockRouteEngine; the screen collects its state flow, draws from
 * it, and sends every user action back through engine methods rather than keeping route data
 * itself. Map updates go one way, from engine state to the page, through evaluateJavascript calls
 * in effects that wait until the page has finished loading. Map taps go the other way, through a
 * JavaScript bridge object that posts back to the UI thread and appends a waypoint in the engine.
 */
package kr.velvabex.cluster.ui.admin

import android.content.Intent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlin.math.roundToInt
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.location.MockRouteEngine
import kr.velvabex.cluster.location.RouteLatLng
import kr.velvabex.cluster.ui.theme.ClusterColors

/**
 * Self-contained Leaflet page with OpenStreetMap tiles, exposing the same entry points the Kotlin
 * code below calls. syncRoute clears and redraws numbered waypoint badges, then draws one polyline
 * from routePts when it has at least two points and from the waypoints otherwise, and fits the
 * view only when there are two or more waypoints. updateCar creates the car circle on the first
 * call and only moves it afterwards. Map clicks are forwarded to window.AndroidBridge.onMapTap
 * when that bridge exists.
 */
private const val LEAFLET_HTML = """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8" />
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>
  html, body, #map { margin:0; padding:0; width:100%; height:100%; background:#0b1018; }
  .wp-badge {
    background:#00d4ff; color:#000; font-weight:800; font-size:11px;
    border-radius:50%; width:22px; height:22px; line-height:22px;
    text-align:center; border:2px solid #fff; box-shadow:0 2px 6px rgba(0,0,0,0.5);
  }
</style>
</head>
<body>
<div id="map"></div>
<script>
  const map = L.map('map', { zoomControl: true }).setView([37.4950, 127.0410], 13);
  L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
    maxZoom: 19,
    attribution: '&copy; OSM'
  }).addTo(map);

  let wpMarkers = [];
  let routeLine = null;
  let carMarker = null;

  map.on('click', function(e) {
    if (window.AndroidBridge && window.AndroidBridge.onMapTap) {
      window.AndroidBridge.onMapTap(e.latlng.lat, e.latlng.lng);
    }
  });

  window.syncRoute = function(waypoints, routePts) {
    wpMarkers.forEach(m => map.removeLayer(m));
    wpMarkers = [];
    waypoints.forEach((pt, idx) => {
      const icon = L.divIcon({
        className: '',
        html: '<div class="wp-badge">' + (idx + 1) + '</div>',
        iconSize: [22, 22],
        iconAnchor: [11, 11]
      });
      wpMarkers.push(L.marker(pt, { icon }).addTo(map));
    });
    if (routeLine) { map.removeLayer(routeLine); routeLine = null; }
    const linePts = (routePts && routePts.length >= 2) ? routePts : waypoints;
    if (linePts.length >= 2) {
      routeLine = L.polyline(linePts, { color: '#00d4ff', weight: 5, opacity: 0.9 }).addTo(map);
      if (waypoints.length >= 2) {
        try { map.fitBounds(routeLine.getBounds(), { padding: [36, 36], maxZoom: 15 }); } catch (e) {}
      }
    }
  };

  window.updateCar = function(lat, lon) {
    if (!carMarker) {
      carMarker = L.circleMarker([lat, lon], {
        radius: 9, color: '#ffffff', weight: 3, fillColor: '#ff3b30', fillOpacity: 1
      }).addTo(map);
    } else {
      carMarker.setLatLng([lat, lon]);
    }
  };
</script>
</body>
</html>"""

/**
 * Takes the engine from the container and a callback for leaving the screen, which is called both
 * by the back button and right after a drive starts.
 */
@Composable
fun AdminMockRouteScreen(
    container: AppContainer,
    onBackToDashboard: () -> Unit,
) {
    val context = LocalContext.current
    // Every state emission from the engine recomposes the screen and may restart the map effects
    // below, whose keys are fields of this state.
    val state by container.mockRouteEngine.state.collectAsState()
    // Holds the WebView created in the AndroidView factory so the effects can push JavaScript into
    // it; it is not an effect key and is read only when pageLoaded changes.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Flipped to true by onPageFinished; because both map effects are keyed on it, any route or
    // fix set before the page was ready is pushed once loading ends.
    var pageLoaded by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, and the permission
        // check is skipped when a drive is already active.
        if (!state.active) container.mockRouteEngine.checkMockLocationPermission()
    }

    // Sync map polylines / markers from engine state
    LaunchedEffect(pageLoaded, state.waypoints, state.routePoints) {
        // Both guards make the effect a no-op until the page is ready; the pageLoaded key reruns
        // it then, so nothing is lost.
        val wv = webViewRef ?: return@LaunchedEffect
        if (!pageLoaded) return@LaunchedEffect
        // Locale.US forces a decimal point, so a waypoint at 37.5, 127.04 becomes
        // [37.500000,127.040000] in every device locale; a comma decimal would split each number
        // into two array items.
        val wpJs = state.waypoints.joinToString(",") { "[%.6f,%.6f]".format(Locale.US, it.lat, it.lon) }
        val rtJs = state.routePoints.joinToString(",") { "[%.6f,%.6f]".format(Locale.US, it.lat, it.lon) }
        // With two waypoints and no road route the call reads window.syncRoute([[a,b],[c,d]], []);
        // the empty second array is passed as is and left for the page to handle.
        wv.evaluateJavascript("window.syncRoute([$wpJs], [$rtJs]);", null)
    }

    // Sync current car marker position from the current fix
    LaunchedEffect(pageLoaded, state.currentFix) {
        val wv = webViewRef ?: return@LaunchedEffect
        // A null fix leaves the car marker where it last was, so stopping does not remove it from
        // the map.
        val fix = state.currentFix ?: return@LaunchedEffect
        if (!pageLoaded) return@LaunchedEffect
        // Formats the fix with Locale.US for the same reason as the route, giving for example
        // window.updateCar(37.495000, 127.041000);.
        wv.evaluateJavascript("window.updateCar(%.6f, %.6f);".format(Locale.US, fix.lat, fix.lon), null)
    }

    // Fills the screen and pads for the status and navigation bars, so header and controls stay
    // clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClusterColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // ── Header ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only calls the callback; leaving this way neither stops nor pauses a running drive.
            IconButton(onClick = onBackToDashboard) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = "뒤로", tint = ClusterColors.textPrimary)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "ADMIN 가상 GPS 주행 테스트",
                    color = ClusterColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Subtitle and its colour follow systemMockOk: emerald for the connected message,
                // amber for the hint to pick this app in developer options.
                Text(
                    text = if (state.systemMockOk)
                        "모의 위치 앱 연결됨 · 네이버 지도와 동시 주행 가능"
                    else
                        "모의 위치 앱 미지정 · 개발자 옵션에서 내편 선택 시 네이버 지도 연동",
                    color = if (state.systemMockOk) ClusterColors.emerald else ClusterColors.amber,
                    fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // 개발자 옵션 바로가기
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (state.systemMockOk) ClusterColors.emerald.copy(alpha = 0.16f)
                        else ClusterColors.amber.copy(alpha = 0.18f),
                    )
                    .border(
                        1.dp,
                        if (state.systemMockOk) ClusterColors.emerald.copy(alpha = 0.5f)
                        else ClusterColors.amber.copy(alpha = 0.6f),
                        RoundedCornerShape(8.dp),
                    )
                    .clickable {
                        // The first attempt opens developer options directly; startActivity throws
                        // when no activity handles the action, which drops into the fallback.
                        try {
                            context.startActivity(
                                Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Throwable) {
                            // Falls back to the main Settings screen, and a failure here is
                            // ignored, so the tap then has no visible effect; NEW_TASK lets the
                            // start work from a non-Activity context.
                            try {
                                context.startActivity(
                                    Intent(android.provider.Settings.ACTION_SETTINGS)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(
                    text = if (state.systemMockOk) "모의위치 OK" else "개발자 옵션",
                    color = if (state.systemMockOk) ClusterColors.emerald else ClusterColors.amber,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        // ── Preset route chips + toggles ─────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per entry in MockRouteEngine.PRESETS; a tap hands the whole preset to
            // applyPreset, and the map redraws once the engine state changes.
            MockRouteEngine.PRESETS.forEach { preset ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ClusterColors.cyan.copy(alpha = 0.14f))
                        .border(1.dp, ClusterColors.cyan.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                        .clickable { container.mockRouteEngine.applyPreset(preset) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text(preset.title, color = ClusterColors.cyan, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The toggle sends the negation of the value read at the last composition, so the
            // label and colour change only after the engine publishes the new enableSystemMock.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (state.enableSystemMock) ClusterColors.emerald.copy(alpha = 0.16f) else ClusterColors.surface)
                    .border(
                        1.dp,
                        if (state.enableSystemMock) ClusterColors.emerald.copy(alpha = 0.6f) else ClusterColors.border,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { container.mockRouteEngine.setEnableSystemMock(!state.enableSystemMock) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(
                    text = if (state.enableSystemMock) "네이버연동 ON" else "앱단독(TV보호)",
                    color = if (state.enableSystemMock) ClusterColors.emerald else ClusterColors.textSecondary,
                    fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                )
            }
            // 도로 따라 잇기
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(ClusterColors.surface)
                    .border(1.dp, ClusterColors.border, RoundedCornerShape(10.dp))
                    .clickable(enabled = state.waypoints.size >= 2 && !state.routingBusy) {
                        // Enabled only with at least two waypoints and no routing already running,
                        // so taps while routingBusy is true are ignored; the spinner in the status
                        // pill shows that state.
                        container.mockRouteEngine.snapWaypointsToRoad()
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Route, contentDescription = null, tint = ClusterColors.textPrimary, modifier = Modifier.size(14.dp))
                    Text("도로 따라 잇기", color = ClusterColors.textPrimary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // 마지막 웨이포인트 삭제
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(ClusterColors.surface)
                    .border(1.dp, ClusterColors.border, RoundedCornerShape(10.dp))
                    .clickable(enabled = state.waypoints.isNotEmpty()) {
                        // Undo sends a new list without the last point, for example three
                        // waypoints become two; the button is disabled when the list is empty, so
                        // dropLast never runs on nothing.
                        container.mockRouteEngine.setWaypoints(state.waypoints.dropLast(1))
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Icon(Icons.Rounded.Undo, contentDescription = "되돌리기", tint = ClusterColors.textSecondary, modifier = Modifier.size(15.dp))
            }
            // 웨이포인트 전체 삭제
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(ClusterColors.surface)
                    .border(1.dp, ClusterColors.border, RoundedCornerShape(10.dp))
                    .clickable(enabled = state.waypoints.isNotEmpty()) {
                        // Unlike undo, clearing also stops any active drive before the engine
                        // receives the empty waypoint list.
                        container.mockRouteEngine.stop()
                        container.mockRouteEngine.setWaypoints(emptyList())
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Icon(Icons.Rounded.Delete, contentDescription = "초기화", tint = ClusterColors.red, modifier = Modifier.size(15.dp))
            }
        }

        // ── Map (WebView) ────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, ClusterColors.border, RoundedCornerShape(14.dp)),
        ) {
            // The factory runs once and there is no update block, so all later map changes reach
            // the page only through the evaluateJavascript effects above.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // Opaque background shown behind the page before the map tiles have drawn.
                        setBackgroundColor(0xFF141E30.toInt())
                        // JavaScript must be on both for the page's map script and for the
                        // AndroidBridge object to be callable.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        // Replaces the WebView's default user agent with a fixed mobile browser
                        // string for every request the page makes.
                        settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                        webChromeClient = WebChromeClient()
                        webViewClient = object : WebViewClient() {
                            // Runs on the UI thread after the page loads; writing Compose state
                            // here recomposes the screen and restarts both map effects with a
                            // ready page.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                pageLoaded = true
                            }
                        }
                        // Receives map taps from the page's JavaScript
                        addJavascriptInterface(
                            object {
                                // Only methods marked with this annotation are visible to page
                                // script, and the page calls onMapTap with the tapped latitude and
                                // longitude.
                                @JavascriptInterface
                                fun onMapTap(lat: Double, lng: Double) {
                                    // Bridge calls arrive on a WebView worker thread, not the main
                                    // thread, so the work is posted to the view's UI thread before
                                    // it touches the engine.
                                    this@apply.post {
                                        val engine = container.mockRouteEngine
                                        // Reads the engine's current value rather than the
                                        // captured Compose state, so quick successive taps each
                                        // append to the newest list; two waypoints plus a tap give
                                        // three.
                                        engine.setWaypoints(engine.state.value.waypoints + RouteLatLng(lat, lng))
                                    }
                                }
                            },
                            "AndroidBridge",
                        )
                        // Loads the map page bundled in the app assets; onPageFinished then marks
                        // the page ready.
                        loadUrl("file:///android_asset/leaflet/map.html")
                        // Set at the end of the factory, before the asynchronous load finishes, so
                        // the effects find it once pageLoaded turns true.
                        webViewRef = this
                    }
                },
            )
            // Status pill floating over the map
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The spinner appears only while the engine reports routingBusy, beside
                    // whatever statusMessage the engine last set.
                    if (state.routingBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = ClusterColors.cyan, strokeWidth = 2.dp)
                    }
                    Text(state.statusMessage, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // ── Controls panel ───────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ClusterColors.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Progress
            if (state.active) {
                // Shown only during an active drive; the lambda reads progressFraction at draw
                // time, and Material3 treats it as a 0 to 1 fraction.
                LinearProgressIndicator(
                    progress = { state.progressFraction },
                    modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                    color = ClusterColors.cyan,
                    trackColor = ClusterColors.surfaceElevated,
                )
            }
            // Speed control row
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("주행 속도", color = ClusterColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                // Shows the engine's integer speed, which is also the value the slider below is
                // drawn from.
                Text("${state.speedKmh} km/h", color = ClusterColors.cyan, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(10.dp))
                // The slider is driven by engine state, so it moves only as far as setSpeedKmh
                // accepts; a drag to 57.6 sends 58, and the range limits input to 10 to 120 km/h.
                Slider(
                    value = state.speedKmh.toFloat(),
                    onValueChange = { container.mockRouteEngine.setSpeedKmh(it.roundToInt()) },
                    modifier = Modifier.weight(1f),
                    valueRange = 10f..120f,
                    colors = SliderDefaults.colors(
                        thumbColor = ClusterColors.cyan,
                        activeTrackColor = ClusterColors.cyan,
                    ),
                )
            }
            // Action row: interlocked start/pause/exit control.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The action row swaps on state.active: a single start button when idle, and
                // pause, dashboard and stop buttons during a drive.
                if (!state.active) {
                    // A drive can start from a road route or from raw waypoints, each needing two
                    // points; one waypoint and an empty route leaves the button disabled, as does
                    // routing in progress.
                    val canStart = (state.routePoints.size >= 2 || state.waypoints.size >= 2) && !state.routingBusy
                    // Starting also leaves the screen at once through onBackToDashboard, so the
                    // drive continues while the dashboard is shown.
                    Button(
                        onClick = {
                            container.mockRouteEngine.start()
                            onBackToDashboard()
                        },
                        enabled = canStart,
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ClusterColors.cyan, contentColor = Color.Black),
                    ) {
                        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text("주행하기", fontWeight = FontWeight.ExtraBold)
                    }
                } else {
                    // The icon and label show what a tap will do: PlayArrow with the resume label
                    // while paused, the Pause icon otherwise.
                    OutlinedButton(
                        onClick = { container.mockRouteEngine.togglePause() },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(
                            if (state.paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                            contentDescription = null,
                            tint = ClusterColors.cyan,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(if (state.paused) "재개" else "일시정지", color = ClusterColors.textPrimary, fontWeight = FontWeight.Bold)
                    }
                    // Returns to the dashboard without touching the engine, so the drive keeps
                    // running.
                    Button(
                        onClick = onBackToDashboard,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ClusterColors.cyan, contentColor = Color.Black),
                    ) {
                        Icon(Icons.Rounded.Dashboard, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text("계기판", fontWeight = FontWeight.ExtraBold)
                    }
                    // Stopping ends the drive; once the engine reports active false the row
                    // switches back to the start button and the progress bar disappears.
                    Button(
                        onClick = { container.mockRouteEngine.stop() },
                        modifier = Modifier.height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ClusterColors.red, contentColor = Color.White),
                    ) {
                        Text("종료", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
