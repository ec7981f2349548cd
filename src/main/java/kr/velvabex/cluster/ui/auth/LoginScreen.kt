/*
 * Builds the sign-in screen: a scrolling column with a branding header, an optional error banner,
 * a Google sign-in button, a card that starts the cluster-phone flow, terms text with two links
 * and a version label. Screen state lives in remembered Compose state inside LoginScreen. The
 * button handlers launch suspend flows on the composition's coroutine scope and pass setter
 * lambdas, so those flows can drive the spinner and the error banner. Ten quick taps on the
 * version label open AdminIdPasswordLoginDialog, which keeps its own credential, server-mode and
 * loading state and hands them to adminLoginFlow. Settings are read from container.settingsRepo as
 * collected state and written back only through settingsRepo.update.
 */
package kr.velvabex.cluster.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaMinimalEmblem
import kr.velvabex.cluster.ui.theme.TeslaDivider
import kr.velvabex.cluster.ui.theme.TeslaSegmentedControl
import kr.velvabex.cluster.ui.theme.TeslaSecondaryButton
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors

/**
 * Entry composable for signing in. initialReason, when non-blank, is shown as the first error
 * message. The screen owns the Google loading flag, the banner text, the hidden admin-entry tap
 * counter and the dialog visibility flag.
 */
