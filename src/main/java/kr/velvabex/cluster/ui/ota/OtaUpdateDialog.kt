/*
 * Renders one dialog that serves both as the over-the-air update prompt and as the release notes
 * view, chosen from the OtaUiState passed in. The public composable first derives every display
 * value: the forced flag, version name and code, title, change lines and whether the dialog may be
 * closed. It then lays them out in two columns on wide screens or in a single scrolling column
 * otherwise. Three private composables draw the change list, the package status with download
 * progress, and the action buttons; they hold no state and only read their parameters. Every user
 * choice goes back out through the two callbacks, so the caller decides when the dialog closes and
 * when a download starts.
 */
package kr.velvabex.cluster.ui.ota

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kr.velvabex.cluster.ota.OtaUiState
import kr.velvabex.cluster.ui.theme.TeslaDivider
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton

/**
 * Shows the dialog for the given state. onDismiss receives true when the closed view had no update
 * to offer and false when an update was postponed. onDownloadAndInstall is called by both the
 * install and the reinstall button. The dialog never hides itself: it stays on screen until the
 * caller stops composing it.
 */
@Composable
fun OtaUpdateAndReleaseNotesDialog(
    uiState: OtaUiState,
    onDismiss: (isCurrent: Boolean) -> Unit,
    onDownloadAndInstall: () -> Unit
) {
    val screenInfo = LocalConfiguration.current
    // The width must exceed the height by more than 15 percent to count as landscape. For example,
    // 800×600 dp gives 800 > 690 and the two-column layout, while 700×640 dp gives 700 > 736,
    // which is false, and the single column.
    val isLandscape = screenInfo.screenWidthDp > screenInfo.screenHeightDp * 1.15f

    val info = uiState.info
    val hasUpdate = uiState.isUpdateAvailable
    val isDownloading = uiState.isDownloading
    val progress = uiState.downloadProgress
    // The update is forced when the state, the server flag or a minimum version code above 453
    // demands it, but only while an update is available, so the release notes view can always be
    // closed. For example, minVersionCode 460 forces the update, while 453 or 0 does not.
    val isForce = (uiState.isMandatory || (info?.forceUpdate == true) ||
        (info != null && info.minVersionCode > 0 && kr.velvabex.cluster.BuildConfig.VERSION_CODE < info.minVersionCode)) && hasUpdate

    // 로컬 버전
    val localVersionName = kr.velvabex.cluster.BuildConfig.VERSION_NAME
    // These local values are the fallback whenever the server info is missing or carries a blank
    // name or a non-positive code.
    val localVersionCode = kr.velvabex.cluster.BuildConfig.VERSION_CODE

    // A blank or absent versionName falls back to the local name, so the title and the package
    // card always have a version to show.
    val currentVersionName = info?.versionName?.takeIf { it.isNotBlank() } ?: localVersionName
    // Zero or negative codes count as missing, so versionCode 0 yields "Build 453".
    val currentVersionCode = info?.versionCode?.takeIf { it > 0 } ?: localVersionCode
    // Keeps at most the first ten characters, which cuts a timestamp that begins with a
    // year-month-day stamp down to that day. Shorter strings are kept whole, and null leaves the
    // build line without a date.
    val currentDate = info?.updatedAt?.take(10)

    // Mandatory takes priority over available. With no update the same dialog becomes a release
    // notes title. All three titles carry the resolved version name.
    val dialogTitle = if (isForce) {
        "필수 업데이트 · v$currentVersionName"
    } else {
        if (hasUpdate) {
            "소프트웨어 업데이트 · v${currentVersionName}"
        } else {
            "릴리즈 노트 · v${currentVersionName}"
        }
    }

    // 로컬 한국어 업데이트 정보 또는 서버 릴리스 노트 파싱
    val changes = info?.releaseNotes?.lines()
        ?.map { it.trim().removePrefix("-").removePrefix("•").trim() }
        ?.filter { it.isNotBlank() }
        ?.takeIf { it.isNotEmpty() }
        ?: listOf(
            "최신 버전의 내편 소프트웨어가 준비되었습니다.",
            "아래 버튼을 누르면 자동으로 다운로드하여 설치합니다."
        )

    // The same condition gates the back key, the outside tap, the close icon and onDismissRequest.
    // During a forced update or a running download, the dialog therefore stays until the caller
    // changes uiState or stops showing it.
    val canBeDismissed = !isForce && !isDownloading

    Dialog(
        onDismissRequest = {
            if (canBeDismissed) {
                // Passes true when no update was on offer, matching the confirm button, and false
                // when an update was postponed, matching the later button.
                onDismiss(!hasUpdate)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = canBeDismissed,
            dismissOnClickOutside = canBeDismissed,
            usePlatformDefaultWidth = false
        )
    ) {
        // Because usePlatformDefaultWidth is off, this widthIn cap together with the horizontal
        // padding decides the card width instead of the platform dialog width.
        Card(
            modifier = Modifier
                .widthIn(max = if (isLandscape) 660.dp else 460.dp)
                .fillMaxWidth()
                .padding(horizontal = if (isLandscape) 24.dp else 18.dp, vertical = 10.dp)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape),
            shape = TeslaOem.dialogShape,
            colors = CardDefaults.cardColors(
                containerColor = TeslaOem.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 18.dp)
        ) {
            // Padding and spacing shrink slightly in landscape, where vertical room is shorter.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (isLandscape) 18.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(if (isLandscape) 10.dp else 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // ── 타이틀 헤더 ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(TeslaOem.track)
                                .border(1.dp, TeslaOem.border, RoundedCornerShape(7.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon is tinted blue only when an update is on offer.
                            Icon(
                                imageVector = Icons.Rounded.SystemUpdate,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (hasUpdate) TeslaOem.blueText else TeslaOem.textPrimary
                            )
                        }
                        Column {
                            Text(
                                text = dialogTitle,
                                color = TeslaOem.textPrimary,
                                fontSize = 15.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            // Shows the resolved build code and appends the date only when one is
                            // present and not blank.
                            Text(
                                text = if (!currentDate.isNullOrBlank()) {
                                    "Build $currentVersionCode · $currentDate"
                                } else {
                                    "Build $currentVersionCode"
                                },
                                color = TeslaOem.textMuted,
                                fontSize = 11.sp,
                                letterSpacing = 0.4.sp
                            )
                        }
                    }

                    // Mirrors canBeDismissed, so the close icon disappears exactly when dismissal
                    // is blocked, and a tap on it reports the same value as onDismissRequest.
                    if (!isDownloading && !isForce) {
                        IconButton(
                            onClick = { onDismiss(!hasUpdate) },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = "닫기",
                                tint = TeslaOem.textSecondary,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }

                // Below the divider the layout splits on isLandscape. The portrait branch adds a
                // subtitle that names localVersionName rather than the server name, and it nests
                // the 200 dp change list inside an outer scroll.
                TeslaDivider()

                // ── 메인 컨텐츠 ──
                if (isLandscape) {
                    // 가로 모드: 2열 레이아웃
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // 왼쪽: 릴리즈 로그 (비중 0.56)
                        Column(
                            modifier = Modifier.weight(0.56f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // In landscape the change list keeps its own 166 dp cap and scroll,
                            // while the right column scrolls separately, so a long list stays
                            // beside the buttons rather than above them.
                            ChangelogBox(changes = changes, maxHeight = 166.dp)
                        }

                        // 오른쪽: 패키지 상태 및 버튼 (비중 0.44)
                        Column(
                            modifier = Modifier
                                .weight(0.44f)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // 소프트웨어 패키지 정보 카드
                            ApkStatusCard(
                                currentVersionName = currentVersionName,
                                isDownloading = isDownloading,
                                progress = progress
                            )

                            // 에러 메시지
                            val errMsg = uiState.errorMessage
                            // Only a non-blank message is emitted, so null or whitespace adds no
                            // extra spacedBy gap to the column.
                            if (!errMsg.isNullOrBlank()) {
                                Text(
                                    text = errMsg,
                                    color = TeslaOem.red,
                                    fontSize = 11.5.sp
                                )
                            }

                            // 액션 버튼 그룹
                            OtaActionButtons(
                                isUpdateAvailable = hasUpdate,
                                isDownloading = isDownloading,
                                progress = progress,
                                isForce = isForce,
                                onDownloadAndInstall = onDownloadAndInstall,
                                onDismiss = onDismiss
                            )
                        }
                    }
                } else {
                    // 세로 모드: 1열 스택 레이아웃
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(11.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 부제목 설명
                        Text(
                            text = if (hasUpdate) {
                                "새로운 소프트웨어 버전이 준비되었습니다. 아래 버튼을 누르면 자동으로 다운로드하여 설치합니다."
                            } else {
                                "현재 최신 버전(v${localVersionName})을 사용 중입니다. 이번 업데이트에 반영된 변경 사항입니다."
                            },
                            color = TeslaOem.textSecondary,
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp
                        )

                        // 릴리즈 로그 박스
                        ChangelogBox(changes = changes, maxHeight = 200.dp)

                        // 패키지 정보 카드
                        ApkStatusCard(
                            currentVersionName = currentVersionName,
                            isDownloading = isDownloading,
                            progress = progress
                        )

                        // 에러 메시지
                        val errMsg = uiState.errorMessage
                        // Same rule as in the landscape branch, with a slightly larger font.
                        if (!errMsg.isNullOrBlank()) {
                            Text(
                                text = errMsg,
                                color = TeslaOem.red,
                                fontSize = 12.sp
                            )
                        }

                        // 액션 버튼 그룹
                        OtaActionButtons(
                            isUpdateAvailable = hasUpdate,
                            isDownloading = isDownloading,
                            progress = progress,
                            isForce = isForce,
                            onDownloadAndInstall = onDownloadAndInstall,
                            onDismiss = onDismiss
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the change lines as a bordered, bullet-marked list. It grows with its content up to
 * maxHeight and then scrolls inside its frame.
 */
@Composable
private fun ChangelogBox(changes: List<String>, maxHeight: androidx.compose.ui.unit.Dp) {
    // Modifier order matters here. Clip, background and border come before verticalScroll, so the
    // frame stays fixed while the rows move. Padding comes after it, so the inset scrolls with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .clip(TeslaOem.cardShape)
            .background(TeslaOem.canvasBg)
            .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each entry is one line of releaseNotes, trimmed and stripped of one leading dash and
        // then one leading bullet. For example, "  - Fixed login " becomes "Fixed login". Blank
        // lines are dropped, and when nothing remains the two built-in sentences are shown
        // instead.
        for (item in changes) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Keeping the dot in its own top-aligned Text lets wrapped item lines stay
                // indented past it.
                Text(
                    text = "·",
                    color = TeslaOem.blueText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = item,
                    color = TeslaOem.textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.5.sp
                )
            }
        }
    }
}

/**
 * Shows the step from the local build name to the target name and, only while downloading, a
 * progress bar with its percent.
 */
@Composable
private fun ApkStatusCard(
    currentVersionName: String,
    isDownloading: Boolean,
    progress: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TeslaOem.cardShape)
            .background(TeslaOem.canvasBg)
            .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Rounded.CloudDownload,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = TeslaOem.textSecondary
                )
                Text(
                    text = "소프트웨어 패키지",
                    color = TeslaOem.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The left side is the same literal as localVersionName in the dialog, so when info is
            // absent both sides show the same name.
            Text(
                text = "v${kr.velvabex.cluster.BuildConfig.VERSION_NAME} → v$currentVersionName",
                color = TeslaOem.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        if (isDownloading) {
            // progress is read as a 0–100 percent. A value of 45 becomes 0.45, while 130 and -5
            // are clamped to 1 and 0 for the bar.
            LinearProgressIndicator(
                progress = { (progress / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = TeslaOem.blue,
                trackColor = TeslaOem.track
            )
            // The label prints progress as received, without the clamping used for the bar.
            Text(
                text = "다운로드 중... ($progress%)",
                color = TeslaOem.blueText,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Builds the two-button stack. The top button always starts the download, and the bottom one
 * closes the dialog unless the update is forced.
 */
@Composable
private fun OtaActionButtons(
    isUpdateAvailable: Boolean,
    isDownloading: Boolean,
    progress: Int,
    isForce: Boolean,
    onDownloadAndInstall: () -> Unit,
    onDismiss: (isCurrent: Boolean) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 1️⃣ 다운로드 및 설치 / 다시 설치 버튼
        if (isUpdateAvailable) {
            // With an update, the install action takes the primary style. While downloading it is
            // disabled and its label shows the live percent, so it cannot be tapped again
            // mid-download.
            TeslaPrimaryButton(
                text = if (isDownloading) "다운로드 중... ($progress%)" else "업데이트 다운로드 및 설치",
                onClick = onDownloadAndInstall,
                enabled = !isDownloading,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // Without an update, the same callback is offered as a secondary reinstall action and
            // is disabled in the same way during a download.
            TeslaSecondaryButton(
                text = if (isDownloading) "다운로드 중... ($progress%)" else "최신 버전 다시 설치",
                onClick = onDownloadAndInstall,
                enabled = !isDownloading,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // 2️⃣ 나중에 하기 / 확인 버튼
        if (!isForce) {
            // When forced, this button is hidden entirely, leaving the top button as the only
            // control. As passed from the dialog, isForce is true only with an update, so it never
            // hides the confirm button.
            if (isUpdateAvailable) {
                // Postponing reports false. The button is disabled during a download to match the
                // dialog's blocked dismissal.
                TeslaSecondaryButton(
                    text = "나중에 하기",
                    onClick = { onDismiss(false) },
                    enabled = !isDownloading,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // With nothing to install, confirm reports true and takes the primary style, since
                // reinstalling is the secondary choice in this case.
                TeslaPrimaryButton(
                    text = "확인",
                    onClick = { onDismiss(true) },
                    enabled = !isDownloading,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
