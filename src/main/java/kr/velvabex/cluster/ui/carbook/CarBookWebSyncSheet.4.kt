/*
 * Handlers and state accessors for a car-book web sync sheet, each working on Compose state
 * holders passed in by the caller rather than on fields of its own. Most actions change state,
 * sometimes persist it to SharedPreferences or the secure vault, and then increment refreshTick.
 * Sync requests go either to TeslaMate or to a cookie-based web source. A web source must pass
 * three checks in order: no background collection is already running, the source is connected, and
 * the manual cooldown has expired. A finished background collection is applied to the repository
 * and recorded, and then bgSyncSource is cleared, which lets the next web sync start.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import kr.velvabex.cluster.carbook.WebSyncSecureVault
import kr.velvabex.cluster.di.AppContainer

/**
 * Opens the system notification-listener settings. FLAG_ACTIVITY_NEW_TASK is required when the
 * context is not an Activity.
 */
private fun onOpenNotificationListenerSettings(context: Context, refreshTick: MutableIntState) {
    // Settings screen may be missing on some devices; failures are ignored
    runCatching {
        context.startActivity(
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    // The tick is incremented even when startActivity throws, so the caller re-reads listener
    // status after every tap.
    setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
}
/**
 * Updates the in-memory toggle first and then persists it, so the UI reflects the change without
 * waiting for the asynchronous apply().
 */
private fun onAutoDailyEnabledChange(prefs: SharedPreferences, autoDailyEnabled: MutableState<Boolean>, checked: Boolean) {
    setAutoDailyEnabled(autoDailyEnabled, checked)
    prefs.edit().putBoolean("auto_daily_sync_enabled", checked).apply()
}
/**
 * Stores the hour exactly as given, and no range check happens here.
 */
private fun onAutoDailyHourSelect(hour: Int, prefs: SharedPreferences, autoDailyHour: MutableIntState) {
    setAutoDailyHour(autoDailyHour, hour)
    prefs.edit().putInt("auto_daily_sync_hour", hour).apply()
}
private fun setVaultEditSource(vaultEditSource: MutableState<WebSyncSource?>, source: WebSyncSource?) {
    vaultEditSource.value = source
}
private fun getVaultEditSource(vaultEditSource: MutableState<WebSyncSource?>): WebSyncSource? {
    return vaultEditSource.value
}
private fun getSuperchargerSyncing(superchargerSyncing: MutableState<Boolean>): Boolean {
    return superchargerSyncing.value
}
private fun setSuperchargerSyncing(superchargerSyncing: MutableState<Boolean>, z: Boolean) {
    superchargerSyncing.value = z
}
/**
 * Fire-and-forget launch. The superchargerSyncing holder is handed to superchargerSync, which owns
 * it from then on.
 */
private fun onSuperchargerSyncClick(
    scope: kotlinx.coroutines.CoroutineScope,
    superchargerSyncing: androidx.compose.runtime.MutableState<Boolean>,
    container: AppContainer,
    carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository,
    prefs: android.content.SharedPreferences,
    context: android.content.Context,
    refreshTick: androidx.compose.runtime.MutableIntState
) {
    scope.launch { superchargerSync(superchargerSyncing, container, carBookRepository, prefs, context, refreshTick) }
}
private fun onLoginModalSourceSelect(src: WebSyncSource, loginModalSource: androidx.compose.runtime.MutableState<WebSyncSource?>) {
    setLoginModalSource(loginModalSource, src)
}
/**
 * TeslaMate requests check only the settings. Web-source requests go through the
 * running-collection, login and cooldown checks, and each rejection ends with a toast.
 */
private fun onSyncRequested(
    isTm: Boolean, context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope,
    connected: Boolean, src: WebSyncSource, settings: androidx.compose.runtime.State<AppSettings>,
    container: AppContainer, isTeslaMateSyncing: androidx.compose.runtime.MutableState<Boolean>,
    carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository, refreshTick: androidx.compose.runtime.MutableIntState,
    bgSyncSource: androidx.compose.runtime.MutableState<WebSyncSource?>, loginModalSource: androidx.compose.runtime.MutableState<WebSyncSource?>,
    currentOdoKm: Int?, carBookState: androidx.compose.runtime.State<*>
) {
    if (isTm) {
        // TeslaMate needs both the enabled flag and a non-blank base URL. If either is missing,
        // the user is pointed to the advanced integration settings and nothing is launched.
        if (!settingsValue(settings).teslaMateEnabled || settingsValue(settings).teslaMateBaseUrl.isBlank()) {
            android.widget.Toast.makeText(context, "설정 > 고급 연동에서 TeslaMate 주소와 토큰을 먼저 입력해 주세요.", android.widget.Toast.LENGTH_LONG).show(); return
        }
        scope.launch { teslaMateSync(container, context, isTeslaMateSyncing, settings, carBookRepository, refreshTick) }
    } else {
        // A non-null bgSyncSource means a collection is in flight, so only one web source is
        // collected at a time whichever source was tapped.
        if (getBgSyncSource(bgSyncSource) != null) {
            val curr = getBgSyncSource(bgSyncSource)
            android.widget.Toast.makeText(context, "현재 ${curr?.label} 수집이 진행 중입니다. 잠시 후 다시 눌러 주세요.", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            if (!connected) {
                android.widget.Toast.makeText(context, "먼저 [로그인 연동]을 1회 진행해 쿠키를 저장해 주세요.", android.widget.Toast.LENGTH_SHORT).show()
                // Without saved cookies, the login modal opens for this source instead of syncing.
                setLoginModalSource(loginModalSource, src)
            } else {
                val remainMs = remainingManualSyncCooldownMs(context, src)
                if (remainMs > 0L) {
                    // Remaining cooldown rounded up to whole seconds
                    val totalSec = ((remainMs + 999L) / 1000L).toInt()
                    val m = totalSec / 60
                    val s = totalSec % 60
                    val timeStr = if (m > 0) "${m}분 ${s}초" else "${s}초"
                    android.widget.Toast.makeText(
                        context,
                        "방금 수집을 완료했습니다. 계정 보호를 위해 $timeStr 뒤에 다시 조회해 주세요.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                } else {
                    // backgroundSync receives bgSyncSource so that it can mark this source as in
                    // flight.
                    scope.launch { backgroundSync(src, carBookRepository, currentOdoKm, context, carBookState, refreshTick, bgSyncSource) }
                }
            }
        }
    }
}
private fun onVaultEditSourceSelect(src: WebSyncSource, vaultEditSource: androidx.compose.runtime.MutableState<WebSyncSource?>) {
    setVaultEditSource(vaultEditSource, src)
}
private fun getIdInput(idInput: androidx.compose.runtime.MutableState<String>): String {
    return idInput.value
}
private fun setIdInput(idInput: androidx.compose.runtime.MutableState<String>, s: String) {
    idInput.value = s
}
private fun getPwInput(pwInput: androidx.compose.runtime.MutableState<String>): String {
    return pwInput.value
}
private fun setPwInput(pwInput: androidx.compose.runtime.MutableState<String>, s: String) {
    pwInput.value = s
}
private fun onSaveCredential(
    context: android.content.Context, editSrc: WebSyncSource, idInput: androidx.compose.runtime.MutableState<String>,
    pwInput: androidx.compose.runtime.MutableState<String>, refreshTick: androidx.compose.runtime.MutableIntState,
    vaultEditSource: androidx.compose.runtime.MutableState<WebSyncSource?>
) {
    // A credential is saved only when both fields are non-blank. Otherwise nothing is stored and
    // no toast appears.
    if (getIdInput(idInput).isNotBlank() && getPwInput(pwInput).isNotBlank()) {
        WebSyncSecureVault.saveCredential(context, editSrc, getIdInput(idInput), getPwInput(pwInput))
        android.widget.Toast.makeText(context, "내 폰 보안 저장소에 암호화 저장되었습니다.", android.widget.Toast.LENGTH_SHORT).show()
        setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
    }
    // The editor closes in every case, including when the input was blank and nothing was saved.
    setVaultEditSource(vaultEditSource, null)
}
/**
 * Runs after a background collection returns its raw JSON text for activeBg.
 */
private fun onBackgroundSyncResult(
    activeBg: WebSyncSource, context: android.content.Context, carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository,
    currentOdoKm: Int?, scope: kotlinx.coroutines.CoroutineScope, settings: androidx.compose.runtime.State<AppSettings>,
    container: AppContainer, refreshTick: androidx.compose.runtime.MutableIntState,
    bgSyncSource: androidx.compose.runtime.MutableState<WebSyncSource?>, raw: String
) {
    // The message from applying the JSON is both saved as the source's sync metadata and shown to
    // the user.
    val msg = applyExtractedJson(carBookRepository, currentOdoKm, activeBg, raw); saveSyncMeta(context, activeBg, msg)
    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
    // The same message goes to the TeslaMate enrichment step, which runs only if that integration
    // is enabled.
    triggerTeslaMateEnrichmentIfEnabled(scope, settings, container, carBookRepository, context, refreshTick, activeBg, msg)
    // Clearing bgSyncSource comes last and releases the in-flight check in onSyncRequested. The
    // tick increment makes the caller reload the updated data.
    setBgSyncSource(bgSyncSource, null); setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
}
/**
 * Plain accessors for the keyword draft, following the same pattern as the id and password inputs.
 */
private fun getNewKeyword(newKeyword: MutableState<String>): String {
    return newKeyword.value
}
private fun setNewKeyword(newKeyword: MutableState<String>, s: String) {
    newKeyword.value = s
}