@Composable
fun LoginScreen(container: AppContainer, initialReason: String?) {
    // Collected as Compose state, so every emission from the settings repository recomposes the
    // screen with the new values.
    val settings by container.settingsRepo.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var googleLoading by remember { mutableStateOf(false) }
    // Keyed on initialReason, so passing a different reason resets the banner to it and drops any
    // message the Google flow wrote; the same reason keeps the current text.
    var errorMsg by remember(initialReason) { mutableStateOf(initialReason) }
    var showAdminLoginDialog by remember { mutableStateOf(false) }
    // The count and the last tap time together detect the hidden admin gesture. A start value of 0
    // makes the first tap always begin a fresh count, because now minus 0 is far above 2500.
    var versionTapCount by remember { mutableIntStateOf(0) }
    var lastVersionTapMs by remember { mutableLongStateOf(0L) }

    // MOCK 모드로 남아 있으면 NAS 로 되돌린다.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition and reads
        // settings at that moment only, so a switch to MOCK made later while the screen stays
        // shown is not reverted here.
        if (settings.endpointMode == EndpointMode.MOCK) {
            // copy changes only endpointMode; all other settings fields keep their current values.
            container.settingsRepo.update { it.copy(endpointMode = EndpointMode.NAS) }
        }
    }

    // The gradient background is applied before the status and navigation bar padding, so it fills
    // the whole window behind the system bars while the content stays inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF15161A), TeslaOem.canvasBg, Color(0xFF090A0C)),
                ),
            )
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical scrolling lets the header and actions overflow on short screens or with large
        // fonts instead of being clipped.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header block: emblem, app name and tagline, with fixed top and bottom padding
            // separating it from the action column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp, bottom = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                TeslaMinimalEmblem(size = 70.dp)
                Spacer(Modifier.height(22.dp))
                Text(
                    "내편",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "내가 쓰려고 만든 테슬라 콕핏",
                    color = TeslaOem.textSecondary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                )
            }

            // widthIn comes before fillMaxWidth, so the column fills the width on phones but stops
            // at 380dp on wide displays.
            Column(
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner appears only for a non-null, non-blank message; null, empty or
                // whitespace-only text shows nothing.
                errorMsg?.takeIf { it.isNotBlank() }?.let { msg ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(TeslaOem.buttonShape)
                            .background(TeslaOem.red.copy(alpha = 0.14f))
                            .border(1.dp, TeslaOem.red.copy(alpha = 0.45f), TeslaOem.buttonShape)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        Text(
                            msg,
                            color = Color(0xFFFF8A98),
                            fontSize = 12.5.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // Remembered with scope, context and container as keys, so the button gets the
                // same lambda across recompositions. Each click starts a new coroutine, and the
                // two setters let googleLoginFlow toggle googleLoading and write errorMsg on this
                // screen.
                val onGoogleClick: () -> Unit =
                    remember(scope, context, container) {
                        { scope.launch { googleLoginFlow(context, container, setLoading = { googleLoading = it }, setError = { errorMsg = it }) } }
                    }

                // The button is disabled only while googleLoading is true. Repeat clicks are
                // therefore blocked only after the flow has called setLoading(true).
                Button(
                    onClick = onGoogleClick,
                    enabled = !googleLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = TeslaOem.buttonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF4F5F7),
                        contentColor = Color(0xFF111215),
                        disabledContainerColor = TeslaOem.track,
                        disabledContentColor = TeslaOem.textMuted,
                    ),
                ) {
                    // While loading, the button shows only a small spinner in place of the logo
                    // and label, so the button keeps its size.
                    if (googleLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = TeslaOem.blue,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            GoogleLogoBadge(size = 18.dp)
                            Text("Google 계정으로 시작", fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // Both dividers have weight 1, so they split the width left over by the label
                // evenly and keep the label centred.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TeslaDivider(Modifier.weight(1f))
                    Text(
                        "또는",
                        color = TeslaOem.textMuted,
                        fontSize = 11.5.sp,
                    )
                    TeslaDivider(Modifier.weight(1f))
                }

                // clickable comes after clip, so the ripple follows the button shape. It comes
                // before padding, so the padded area is also tappable. There is no loading guard
                // here: each tap launches clusterPhoneStartFlow again.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TeslaOem.buttonShape)
                        .background(TeslaOem.surface)
                        .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                        .clickable { scope.launch { clusterPhoneStartFlow(container) } }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Speed,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = TeslaOem.textPrimary,
                    )
                    // weight(1f) gives the text column all the width between the two icons, which
                    // pushes the arrow to the right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            "계기판 전용폰으로 시작",
                            color = TeslaOem.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "로그인 · 인터넷 없이 간편 무선 연결",
                            color = TeslaOem.textSecondary,
                            fontSize = 11.5.sp,
                        )
                    }
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = TeslaOem.textSecondary,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // remember has no keys, so the annotated string and its link styles are built once
                // while the screen stays composed, not on every recomposition.
                val termsText = remember {
                    val styles = TextLinkStyles(
                        style = SpanStyle(color = TeslaOem.blueText, textDecoration = TextDecoration.Underline),
                    )
                    buildAnnotatedString {
                        append("가입하면 동의 화면에서 ")
                        // A LinkAnnotation.Url span is opened through the platform URI handler
                        // when tapped, because no custom link listener is given.
                        withLink(LinkAnnotation.Url("https://cluster.example/terms", styles)) {
                            append("이용약관")
                        }
                        append(" 및 ")
                        withLink(LinkAnnotation.Url("https://cluster.example/privacy", styles)) {
                            append("개인정보처리방침")
                        }
                        append("에 대한 동의를 받습니다.")
                    }
                }
                // Text handles taps on the link spans itself, so no clickable modifier is needed
                // for the terms.
                Text(
                    termsText,
                    color = TeslaOem.textMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )

                // 2.5초 안에 10번 탭하면 관리자 로그인 창을 연다.
                val onVersionTap = remember {
                    {
                        // Consecutive taps no more than 2500 ms apart add to the count; a longer
                        // gap restarts it at 1. For taps at 0, 1000 and 3600 ms, the third gap is
                        // 2600, so the count drops to 1. Only the gap between neighbouring taps
                        // counts, so ten taps can span more than 2.5 s in total.
                        val now = System.currentTimeMillis()
                        versionTapCount =
                            if (now - lastVersionTapMs <= 2500L) versionTapCount + 1 else 1
                        lastVersionTapMs = now
                        // The count is reset when the dialog opens, so opening it again takes
                        // another ten taps.
                        if (versionTapCount >= 10) {
                            versionTapCount = 0
                            showAdminLoginDialog = true
                        }
                    }
                }
                // The clickable has a null indication and its own interaction source, so taps show
                // no ripple and the label looks static. Padding after clickable enlarges the touch
                // target beyond the text.
                Text(
                    "내편 v1.6.62-debug",
                    modifier = Modifier
                        .clickable(
                            interactionSource =
                                remember { MutableInteractionSource() },
                            indication = null,
                        ) { onVersionTap() }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = TeslaOem.textMuted.copy(alpha = 0.8f),
                    fontSize = 11.5.sp,
                    letterSpacing = 0.6.sp,
                )
            }
        }
    }

    // The dialog is composed outside the Box, at screen level. Dismissing clears the flag, which
    // removes the dialog and discards its remembered fields, so reopening starts from empty
    // inputs.
    if (showAdminLoginDialog) {
        AdminIdPasswordLoginDialog(
            container = container,
            onDismiss = { showAdminLoginDialog = false },
        )
    }
}

