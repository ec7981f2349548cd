/*
 * Offers the offline base map where the cluster is drawn: when the minimap is on, no region is
 * installed and a server is set, a dialog lists OfflineMapStore's regions; picking one starts its
 * download, whose progress and error the dialog shows until it is installed or closed. A main
 * phone linked to a cluster phone leaves the map to the cluster phone.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

@Composable
fun OfflineMapPromptHost(container: AppContainer, settings: AppSettings, isPeerConnected: Boolean) {
    val context = LocalContext.current
    val installed by OfflineMapStore.installed.collectAsState()
    val downloads by OfflineMapStore.downloads.collectAsState()
    var dismissed by rememberSaveable { mutableStateOf(false) }
    val baseUrl = settings.activeBaseUrl?.takeIf { it.isNotBlank() }
    if (dismissed || !settings.showMiniMap || installed.isNotEmpty() || baseUrl == null) return
    if (isPeerConnected && settings.phoneRole != PhoneRole.CLUSTER_DISPLAY) return
    val metered = OfflineMapStore.isMeteredNetwork(context)
    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = { TextButton(onClick = { dismissed = true }) { Text("나중에") } },
        title = { Text("오프라인 지도 받기") },
        text = {
            Column {
                Text(if (metered) "모바일 데이터로 받으면 요금이 나올 수 있습니다." else "계기판 미니맵에 쓸 지역을 고르세요.")
                OfflineMapStore.REGIONS.forEach { region ->
                    val d = downloads[region.id]
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = d == null || d.error != null) {
                                OfflineMapStore.start(context, container.appScope, baseUrl, region)
                            }
                            .padding(vertical = 8.dp),
                    ) {
                        Text("${region.label} · ${String.format(Locale.US, "%.0fMB", region.sizeBytes / 1_000_000.0)}")
                        Text(d?.error ?: region.desc)
                        if (d != null && d.error == null) {
                            LinearProgressIndicator(
                                progress = { if (d.total > 0) d.downloaded.toFloat() / d.total else 0f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        },
    )
}
