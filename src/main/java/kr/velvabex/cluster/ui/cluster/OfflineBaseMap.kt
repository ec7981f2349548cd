/*
 * Renders an offline vector base map for the instrument cluster from installed PMTiles files,
 * inside Compose. offlineStyleJson builds a MapLibre style with one vector source per file and,
 * for each layer track, one layer per source. OfflineBaseMap creates a single texture-mode MapView
 * and ties its lifecycle to the host lifecycle owner. It reapplies the style when the installed
 * set or theme changes and moves the camera when position, bearing, size, mode or route segments
 * change. Both effects wait until the async map callback has filled mapRef; the camera also waits
 * until onSizeChanged reports a height.
 */
package kr.velvabex.cluster.ui.cluster

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

// 주행 뷰에서 캔버스 높이에 담기는 거리(m).
const val DRIVE_VIEW_HEIGHT_M = 450.0

// 캔버스 높이가 DRIVE_VIEW_HEIGHT_M 를 담도록 위도·밀도 기준 zoom 을 계산한다(10~17.5 로 제한).
private fun matchRouteCanvasZoom(lat: Double, heightPx: Float, density: Float): Double {
  // The height is floored at 200 px so a tiny or freshly measured canvas cannot blow up the scale;
  // for example, 900 px gives 0.5 m per px.
  val metersPerPx = DRIVE_VIEW_HEIGHT_M / heightPx.coerceAtLeast(200f)
  // Scaling by cos(lat) makes ground resolution shrink away from the equator; the result is log2
  // of the ratio to the wanted metres per pixel. At lat 0, density 2 and 900 px this gives
  // log2(78271.517 / 1) ≈ 16.26, which is inside the clamp.
  val metersPerDpAtZ0 = Math.cos(Math.toRadians(lat)) * 78271.517
  return (ln(metersPerDpAtZ0 / (density * metersPerPx)) / ln(2.0)).coerceIn(10.0, 17.5)
}

/**
 * 설치된 PMTiles 파일들로 MapLibre 스타일 JSON 을 조립한다 — 파일마다 소스 하나(pm0, pm1, …),
 * 레이어 트랙마다 소스별 레이어 하나.
 */
fun offlineStyleJson(pmtilesPaths: List<String>, dark: Boolean): String {
  val bg = if (dark) "#0E131D" else "#EAEFF6"
  val earth = if (dark) "#111824" else "#E4E9F0"
  val water = if (dark) "#0B2236" else "#B9D3EA"
  val park = if (dark) "#102219" else "#D3E6D0"
  val minor = if (dark) "#222B3A" else "#FFFFFF"
  val major = if (dark) "#2E3949" else "#F8FAFC"
  val highway = if (dark) "#3B475A" else "#FDE68A"
  // Each path becomes source pm<index>, so source names follow list order. An empty list yields an
  // empty sources object and only the background layer.
  val sources = pmtilesPaths.mapIndexed { i, path -> "\"pm$i\": { \"type\": \"vector\", \"url\": \"pmtiles://file://$path\" }" }.joinToString(",")
  // landuse 폴리곤 중 "공원" 계열 kind 만 park 색으로 칠한다.
  val parkKinds = listOf("park", "forest", "wood", "grass", "nature_reserve", "garden", "golf_course", "cemetery").joinToString(", ") { "\"$it\"" }
  // roads 라인은 kind 별로 나눈다.
  fun roadStyleLayer(kind: String, color: String, widths: String): String =
    "\"type\": \"line\", \"source-layer\": \"roads\", " +
      "\"filter\": [\"==\", [\"get\", \"kind\"], \"$kind\"], " +
      "\"layout\": { \"line-cap\": \"round\", \"line-join\": \"round\" }, " +
      "\"paint\": { \"line-color\": \"$color\", \"line-width\": [\"interpolate\", [\"exponential\", 1.6], [\"zoom\"], $widths] }"
  // 트랙 이름 to 레이어 본문(id/source 제외)
  val layerTemplates = listOf(
    "earth" to "\"type\": \"fill\", \"source-layer\": \"earth\", \"paint\": { \"fill-color\": \"$earth\" }",
    "park" to "\"type\": \"fill\", \"source-layer\": \"landuse\", \"filter\": [\"in\", [\"get\", \"kind\"], [\"literal\", [$parkKinds]]], \"paint\": { \"fill-color\": \"$park\" }",
    "water" to "\"type\": \"fill\", \"source-layer\": \"water\", \"paint\": { \"fill-color\": \"$water\" }",
    "roads-minor" to roadStyleLayer("minor_road", minor, "12, 0.5, 15, 2.5, 18, 10"),
    "roads-major" to roadStyleLayer("major_road", major, "10, 0.8, 15, 4, 18, 16"),
    "roads-highway" to roadStyleLayer("highway", highway, "8, 1, 15, 6, 18, 22"),
  )
  // 트랙별로 모든 소스의 레이어를 이어 붙인다(id 에 소스 인덱스).
  val layers = mutableListOf("""{ "id": "bg", "type": "background", "paint": { "background-color": "$bg" } }""")
  // The outer loop runs over tracks, so layer order is template order across all sources. With two
  // files the order is earth-pm0, earth-pm1, park-pm0, and so on. Later tracks draw over earlier
  // ones, so roads always sit above water and land from every file.
  for ((trackId, template) in layerTemplates) {
    for (i in pmtilesPaths.indices) layers += "{ \"id\": \"$trackId-pm$i\", \"source\": \"pm$i\", $template }"
  }
  return "{ \"version\": 8, \"sources\": { $sources }, \"layers\": [ ${layers.joinToString(",")} ] }"
}

