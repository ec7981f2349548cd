/*
 * First-login profile setup: a nickname, a cluster character or an own photo. Start saves them
 * through completeOnboarding, Later skips straight to onDone.
 */
package kr.velvabex.cluster.ui.common

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.velvabex.cluster.auth.AuthSession
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors

/** 신규 가입 후 프로필(닉네임·캐릭터·사진) 설정 화면. */
@Composable
fun OnboardingProfileScreen(container: AppContainer, session: AuthSession, onDone: () -> Unit) {
    // The context is captured during composition because the picker callback and
    // saveOnboardingPhoto run outside it.
    val context = LocalContext.current
    // This scope is tied to the screen's composition, so save coroutines started from it are
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // The nickname field starts from the session's display name, and remember keeps edits across
    // recompositions.
    val nickname = remember { mutableStateOf(session.displayName) }
    val presetId = remember { mutableStateOf(CuteAvatarPreset.TIGER.id) }
    // An empty string means no own photo is chosen. A non-empty name overrides the preset: it
    // clears every preset border and changes the photo button label.
    val photoFile = remember { mutableStateOf("") }
    // saving is handed to completeOnboarding as a state holder. While it is true, Later is
    // disabled and Start shows its loading state.
    val saving = remember { mutableStateOf(false) }
    // GetContent gives a null uri when the user cancels the picker, and then nothing happens.
    // Otherwise saveOnboardingPhoto gets the photoFile and presetId holders, so it can update the
    // selection itself.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { saveOnboardingPhoto(context, uri, photoFile, presetId) }
    }

    Box(
        Modifier.fillMaxSize().background(TeslaOem.canvasBg).safeDrawingPadding().padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the form at 520dp on wide screens, and verticalScroll keeps every control
        // reachable on short ones.
        Column(Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            Text("프로필 설정", color = TeslaOem.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("계기판에 표시할 닉네임과 캐릭터를 골라 주세요.", color = TeslaOem.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(18.dp))
            // onValueChange keeps only the first 24 characters, so pasting 30 characters stores
            // just the first 24.
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it.take(24) },
                label = { Text("닉네임") },
                singleLine = true,
                colors = teslaTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CuteAvatarPreset.entries.forEach { preset ->
                    val selected = photoFile.value.isEmpty() && presetId.value == preset.id
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Tapping a preset clears photoFile, so the preset takes effect again.
                        // This only resets the state; no file is deleted here.
                        Image(
                            painterResource(preset.drawableRes),
                            contentDescription = preset.label,
                            modifier = Modifier
                                .size(52.dp)
                                .clip(CircleShape)
                                .border(2.dp, if (selected) TeslaOem.blue else Color.Transparent, CircleShape)
                                .clickable { presetId.value = preset.id; photoFile.value = "" },
                        )
                        Text(preset.label, color = TeslaOem.textMuted, fontSize = 10.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            TeslaSecondaryButton(
                if (photoFile.value.isEmpty()) "내 사진 선택" else "사진 선택됨 · 다시 선택",
                onClick = { pickPhoto.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Later calls onDone directly, without saving the nickname or avatar.
                TeslaSecondaryButton("나중에", onClick = onDone, modifier = Modifier.weight(1f), enabled = !saving.value)
                // completeOnboarding receives the state holders rather than their values, so it
                // can read the current nickname, preset and photo and toggle saving. Each tap
                // launches a new coroutine in the screen scope.
                TeslaPrimaryButton(
                    "시작하기",
                    onClick = {
                        scope.launch { completeOnboarding(session, container, onDone, saving, nickname, presetId, photoFile) }
                    },
                    modifier = Modifier.weight(1f),
                    loading = saving.value,
                )
            }
        }
    }
}
