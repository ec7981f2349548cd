/*
 * Renders the consent gate with four required consent rows, an optional marketing row and a master
 * "all" row, then sends the user's choice through the auth repository. Every row reads and writes
 * one remembered set of consent keys. The start button is enabled only when all required keys are
 * in that set. Declining logs the user out. Submitting passes only the marketing flag and shows a
 * toast when the returned consent is agreed, or an inline error when the call fails.
 */
package kr.velvabex.cluster.ui.auth

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaOutlineButton
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton

/**
 * Kept out of CONSENT_ITEMS so the required-consent check never counts it, while ALL_KEYS still
 * includes it for the master toggle.
 */
private const val MARKETING_KEY = "marketing"

/**
 * List order is on-screen order. Each key is what gets stored in the checked set. A null url means
 * the row gets no view button, as for the age row.
 */
private val CONSENT_ITEMS = listOf(
    ConsentItem("terms", "[필수] 서비스 이용약관", "https://consent.example/terms"),
    ConsentItem("privacy", "[필수] 개인정보 수집·이용", "https://consent.example/privacy"),
    ConsentItem(
        "location",
        "[필수] 위치기반서비스 이용약관 · 개인위치정보 수집",
        "https://consent.example/location-terms",
    ),
    ConsentItem("ageOver14", "[필수] 만 14세 이상입니다", null),
)

/**
 * Holds five keys, the four required ones plus marketing, so "all agreed" means the optional item
 * is ticked too.
 */
private val ALL_KEYS = CONSENT_ITEMS.map { it.key } + MARKETING_KEY

// ISO-8601 시각을 KST 기준 yyyy.MM.dd 로 바꾼다. 파싱에 실패하면 앞 10자를 그대로 쓴다.
fun formatConsentDate(iso: String): String {
    // Seoul is nine hours ahead of UTC, so an instant at 16:00 UTC is formatted as the next
    // calendar day.
    val parsed = runCatching {
        Instant.parse(iso).atZone(ZoneId.of("Asia/Seoul")).toLocalDate()
            .format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
    }
    // A string shorter than ten characters is returned whole, because take never throws.
    return parsed.getOrDefault(iso.take(10))
}

// 마케팅 수신 동의 결과 토스트 문구.
fun marketingResultMessage(agreed: Boolean, iso: String): String {
    // The same date formatting as above applies here, so a malformed timestamp still produces a
    // message using its first ten characters.
    val dateLabel = formatConsentDate(iso)
    val action = if (agreed) "동의" else "동의하지 않음(철회)"
    return "$dateLabel 샘플컴퍼니(내편C) 이벤트·혜택 알림 수신에 $action 처리되었습니다."
}

