/*
 * Works out which required Android permissions and system settings the app still lacks for the
 * current phone role, and walks the user through them one at a time in a dialog.
 * collectMissingRequiredPermissions checks each permission in a fixed order and builds a list of
 * MissingPermissionItem entries, skipping entries that don't apply to the role or OS level.
 * RequiredPermissionsDialog shows the first item in that list that hasn't been skipped. It either
 * launches a runtime permission request or calls the item's openSettings lambda. On every
 * ON_RESUME and after every permission result it calls onPermissionsUpdated, so the caller can
 * rebuild the list. The overlay entry also keeps a SharedPreferences flag, which hides it from
 * non-cluster roles after their first visit to the settings screen.
 */
package kr.velvabex.cluster.ui.common

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.service.VelvaBexMediaListenerService
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaDivider
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton

// ── 오버레이 설정 방문 여부 플래그 ─────────────────────────
// 계기판 역할이 아니라면 한 번 설정 화면에 진입한 뒤로는 오버레이 항목을
// 다시 노출하지 않는다.
private const val PREF_PERM_WIZARD = "velvabex_perm_wizard"
/**
 * Only markOverlaySettingsVisited writes this flag and only wasOverlaySettingsVisited reads it. It
 * reads as false until first written, and nothing shown here ever clears it.
 */
private const val KEY_OVERLAY_VISITED = "overlay_settings_visited"

/**
 * [Settings.canDrawOverlays]가 거짓이면 [AppOpsManager]의
 * `android:system_alert_window` 모드로 한 번 더 확인한다.
 */
@Suppress("DEPRECATION")
fun hasOverlayPermissionSafe(context: Context): Boolean {
    // When canDrawOverlays already reports true, the method returns at once and the AppOps check
    // below never runs.
    if (Settings.canDrawOverlays(context)) return true
    // Any exception from the AppOps lookup or check becomes false through getOrDefault. A missing
    // AppOpsManager also gives false, by leaving the block early with return@runCatching.
    return runCatching {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return@runCatching false
        // From API 29 on, the op is read with unsafeCheckOpNoThrow. Older releases use
        // checkOpNoThrow, and that deprecated call is the reason for the @Suppress on the
        // function.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(),
                context.packageName,
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(),
                context.packageName,
            )
        }
        // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // fall through to false.
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)
}

/**
 * Called from the overlay item's openSettings before it tries to start the intent, so the flag is
 * set even if the settings screen fails to open. apply() updates the in-memory preferences at
 * once, so a later collectMissingRequiredPermissions call in the same process already sees true.
 */
fun markOverlaySettingsVisited(context: Context) {
    context.getSharedPreferences(PREF_PERM_WIZARD, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_OVERLAY_VISITED, true)
        .apply()
}

/**
 * Uses the same preferences file and key as markOverlaySettingsVisited, with false as the default
 * when nothing has been stored.
 */
private fun wasOverlaySettingsVisited(context: Context): Boolean =
    context.getSharedPreferences(PREF_PERM_WIZARD, Context.MODE_PRIVATE)
        .getBoolean(KEY_OVERLAY_VISITED, false)

/**
 * 필수 권한 미부여 항목을 역할별로 진단한다.
 * 모두 부여되었으면 빈 리스트를 반환한다.
 */
