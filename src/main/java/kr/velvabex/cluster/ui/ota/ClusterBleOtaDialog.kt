/*
 * Renders a modal dialog for a remote update notice and gates starting the update on the phone
 * having internet access. The composable seeds a connectivity flag from isInternetConnected, then
 * keeps refreshing it in a polling coroutine; every status tile, colour and button choice below
 * reads that one flag. A forced notice (notice.forceUpdate) removes the close icon, outside-tap
 * dismissal and the postpone button. onStartUpdateCheck is invoked only from the primary button,
 * and only after a fresh connectivity check passes; without internet, both buttons open the system
 * Wi-Fi settings instead.
 */
package kr.velvabex.cluster.ui.ota

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kr.velvabex.cluster.ble.RemoteOtaNotice
import kr.velvabex.cluster.ui.theme.TeslaDivider
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton

/**
 * 원격 OTA 공지를 보여 주고, 인터넷 연결 상태를 확인해
 * 업데이트를 시작하게 하는 Tesla 톤 다이얼로그.
 */
@Composable
fun ClusterBleOtaDialog(
    notice: RemoteOtaNotice,
    onDismiss: () -> Unit,
    onStartUpdateCheck: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Landscape needs the width to exceed the height by more than 15%: for 800x600 dp, 600 × 1.15
    // = 690 and 800 > 690, so it counts as landscape, while 700x640 dp (limit 736) keeps the
    // narrower portrait card.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp * 1.15f
    // Computed synchronously inside remember so the very first frame already shows the real
    // connection state instead of waiting for the polling loop's first pass.
    var hasInternet by remember { mutableStateOf(isInternetConnected(context)) }

    // 1.5초마다 인터넷 연결 상태를 다시 확인
    LaunchedEffect(Unit) {
        // The loop never ends on its own; it stops only when the LaunchedEffect is cancelled as
        // the dialog leaves composition, so the status tile can lag a real change by up to 1.5
        // seconds.
        while (true) {
            hasInternet = isInternetConnected(context)
            delay(1500)
        }
    }

    // Captured once per recomposition; every forced-only branch below reads this value rather than
    // the notice directly.
    val isForce = notice.forceUpdate

    // Back press always reaches onDismiss, even for a forced notice, whereas tapping outside is
    // honoured only when the update is optional; platform default width is turned off so the
    // card's own fractional width and max width apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = !isForce,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The card takes 78% of the width capped at 600 dp in landscape, or 92% capped at 440 dp
        // in portrait, so on a 400 dp wide portrait screen it is 368 dp.
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isLandscape) 0.78f else 0.92f)
                .widthIn(max = if (isLandscape) 600.dp else 440.dp)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape),
            shape = TeslaOem.dialogShape,
            colors = CardDefaults.cardColors(containerColor = TeslaOem.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 18.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = if (isLandscape) 18.dp else 22.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TeslaOem.track)
                                .border(1.dp, TeslaOem.border, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Rounded.SystemUpdate,
                                contentDescription = null,
                                modifier = Modifier.size(19.dp),
                                tint = if (isForce) TeslaOem.red else TeslaOem.blueText,
                            )
                        }
                        Column {
                            // Title and icon tint both switch on isForce: red tint with the
                            // mandatory-update title, otherwise the blue tint with the optional
                            // title.
                            Text(
                                text = if (isForce) "필수 소프트웨어 업데이트" else "계기판폰 업데이트",
                                color = TeslaOem.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = "v${kr.velvabex.cluster.BuildConfig.VERSION_NAME} → v${notice.versionName}",
                                color = TeslaOem.textSecondary,
                                fontSize = 11.5.sp,
                            )
                        }
                    }
                    // The close icon exists only for optional notices, so a forced dialog can be
                    // left only by back press or by starting the update.
                    if (!isForce) {
                        IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = "닫기",
                                tint = TeslaOem.textSecondary,
                                modifier = Modifier.size(17.dp),
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                TeslaDivider()
                Spacer(modifier = Modifier.height(14.dp))

                Text(
                    text = if (isForce) {
                        "안정적인 주행 연동을 위해 인터넷(Wi-Fi 또는 메인폰 핫스팟)을 연결해 최신 버전으로 업데이트해 주세요."
                    } else {
                        "인터넷(Wi-Fi 또는 메인폰 핫스팟)을 연결하면 계기판폰을 최신 버전(v${notice.versionName})으로 업데이트할 수 있습니다."
                    },
                    color = TeslaOem.textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The status tile gets a translucent green border when online and the neutral
                // border otherwise; both text lines inside it follow the same flag.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TeslaOem.cardShape)
                        .background(TeslaOem.canvasBg)
                        .border(
                            1.dp,
                            if (hasInternet) TeslaOem.green.copy(alpha = 0.45f) else TeslaOem.border,
                            TeslaOem.cardShape,
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = if (hasInternet) Icons.Rounded.Wifi else Icons.Rounded.WifiOff,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (hasInternet) TeslaOem.green else TeslaOem.amber,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (hasInternet) {
                                "인터넷 연결됨 · 바로 업데이트 가능"
                            } else {
                                "인터넷 미연결 · Wi-Fi / 핫스팟 대기 중"
                            },
                            color = if (hasInternet) TeslaOem.green else TeslaOem.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = if (hasInternet) {
                                "아래 버튼을 누르면 최신 버전을 다운로드하고 설치합니다."
                            } else {
                                "메인폰 핫스팟이나 Wi-Fi에 연결되면 자동으로 감지됩니다."
                            },
                            color = TeslaOem.textSecondary,
                            fontSize = 11.5.sp,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Button row layout depends on two flags: offline shows Wi-Fi settings plus the
                // primary button; online and optional shows the postpone button plus primary;
                // online and forced shows the primary button alone, filling the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With weights 1 and 1.25, the primary button gets 1.25 / 2.25 ≈ 56% of the
                    // row's free width.
                    if (!hasInternet) {
                        TeslaSecondaryButton(
                            text = "Wi-Fi 설정",
                            onClick = {
                                runCatching {
                                    // NEW_TASK is added because the context comes from
                                    // LocalContext and may not be an Activity; runCatching
                                    // swallows a failure such as no settings screen being
                                    // available, leaving the dialog unchanged.
                                    context.startActivity(
                                        Intent(Settings.ACTION_WIFI_SETTINGS)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    } else if (!isForce) {
                        // Weights 0.85 and 1.25 give the primary button 1.25 / 2.1 ≈ 60% of the
                        // row's free width.
                        TeslaSecondaryButton(
                            text = "나중에 하기",
                            onClick = onDismiss,
                            modifier = Modifier.weight(0.85f),
                        )
                    }
                    // The click handler re-checks connectivity instead of trusting the polled
                    // flag, which may be up to 1.5 seconds old, and stores the fresh result so the
                    // UI updates even if the action is not taken.
                    TeslaPrimaryButton(
                        text = if (hasInternet) "지금 업데이트 받기" else "인터넷 연결 후 업데이트",
                        onClick = {
                            hasInternet = isInternetConnected(context)
                            if (hasInternet) {
                                // Reached only when the fresh check succeeded; the dialog does not
                                // dismiss itself here, so closing it is left to the caller.
                                onStartUpdateCheck()
                            } else {
                                // Same fallback as the Wi-Fi settings button, so an offline tap on
                                // the primary button sends the user to connect rather than doing
                                // nothing.
                                runCatching {
                                    context.startActivity(
                                        Intent(Settings.ACTION_WIFI_SETTINGS)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            }
                        },
                        modifier = Modifier.weight(1.25f),
                    )
                }
            }
        }
    }
}

/**
 * Reports true only when the active network advertises NET_CAPABILITY_INTERNET and runs over
 * Wi-Fi, cellular or Ethernet; any other transport, a missing service, no active network, absent
 * capabilities or any thrown exception all yield false.
 */
private fun isInternetConnected(context: Context): Boolean {
    // getOrDefault(false) turns an exception raised by the system calls, for example a missing
    // network-state permission, into a plain disconnected result instead of a crash during
    // composition or polling.
    return runCatching {
        // The return false statements inside the runCatching lambda return from
        // isInternetConnected itself, since runCatching is inline, so they bypass getOrDefault
        // entirely.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // NET_CAPABILITY_INTERNET states that the network claims internet access, not that it has
        // been validated, so a captive or dead hotspot can still report true here.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )
    }.getOrDefault(false)
}