/**
 * Modal ID and password login. It holds its own input, server panel, loading and error state.
 * Login is handed to adminLoginFlow with a snapshot of those values and the current settings.
 */
@Composable
private fun AdminIdPasswordLoginDialog(
    container: AppContainer,
    onDismiss: () -> Unit,
) {
    // Collected separately from LoginScreen, so the mode segment and URL field track settings
    // changes while the dialog is open.
    val settings by container.settingsRepo.settings.collectAsState()
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Defaults to checked. The value is passed to adminLoginFlow as persistSession.
    var keepLoggedIn by remember { mutableStateOf(true) }
    var showServerConfig by remember { mutableStateOf(false) }
    // Keyed on the mode and both base URLs. Choosing another mode or any URL change in settings
    // reseeds the field and discards unsaved edits. MOCK falls back to nasBaseUrl. Typed text is
    // never saved here; it only reaches adminLoginFlow as serverDraft.
    var serverUrlInput by remember(settings.endpointMode, settings.nasBaseUrl, settings.localDevBaseUrl) {
        mutableStateOf(
            when (settings.endpointMode) {
                EndpointMode.NAS -> settings.nasBaseUrl
                EndpointMode.LOCAL_DEV -> settings.localDevBaseUrl
                EndpointMode.MOCK -> settings.nasBaseUrl
            },
        )
    }
    // Written only through the setLoading callback given to adminLoginFlow. It disables Close and
    // drives the primary button's loading look.
    var loading by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val fieldColors = teslaTextFieldColors()
    // Back presses and outside taps go through this guard and are ignored while loading is true.
    // The lambda reads loading through its state delegate, so it sees the current value even
    // though it is remembered.
    val onDismissDlg =
        remember(onDismiss) {
            {
                if (!loading) onDismiss()
            }
        }

    // usePlatformDefaultWidth = false drops the platform's dialog width, so the Column modifiers
    // alone set the width.
    Dialog(
        onDismissRequest = onDismissDlg,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Order matters. The outer 20dp padding keeps a margin from the screen edges, widthIn caps
        // the card at 400dp, clip, background and border draw the card, scrolling applies inside
        // it, and the inner 22dp padding scrolls with the content.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .clip(TeslaOem.dialogShape)
                .background(TeslaOem.surface)
                .border(1.dp, TeslaOem.border, TeslaOem.dialogShape)
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("계정 로그인", color = TeslaOem.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "발급된 관리자 또는 사용자 계정으로 로그인합니다.",
                color = TeslaOem.textSecondary,
                fontSize = 12.sp,
            )
            TeslaDivider()
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("아이디") },
                leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                singleLine = true,
                colors = fieldColors,
                shape = TeslaOem.buttonShape,
            )
            // The trailing icon flips passwordVisible, which swaps between plain text and
            // PasswordVisualTransformation. The stored password text itself never changes.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("비밀번호") },
                leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                singleLine = true,
                visualTransformation =
                    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = TeslaOem.buttonShape,
                colors = fieldColors,
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = "비밀번호 표시",
                            tint = TeslaOem.textSecondary,
                        )
                    }
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The whole row toggles keepLoggedIn, so tapping the label works the same as
                // tapping the checkbox.
                Row(
                    modifier = Modifier.clickable { keepLoggedIn = !keepLoggedIn },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Checkbox(
                        checked = keepLoggedIn,
                        onCheckedChange = { keepLoggedIn = it },
                        colors =
                            CheckboxDefaults.colors(
                                checkedColor = TeslaOem.blue,
                                uncheckedColor = TeslaOem.textMuted,
                                checkmarkColor = Color.White,
                            ),
                    )
                    Text("자동 로그인", color = TeslaOem.textPrimary, fontSize = 13.sp)
                }
                // Only shows or hides the server panel; it changes no settings.
                TextButton(onClick = { showServerConfig = !showServerConfig }) {
                    Text(
                        if (showServerConfig) "서버 설정 접기" else "서버 설정",
                        color = TeslaOem.blueText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            AnimatedVisibility(visible = showServerConfig) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TeslaOem.cardShape)
                        .background(TeslaOem.canvasBg)
                        .border(1.dp, TeslaOem.border, TeslaOem.cardShape)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Segment order follows the declaration order of EndpointMode.entries, and
                    // each segment shows that mode's label.
                    val modes = EndpointMode.entries
                    // indexOf gives -1 if the mode is not in the list; coerceAtLeast(0) then
                    // selects the first segment so the control always gets a valid index.
                    TeslaSegmentedControl(
                        modes.map { it.label },
                        modes.indexOf(settings.endpointMode).coerceAtLeast(0),
                        { idx ->
                            val mode = modes[idx]
                            // Picking a segment writes the mode to settings at once. The collected
                            // settings then recompose the dialog (the POI cache is dropped), and the
                            // new mode reseeds serverUrlInput through its remember keys.
                            scope.launch { applyEndpointMode(container, mode) }
                        },
                    )
                    // The URL field is hidden in MOCK mode, but serverUrlInput still holds
                    // nasBaseUrl and is still sent as serverDraft.
                    if (settings.endpointMode != EndpointMode.MOCK) {
                        OutlinedTextField(
                            value = serverUrlInput,
                            onValueChange = { serverUrlInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("서버 주소") },
                            singleLine = true,
                            shape = TeslaOem.buttonShape,
                            colors = fieldColors,
                        )
                    }
                }
            }
            // Only non-blank messages are shown, so setError(null) or an empty string hides the
            // line.
            errorMsg?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Color(0xFFFF8A98),
                    fontSize = 12.5.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Calls onDismiss directly instead of the loading guard; being disabled while
                // loading gives the same protection.
                TeslaSecondaryButton(
                    "닫기",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                )
                // Enabled only when both fields hold a non-whitespace character. The click
                // captures the settings, URL draft, credentials and keep-logged-in flag as they
                // are at that moment. onDismiss is passed so the flow can close the dialog itself.
                TeslaPrimaryButton(
                    "로그인",
                    onClick = {
                        scope.launch {
                            adminLoginFlow(
                                container,
                                onDismiss,
                                setLoading = { loading = it },
                                setError = { errorMsg = it },
                                settings = settings,
                                serverDraft = serverUrlInput,
                                loginId = username,
                                loginPassword = password,
                                persistSession = keepLoggedIn,
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = username.isNotBlank() && password.isNotBlank(),
                    loading = loading,
                )
            }
        }
    }
}