fun collectMissingRequiredPermissions(context: Context, settings: AppSettings): List<MissingPermissionItem> = buildList {
    val role = settings.phoneRole
    // Every role-specific branch below depends on this flag: wording, whether location is
    // diagnosed, the overlay repeat rule and the notification listener check.
    val isCluster = role == PhoneRole.CLUSTER_DISPLAY

    // 1) 주변 기기 (블루투스) — 하나라도 미부여 시 표시
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The three nearby-device permissions only exist from API 31. On older releases no
        // Bluetooth item is ever added.
        val perms = listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        // If any one of the three is missing, the whole group is reported, and all three are
        // requested together even if some were already granted.
        if (perms.any { !context.isGranted(it) }) {
            add(
                MissingPermissionItem(
                    id = "ble_nearby",
                    title = "주변 기기 (블루투스) 권한",
                    subtitle = if (isCluster) "메인폰 무선 연결 필수" else "테슬라 차량 · 계기판폰 BLE 연동",
                    description = if (isCluster)
                        "메인폰과 인터넷 없이 블루투스 무선으로 실시간 주행 데이터를 수신하기 위해 반드시 필요한 권한입니다."
                    else
                        "테슬라 차량 실시간 상태 수신 및 계기판폰과의 무선 연동을 위해 필요합니다.",
                    guideTip = "팝업에서 [허용]을 눌러주세요.",
                    actionLabel = "권한 허용하기",
                    icon = Icons.Rounded.Bluetooth,
                    runtimePermissions = perms,
                    openSettings = { ctx -> openAppDetailsSettings(ctx) },
                ),
            )
        }
    }

    // 2) 위치 (GPS)
    //    - Cluster + API 31+: 진단 제외
    //    - 그 외: 필요
    val locationRequired = !(isCluster && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    // Computed outside the locationRequired check on purpose, because the background-location step
    // below also needs it.
    val hasFineLoc = context.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    // Example: a cluster phone on API 30 gets locationRequired = true and is asked for fine
    // location. The same phone on API 31 or later skips this item.
    if (locationRequired && !hasFineLoc) {
        add(
            MissingPermissionItem(
                id = "location_fine",
                title = "위치 (GPS) 권한",
                subtitle = if (isCluster) "주변 기기 무선 연결 필수 권한" else "속도 · 단속카메라 · 휴게소 감지",
                description = if (isCluster)
                    "이 안드로이드 버전에서는 메인폰 블루투스 신호를 탐색하기 위해 위치 권한 허용이 필요합니다."
                else
                    "현재 속도, 전방 과속 단속카메라, 구간단속, 스쿨존, 충전소 및 AI 경로 탐색을 위해 정확한 위치 권한이 필요합니다.",
                guideTip = "팝업에서 [앱 사용 중에만 허용] 및 [정확한 위치]를 선택해 주세요.",
                actionLabel = "권한 허용하기",
                icon = Icons.Rounded.LocationOn,
                runtimePermissions = listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                openSettings = { ctx -> openAppDetailsSettings(ctx) },
            ),
        )
    }

    // 2-1) 백그라운드 위치 (ACCESS_BACKGROUND_LOCATION) — Android 10 (Q)에서만
    //      런타임 요청을 시도하고, 그 이상 버전에서는 설정 화면으로 안내한다.
    if (!isCluster && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasFineLoc &&
        !context.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    ) {
        // Background location is only offered to non-cluster roles on API 29 or later, and only
        // after fine location is granted. Until then, the fine-location item comes first.
        add(
            MissingPermissionItem(
                id = "location_bg",
                title = "위치 항상 허용 (백그라운드 위치 수집 안내)",
                subtitle = "화면 꺼짐 · 백그라운드 카메라 안내",
                description = "내편C는 앱이 종료되었거나 사용 중이 아닐 때에도 화면 꺼짐·다른 내비게이션 사용 중 과속 단속카메라 및 돌발 구간 음성 안내를 제공하기 위해 위치 정보를 수집합니다.",
                guideTip = "위치 권한 화면에서 [항상 허용]을 선택해 주세요.",
                actionLabel = "설정하러 가기",
                icon = Icons.Rounded.LocationOn,
                runtimePermissions = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // Only on API 29 exactly is the background permission requested through the
                    // runtime launcher.
                    listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    // From API 30 on the list is empty, so the dialog's primary button calls
                    // openSettings instead of launching a request.
                    emptyList()
                },
                openSettings = { ctx ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        openAppDetailsSettings(ctx)
                    } else {
                        openAppDetailsSettings(ctx)
                    }
                },
            ),
        )
    }

    // 3) 알림 (POST_NOTIFICATIONS) — Android 13+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Below API 33 this permission doesn't exist, so no notification item is produced there.
        if (!context.isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            add(
                MissingPermissionItem(
                    id = "post_notifications",
                    title = "알림 표시 권한",
                    subtitle = "백그라운드 주행 안내 유지",
                    description = "주행 중 백그라운드 서비스 유지 및 계기판 자동 실행 알림을 정상적으로 동작시키기 위해 필요합니다.",
                    guideTip = "팝업에서 [허용]을 눌러주세요.",
                    actionLabel = "권한 허용하기",
                    icon = Icons.Rounded.Notifications,
                    runtimePermissions = listOf(Manifest.permission.POST_NOTIFICATIONS),
                    openSettings = { ctx -> openAppDetailsSettings(ctx) },
                ),
            )
        }
    }

    // 4) 배터리 최적화 제외
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // If PowerManager can't be obtained, ignoring stays false and the battery item is still shown.
    val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
    if (!ignoring) {
        add(
            MissingPermissionItem(
                id = "battery_opt",
                title = "배터리 최적화 제외",
                subtitle = "주행 중 백그라운드 끊김 방지",
                description = "화면이 꺼지거나 다른 앱을 사용할 때도 GPS 음성 안내와 메인폰↔계기판폰 블루투스 연결이 끊기지 않도록 허용해 주세요.",
                guideTip = "팝업에서 [허용] 또는 [제한 없음]을 선택해 주세요.",
                actionLabel = "설정하기",
                icon = Icons.Rounded.BatteryChargingFull,
                openSettings = { ctx ->
                    runCatching {
                        // First tries the direct per-package prompt, using a package: URI.
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an
                        // Activity.
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:${ctx.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                    }.onFailure {
                        // 실패하면 배터리 최적화 목록 화면으로 폴백
                        runCatching {
                            // Runs only when the direct prompt throws, for example with no
                            // matching activity. If this fallback throws too, the error is
                            // swallowed and nothing opens.
                            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            ctx.startActivity(intent)
                        }
                    }
                },
            ),
        )
    }

    // 5) 오버레이 — 타 앱 위 표시 권한.
    //    [hasOverlayPermissionSafe]로 검사하고, 계기판 역할이 아니면 시스템 설정 화면에
    //    한 번 진입한 뒤로는 다시 노출하지 않는다.
    val overlayGranted = hasOverlayPermissionSafe(context)
    // Read on every collection pass, so a visit recorded by openSettings takes effect the next
    // time the list is rebuilt.
    val overlayDismissedOnce = wasOverlaySettingsVisited(context)
    // Example: on a non-cluster phone without overlay permission that has already visited the
    // settings screen, the result is !false && (false || false) = false, so the item is hidden. A
    // cluster phone keeps getting the item for as long as the permission is missing.
    val overlayRequired =
        !overlayGranted && (isCluster || !overlayDismissedOnce)
    if (overlayRequired) {
        add(
            MissingPermissionItem(
                id = "overlay",
                title = "다른 앱 위에 표시 권한",
                subtitle = if (isCluster) "차량 시동 ON 자동 전면 실행" else "다른 앱 위 플로팅 단속·길안내 버블",
                description = if (isCluster)
                    "차량 시동 ON 또는 메인폰 무선 신호가 감지되었을 때 계기판 화면을 바탕화면 위로 즉시 띄우기 위해 필요합니다."
                else
                    "홈 화면이나 다른 앱을 사용하는 동안에도 단속카메라·남은 거리·다음 턴을 작은 플로팅 버블로 띄우기 위해 필요합니다.",
                guideTip = "목록에서 [내편]을 찾아 허용해 주세요.",
                actionLabel = "설정하러 가기",
                icon = Icons.Rounded.Layers,
                openSettings = { ctx ->
                    markOverlaySettingsVisited(ctx)
                    runCatching {
                        // The overlay screen is opened with a package: URI. A failed start is
                        // swallowed, but the visited flag set just above stays set.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${ctx.packageName}"),
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                    }
                },
            ),
        )
    }

    // 6) 알림 접근 권한 (NotificationListenerService) — 계기판 역할이 아니고
    //    음악 정보 표시가 켜져 있을 때 필요.
    if (!isCluster) {
        // Both conditions must hold: the media/odometer display setting is on, and the listener
        // service is not yet enabled. With the setting off, no item appears even if access is
        // missing.
        if (settings.showMediaAndOdo && !VelvaBexMediaListenerService.isNotificationListenerEnabled(context)) {
            add(
                MissingPermissionItem(
                    id = "notification_listener",
                    title = "알림 접근 권한",
                    subtitle = "재생 중인 음악 정보 표시",
                    description = "스마트폰에서 재생 중인 음악의 제목과 아티스트를 테슬라 순정 스타일 계기판 하단에 실시간 표시하기 위해 필요합니다.",
                    guideTip = "목록에서 [내편]을 찾아 알림 접근을 허용해 주세요.",
                    actionLabel = "설정하러 가기",
                    icon = Icons.Rounded.MusicNote,
                    openSettings = { ctx ->
                        runCatching {
                            // The action is given as a string literal. A missing activity is
                            // absorbed by the surrounding runCatching.
                            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            ctx.startActivity(intent)
                        }
                    },
                ),
            )
        }
    }
}