@Composable
fun ConsentScreen(container: AppContainer) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the keys of the ticked rows. Each toggle assigns a new set built with plus or minus,
    // which triggers recomposition and keeps any key from appearing twice.
    var checked by remember { mutableStateOf(emptySet<String>()) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only the four required keys are checked here. An unticked marketing row therefore never
    // blocks the start button.
    val allRequiredChecked = CONSENT_ITEMS.all { it.key in checked }
    val allChecked = ALL_KEYS.all { it in checked }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TeslaOem.canvasBg)
            .safeDrawingPadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 520dp on wide screens. Vertical scrolling keeps the buttons reachable
        // on short displays.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = "서비스 이용 동의",
                color = TeslaOem.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "내편C을 시작하려면 아래 약관에 동의해 주세요. 각 항목의 「보기」에서 전체 내용을 확인할 수 있습니다.",
                color = TeslaOem.textSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(18.dp))

            // The master row is drawn highlighted and with a border colour that tracks allChecked.
            ConsentRow(
                label = "전체 동의",
                bold = true,
                checked = allChecked,
                onToggle = { checked = if (allChecked) emptySet() else ALL_KEYS.toSet() },
                onView = null,
                highlighted = true,
            )
            Spacer(Modifier.height(8.dp))
            CONSENT_ITEMS.forEach { item ->
                ConsentRow(
                    label = item.label,
                    bold = false,
                    checked = item.key in checked,
                    onToggle = {
                        checked = if (item.key in checked) checked - item.key else checked + item.key
                    },
                    onView = item.url?.let { url ->
                        {
                            // If no app can handle the link, startActivity throws, and runCatching
                            // swallows the exception, so the tap does nothing visible.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                )
                            }
                        }
                    },
                    highlighted = false,
                )
            }
            // 마케팅 선택 항목은 필수 가드에서 제외된다.
            ConsentRow(
                label = "[선택] 이벤트·혜택 등 마케팅 정보 수신 (앱 알림·이메일)",
                bold = false,
                checked = MARKETING_KEY in checked,
                onToggle = {
                    checked = if (MARKETING_KEY in checked) {
                        checked - MARKETING_KEY
                    } else {
                        checked + MARKETING_KEY
                    }
                },
                onView = null,
                highlighted = false,
            )
            Text(
                text = "선택 항목은 동의하지 않아도 서비스를 이용할 수 있고, 설정에서 언제든 바꿀 수 있습니다.",
                color = TeslaOem.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "주행 중 위치는 실시간 안내에만 쓰고 이동 경로를 서버에 저장하지 않습니다. " +
                    "동의는 앱 설정의 권한 끄기 또는 회원 탈퇴로 언제든 철회할 수 있습니다.",
                color = TeslaOem.textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // Shown only while non-null. Every submit resets error to null before the request
            // starts.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = TeslaOem.red, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TeslaOutlineButton(
                    text = "동의하지 않음",
                    onClick = {
                        // 필수 약관 미동의 시 로그아웃
                        scope.launch {
                            // This only calls logout with the reason text. The checked set and the
                            // other local state are left as they are.
                            container.authRepository.logout("약관에 동의해야 서비스를 이용할 수 있습니다.")
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // Disabled while submitting, so a second tap cannot start a parallel request
                // before the first one returns.
                TeslaPrimaryButton(
                    text = "동의하고 시작",
                    enabled = allRequiredChecked && !submitting,
                    loading = submitting,
                    onClick = {
                        submitting = true
                        error = null
                        scope.launch {
                            // 마케팅 동의 여부를 함께 보내고, 동의한 경우에만 결과 토스트를 띄운다.
                            val marketingOptIn = MARKETING_KEY in checked
                            // The call yields a Result. The success value carries agreed and
                            // updatedAt, and updatedAt is formatted into the toast text.
                            container.authRepository.submitConsent(marketingOptIn)
                                .onSuccess { consent ->
                                    if (consent.agreed) {
                                        Toast.makeText(
                                            context,
                                            marketingResultMessage(true, consent.updatedAt),
                                            Toast.LENGTH_LONG,
                                        ).show()
                                    }
                                }
                                .onFailure { error = it.message ?: "동의 내용을 저장하지 못했습니다." }
                            // Runs after both the success and the failure branches, which
                            // re-enables the button.
                            submitting = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * One consent row. Row state is never held here: the caller passes checked in and receives taps
 * through onToggle.
 */
@Composable
private fun ConsentRow(
    label: String,
    bold: Boolean,
    checked: Boolean,
    onToggle: () -> Unit,
    onView: (() -> Unit)?,
    highlighted: Boolean,
) {
    // The clip comes before clickable, so the ripple stays inside the button shape. The whole row,
    // not only the checkbox, toggles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(TeslaOem.buttonShape)
            .then(
                if (highlighted) {
                    // Only the highlighted row gets a surface background. Its border turns blue
                    // when checked.
                    Modifier
                        .background(TeslaOem.surface)
                        .border(
                            1.dp,
                            if (checked) TeslaOem.blue else TeslaOem.border,
                            TeslaOem.buttonShape,
                        )
                } else {
                    // Non-highlighted rows add no extra styling beyond the shared modifiers.
                    Modifier
                },
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new value is ignored and onToggle is called instead, so both the checkbox and the
        // row run the same caller logic.
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = TeslaOem.blue,
                uncheckedColor = TeslaOem.textMuted,
            ),
        )
        // The weight makes the label fill the free space, which pushes the optional view icon to
        // the row's end.
        Text(
            text = label,
            color = TeslaOem.textPrimary,
            fontSize = if (bold) 16.sp else 14.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // The link button exists only for items given a url.
        if (onView != null) {
            TextButton(onClick = onView) {
                Icon(
                    Icons.Filled.OpenInNew,
                    contentDescription = "약관 보기",
                    tint = TeslaOem.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