/** Google 「G」 글리프의 단순화 (구글 컬러 아크 + 파란 가로 막대). */
@Composable
private fun GoogleLogoBadge(size: Dp = 20.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // Stroke width is 20% of the smaller side. At 18dp it is 3.6dp, giving padding 1.8dp and
        // an arc box of 14.4dp. Insetting by half a stroke keeps each arc's outer edge inside the
        // canvas.
        val stroke = this.size.minDimension * 0.20f
        val padding = stroke / 2f
        // Despite its name, this value is the top-left offset of the arc box, used as topLeft in
        // each drawArc.
        val arcRect = Offset(padding, padding)
        val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
        // Each drawArc measures angles in degrees clockwise from the positive x axis. Red spans
        // -145 to -45, blue -8 to 46, green 42 to 144 and yellow 140 to 218 (that is, -142). The
        // only gap is between -45 and -8, which leaves the opening at the upper right. The other
        // joins overlap by 3 or 4 degrees, so no seams show.
        val center = Offset(this.size.width / 2f, this.size.height / 2f)

        // 빨간 (위쪽)
        drawArc(
            color = Color(0xFFEA4335), startAngle = -145f, sweepAngle = 100f, useCenter = false,
            topLeft = arcRect, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Butt),
        )
        // 노란 (왼쪽)
        drawArc(
            color = Color(0xFFFBBC05), startAngle = 140f, sweepAngle = 78f, useCenter = false,
            topLeft = arcRect, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Butt),
        )
        // 초록 (아래쪽)
        drawArc(
            color = Color(0xFF34A853), startAngle = 42f, sweepAngle = 102f, useCenter = false,
            topLeft = arcRect, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Butt),
        )
        // 파랑 (오른쪽)
        drawArc(
            color = Color(0xFF4285F4), startAngle = -8f, sweepAngle = 54f, useCenter = false,
            topLeft = arcRect, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Butt),
        )
        // 중앙 가로 막대
        drawLine(
            color = Color(0xFF4285F4),
            start = center,
            end = Offset(this.size.width - padding * 0.35f, center.y),
            strokeWidth = stroke,
            cap = StrokeCap.Butt,
        )
    }
}

/** TeslaMinimalEmblem 을 그대로 그린다. */
@Composable
fun TeRadarLogoMark(
    size: Dp = 72.dp,
    modifier: Modifier = Modifier,
) {
    // Delegates directly to TeslaMinimalEmblem, passing size and the caller's modifier unchanged.
    TeslaMinimalEmblem(size = size, modifier = modifier)
}