/**
 * Compares against PERMISSION_GRANTED, so a denied or unknown permission counts as not granted.
 */
private fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Fallback target for most items. It opens this package's app-info screen, and any failure to
 * start it is silently ignored.
 */
private fun openAppDetailsSettings(context: Context) {
    runCatching {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    }
}

/**
 * 누락된 권한 항목을 한 번에 하나씩 안내하는 다이얼로그.
 * 항목이 여러 개면 항목별 인디케이터로 현재/건너뜀/예정 상태를 표시한다.
 */
@Composable
fun RequiredPermissionsDialog(
    items: List<MissingPermissionItem>,
    onPermissionsUpdated: () -> Unit = {},
    onDismissAll: () -> Unit,
) {
    // 이번 세션에서 건너뛴 권한 id 모음
    var skippedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var dismissed by remember { mutableStateOf(false) }

    // 다음에 처리할 권한 항목 결정
    val pending = items.filter { it.id !in skippedIds }
    // Once every item is skipped, or the caller passes an empty list, onDismissAll is called once
    // from an effect and nothing is drawn.
    if (pending.isEmpty()) {
        // 모든 항목 처리 완료(부여 또는 스킵) → 다이얼로그를 닫는다.
        LaunchedEffect(Unit) {
            if (!dismissed) {
                dismissed = true
                onDismissAll()
            }
        }
        return
    }
    // The current item is the first pending entry in the caller's list order, not the most
    // recently skipped or requested one.
    val currentItem = pending.first()

    val totalCount = items.size
    // Example: 5 items with 2 skipped gives pending.size = 3 and doneCount = 5 - 3 + 1 = 3, so the
    // header reads "3 / 5". The current item counts as in progress.
    val doneCount = totalCount - pending.size + 1
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // 설정 화면(또는 권한 팝업) 등에서 복귀할 때 권한 부여되었는지 새로고침
    DisposableEffect(lifecycleOwner) {
        // Returning from a settings screen or a permission prompt resumes the host, and ON_RESUME
        // asks the caller to re-check permissions.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onPermissionsUpdated()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the effect leaves composition or lifecycleOwner changes, so
        // observers don't pile up across recompositions.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val configuration = LocalConfiguration.current
    // 가로가 넓은 화면에서는 다이얼로그 폭 비율을 줄인다
    val isWideScreen = configuration.screenWidthDp > (configuration.screenHeightDp * 1.15f)

    // Runs onPermissionsUpdated for every result first, then decides whether to skip the item that
    // was shown.
    val runtimeLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // 결과 종류와 무관하게 권한 상태를 새로고침
        onPermissionsUpdated()
        // 모두 거부된 경우만 이번 세션 스킵 처리 (허용되면 목록 갱신으로 제거됨)
        if (results.values.all { !it }) {
            // Only an all-denied result skips the item. If even one permission in the group is
            // granted, the item stays pending until a rebuilt list drops it. An empty result map
            // also counts as all denied, since all is true on an empty collection.
            skippedIds = skippedIds + currentItem.id
        }
    }

    // Clicks outside the dialog are ignored, but the back button still calls onDismissAll.
    // usePlatformDefaultWidth = false lets the card's own width modifiers decide the size.
    Dialog(
        onDismissRequest = onDismissAll,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isWideScreen) 0.68f else 0.92f)
                .widthIn(max = 460.dp)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape),
            shape = TeslaOem.dialogShape,
            colors = CardDefaults.cardColors(containerColor = TeslaOem.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 18.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 22.dp),
            ) {
                // 헤더 (제목 + 진행 수)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "내편 · 초기 권한 설정",
                        color = TeslaOem.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 1.6.sp,
                    )
                    // Shows the position of the current item among all items, skipped ones
                    // included, not a count of granted permissions.
                    Text(
                        "$doneCount / $totalCount",
                        color = TeslaOem.textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(8.dp))

                // 진행률 바
                LinearProgressIndicator(
                    progress = { (doneCount.toFloat() / totalCount.coerceAtLeast(1)).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = TeslaOem.blue,
                    trackColor = TeslaOem.track,
                )

                // 1. 항목별 미니 인디케이터 (다중 항목일 때만)
                if (totalCount > 1) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One chip for every item in the caller's list, in list order, so the
                        // chips line up with the order the dialog steps through.
                        items.forEach { item ->
                            val isCurrent = item.id == currentItem.id
                            val isSkipped = item.id in skippedIds
                            // Being current takes priority over being skipped. Items after the
                            // current one keep the secondary tint.
                            val tint = when {
                                isCurrent -> Color.White
                                isSkipped -> TeslaOem.textMuted
                                else -> TeslaOem.textSecondary
                            }
                            Box(
                                modifier = Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(5.dp)).background(
                                    when {
                                        // The current item's chip gets a translucent blue fill and
                                        // a blue border. Skipped chips use the track color, and
                                        // upcoming chips use the canvas background.
                                        isCurrent -> TeslaOem.blue.copy(alpha = 0.22f)
                                        isSkipped -> TeslaOem.track
                                        else -> TeslaOem.canvasBg
                                    },
                                ).border(
                                    1.dp,
                                    if (isCurrent) TeslaOem.blue else TeslaOem.border,
                                    RoundedCornerShape(5.dp),
                                ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = item.icon,
                                    contentDescription = item.title,
                                    modifier = Modifier.size(14.dp),
                                    tint = tint,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                // 현재 항목 헤더
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(46.dp).clip(RoundedCornerShape(8.dp)).background(TeslaOem.track).border(
                            1.dp,
                            TeslaOem.border,
                            RoundedCornerShape(8.dp),
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the title text beside the icon already
                        // names the item.
                        Icon(
                            imageVector = currentItem.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = currentItem.title,
                            color = TeslaOem.textPrimary,
                            fontSize = 17.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = currentItem.subtitle,
                            color = TeslaOem.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The divider separates the current item's header from its description and guide
                // tip.
                TeslaDivider()
                Spacer(Modifier.height(14.dp))

                // ── 2. 본문 정보 필드 ──────────────────────────────
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = currentItem.description,
                        color = TeslaOem.textPrimary,
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp,
                    )

                    // 안내 문장 필드
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(TeslaOem.canvasBg).border(
                            1.dp,
                            TeslaOem.border,
                            RoundedCornerShape(6.dp),
                        ).padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The guide tip comes from the item and tells the user which option to
                        // choose in the prompt or settings screen that opens next.
                        Text(
                            text = currentItem.guideTip,
                            color = TeslaOem.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // ── 3. 하단 동작 버튼 ──────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 건너뛰기 / 나중에
                    TeslaSecondaryButton(
                        text = if (pending.size > 1) "건너뛰기" else "나중에",
                        onClick = {
                            val newSkipped = skippedIds + currentItem.id
                            skippedIds = newSkipped
                            // 모든 항목을 건너뛰었을 때만 다이얼로그를 닫는다.
                            if (items.all { it.id in newSkipped }) { dismissed = true; onDismissAll() }
                        },
                        modifier = Modifier.weight(1f),
                    )

                    // 권한 플로우 실행
                    TeslaPrimaryButton(
                        text = currentItem.actionLabel,
                        onClick = {
                            if (currentItem.runtimePermissions.isNotEmpty()) {
                                // Items that declare runtime permissions go through the launcher,
                                // and its callback handles the all-denied skip. Items with an
                                // empty list take the settings path.
                                runtimeLauncher.launch(currentItem.runtimePermissions.toTypedArray())
                            } else {
                                // Opening settings never marks the item skipped. It stays current
                                // until the caller's rebuilt list, triggered by ON_RESUME, no
                                // longer contains it.
                                currentItem.openSettings(context)
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }

                // 전체 건너뛰기 (다중 항목이 남아 있을 때만 노출)
                if (pending.size > 1) {
                    // Shown only while more than one item is pending. With a single item left, the
                    // secondary button already reads "나중에".
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Closes the dialog straight away without adding anything to skippedIds.
                        TextButton(onClick = onDismissAll) {
                            Text(
                                "전체 권한 나중에 설정",
                                color = TeslaOem.textMuted,
                                fontSize = 11.5.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