/**
 * 계기판 오프라인 베이스맵. 현재 위치를 중심으로 진행 방향을 위로 두고, 캔버스 높이에 맞춘 zoom 으로
 * 카메라를 옮긴다. overviewMode 면 경로 전체 bbox 에 맞춘다.
 */
@Composable
fun OfflineBaseMap(
  snapshot: InstrumentSnapshot,
  isDarkTheme: Boolean,
  modifier: Modifier = Modifier,
  // true 면 경로 폴리라인 bbox 에 맞춘 광역 뷰(bearing 0, 상부 22%/하부 14% padding).
  overviewMode: Boolean = false,
) {
  val context = LocalContext.current
  val density = LocalDensity.current.density

  val lifecycleOwner = LocalLifecycleOwner.current
  // This stays null until getMapAsync delivers the map. Because it is a key of both
  // LaunchedEffects, they re-run once it is set.
  var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
  // 캔버스 렌더 높이(px). 0 이면 아직 레이아웃 전.
  var heightPx by remember { mutableStateOf(0f) }
  // MapView 는 컴포지션마다 한 번만 만든다.
  val mapView = remember {
    // MapLibre is initialised before the MapView is constructed.
    MapLibre.getInstance(context)
    val options = MapLibreMapOptions.createFromAttributes(context)
      .textureMode(true)
      .logoEnabled(false)
      .attributionEnabled(false)
      .compassEnabled(false)
    MapView(context, options).also { mapView ->
      mapView.onCreate(Bundle())
      mapView.getMapAsync { map ->
        // 제스처 전부 차단
        map.uiSettings.setAllGesturesEnabled(false)
        mapRef = map
      }
    }
  }

  // MapView 수명을 lifecycleOwner 에 묶는다. 호출은 모두 runCatching 으로 감싼다.
  DisposableEffect(lifecycleOwner, mapView) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> runCatching { mapView.onStart() }
        Lifecycle.Event.ON_RESUME -> runCatching { mapView.onResume() }
        Lifecycle.Event.ON_PAUSE -> runCatching { mapView.onPause() }
        Lifecycle.Event.ON_STOP -> runCatching { mapView.onStop() }
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    runCatching {
      mapView.onStart()
      mapView.onResume()
    }
    // The observer is removed first so no later lifecycle event reaches the view. Then pause, stop
    // and destroy run in that order.
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
      runCatching {
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
      }
    }
  }

  // 설치본이나 테마가 바뀌면 스타일을 다시 쓴다(설치된 파일이 없으면 그대로 둔다).
  val installed by OfflineMapStore.installed.collectAsState()
  LaunchedEffect(mapRef, isDarkTheme, installed) {
    val map = mapRef ?: return@LaunchedEffect
    // File paths are resolved on the IO dispatcher. If the list is empty, the current style is
    // kept rather than replaced with a bare background.
    val paths = withContext(Dispatchers.IO) { OfflineMapStore.installedPaths(context, installed) }
    if (paths.isNotEmpty()) {
      map.setStyle(Style.Builder().fromJson(offlineStyleJson(paths, isDarkTheme)))
    }
  }

  val lat = snapshot.currentLat
  val lon = snapshot.currentLon
  var widthPx by remember { mutableStateOf(0f) }
  val segs = snapshot.routeTrafficSegments

  // 위치·방향·크기·모드가 바뀔 때마다 카메라를 옮긴다.
  LaunchedEffect(mapRef, lat, lon, snapshot.currentBearingDeg, heightPx, widthPx, overviewMode, segs) {
    val map = mapRef ?: return@LaunchedEffect
    // Without a position or a measured height, the camera is left where it was.
    if (lat == null || lon == null || heightPx <= 0f) return@LaunchedEffect

    // If there are no segments or no measured width, overview mode falls through to the drive
    // view.
    if (overviewMode && segs.isNotEmpty() && widthPx > 0f) {
      val points = segs.flatMap { it.coords }
      val minLat = points.minOf { it.first.toDouble() }
      val maxLat = points.maxOf { it.first.toDouble() }
      val minLon = points.minOf { it.second.toDouble() }
      val maxLon = points.maxOf { it.second.toDouble() }
      // Floored at 0.2 so longitude spans near the poles do not shrink toward zero.
      val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
      // bbox 가 폭의 72%, 높이의 64% 안에 들어가도록 zoom 을 고른다.
      val spanLatM = ((maxLat - minLat)).coerceAtLeast(0.004)
      // Spans are in degrees, with longitude scaled into latitude-equivalent degrees. Each span is
      // floored at 0.004 so a single-point or straight north-south route cannot divide by zero.
      val spanLonM = ((maxLon - minLon) * cosLat).coerceAtLeast(0.004)
      // The smaller pixels-per-degree ratio wins, so the box fits both the width and the height
      // limits.
      val scale = min(widthPx * 0.72 / spanLonM, heightPx * 0.64 / spanLatM)
      // For example, with 1000×600 px, 0.1° spans at lat 0 and density 2, the scale is min(7200,
      // 3840) = 3840. Then log2(3840·360/1024) = log2(1350) ≈ 10.4, before the 3–17.5 clamp.
      val zoom = ln(scale * cosLat * 360.0 / (density * 512.0)) / ln(2.0)
      val cam = CameraPosition.Builder()
        .target(LatLng((minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0))
        .zoom(zoom.coerceIn(3.0, 17.5))
        .bearing(0.0)
        .padding(0.0, heightPx * 0.22, 0.0, heightPx * 0.14)
        .build()
      map.moveCamera(CameraUpdateFactory.newCameraPosition(cam))
      return@LaunchedEffect
    }

    // The zoom depends only on latitude and canvas height, so the route's extent does not affect
    // the drive view.
    val zoom = matchRouteCanvasZoom(lat, heightPx, density)
    val cam = CameraPosition.Builder()
      .target(LatLng(lat, lon))
      .zoom(zoom)
      .bearing(snapshot.currentBearingDeg.toDouble())
      // 상단 padding 으로 차 위치를 캔버스 아래쪽으로 내린다.
      .padding(0.0, heightPx * 0.44, 0.0, 0.0)
      .build()
    // moveCamera jumps without animation on every key change.
    map.moveCamera(CameraUpdateFactory.newCameraPosition(cam))
  }

  // The factory returns the remembered view. Zero sizes are ignored so a collapsed layout keeps
  // its last size, and real size changes re-key the camera effect.
  AndroidView(
    factory = { mapView },
    modifier = modifier.onSizeChanged { size ->
      if (size.height > 0) heightPx = size.height.toFloat()
      if (size.width > 0) widthPx = size.width.toFloat()
    },
  )
}
