/*
 * Picks the single full screen to show from login state, consent and profile status, vehicle
 * onboarding, phone role and the open sub-page, then layers at most one modal dialog on top. Every
 * input is a flow from the AppContainer collected as Compose state, so any emission recomposes the
 * whole tree. Local flags are kept with remember or rememberSaveable and are shared between the
 * side effects, which set them, and the routing branches, which read them. Lifecycle observers
 * recheck permissions and updates on resume and flush usage stats on stop. The update modal is
 * drawn outside the login branches, so it can cover any screen, including the splash and login
 * screens.
 */
package kr.velvabex.cluster.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.service.FloatingNavOverlayService
import kr.velvabex.cluster.ui.admin.AdminMockRouteScreen
import kr.velvabex.cluster.ui.auth.ConsentScreen
import kr.velvabex.cluster.ui.auth.LoginScreen
import kr.velvabex.cluster.ui.auth.TeRadarLogoMark
import kr.velvabex.cluster.ui.carbook.ChargerGuideFullScreen
import kr.velvabex.cluster.ui.carbook.CarBookScreen
import kr.velvabex.cluster.ui.carbook.DailyAutoWebSyncHost
import kr.velvabex.cluster.ui.cluster.OfflineMapPromptHost
import kr.velvabex.cluster.ui.common.ClusterAwaitingMainScreen
import kr.velvabex.cluster.ui.common.MutualPairingConfirmDialog
import kr.velvabex.cluster.ui.common.OnboardingProfileScreen
import kr.velvabex.cluster.ui.common.RequiredPermissionsDialog
import kr.velvabex.cluster.ui.common.SearchingPeerDialog
import kr.velvabex.cluster.ui.common.collectMissingRequiredPermissions
import kr.velvabex.cluster.ui.control.VehicleControlScreen
import kr.velvabex.cluster.ui.dashboard.DashboardScreen
import kr.velvabex.cluster.ui.dashboard.VehicleCheckDialog
import kr.velvabex.cluster.ui.ops.AppNoticeItem
import kr.velvabex.cluster.ui.ops.AppNoticePopupDialog
import kr.velvabex.cluster.ui.ops.reload
import kr.velvabex.cluster.ui.ota.ClusterBleOtaDialog
import kr.velvabex.cluster.ui.ota.OtaUpdateAndReleaseNotesDialog
import kr.velvabex.cluster.ui.pairing.VehiclePairingScreen
import kr.velvabex.cluster.ui.settings.SettingsScreen
import kr.velvabex.cluster.ui.theme.rememberResolvedDarkTheme
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaDivider
import java.time.LocalDate

/**
 * Routing order inside the logged-in branch is fixed: offline-token mismatch, then consent, then
 * profile, then vehicle pairing, then the admin route, then a sub-page, and finally the dashboard
 * or the awaiting screen. Putting a check earlier in that chain hides every screen below it.
 */
@Composable
fun AppRoot(container: AppContainer) {
    val auth by container.authRepository.state.collectAsState()
    val vehicleProfile by container.vehicleRepository.profile.collectAsState()
    val settings by container.settingsRepo.settings.collectAsState()
    val snapshot by container.instrumentEngine.snapshot.collectAsState()
    // The theme depends on the chosen mode plus the live position and weather label, so it can
    // flip while the app is open.
    val resolvedClusterDark = rememberResolvedDarkTheme(
        settings.clusterThemeMode,
        snapshot.currentLat,
        snapshot.currentLon,
        snapshot.weatherLabel,
    )
    // Runs during composition, before any child reads the shared palette, so the screens drawn in
    // this pass already use the resolved colours.
    TeslaOem.setDark(resolvedClusterDark)
    val otaUiState = container.otaManager.uiState.collectAsState()
    val otaUi by otaUiState
    val remoteOtaNotice by container.dualPhoneLink.remoteOtaNotice.collectAsState()
    // Example: 0 km/h with the vehicle link up and gear D counts as driving; 0 km/h with the link
    // down counts as parked whatever the gear. At 3 km/h or more it is always driving.
    val isDrivingForOta = snapshot.speedKmh >= 3 || (snapshot.teslaConnected && snapshot.gear != Gear.P)
    // A value of 0 means no version has been dismissed yet. It holds the last non-forced cluster
    // update code the user closed, and it survives activity recreation.
    var dismissedClusterOtaCode by rememberSaveable { mutableStateOf(0) }
    var permDialogDismissed by rememberSaveable { mutableStateOf(false) }
    // Unlike the saveable flags, these reset whenever AppRoot leaves composition.
    var clusterSearchDismissed by remember { mutableStateOf(false) }
    var showPeerSearchModal by remember { mutableStateOf(false) }
    var initialOtaChecked by remember { mutableStateOf(false) }
    val appCtx = LocalContext.current
    val isClusterAwake by container.dualPhoneLink.isClusterScreenAwake.collectAsState()
    val isPeerConnected by container.dualPhoneLink.isPeerConnected.collectAsState()
    val dualLinkStatus by container.dualPhoneLink.linkStatusText.collectAsState()
    val pendingPairingRequest by container.dualPhoneLink.pendingPairingRequest.collectAsState()
    var clusterEverConnected by remember { mutableStateOf(false) }
    var clusterDisconnectedLong by remember { mutableStateOf(false) }
    // If the link comes back within 8 seconds, the effect is cancelled during the delay, so the
    // flag never turns true for that short drop.
    LaunchedEffect(isPeerConnected) {
        if (isPeerConnected) {
            clusterEverConnected = true
            clusterDisconnectedLong = false
        } else {
            // Only treat the link as lost after it stays down for 8 seconds
            delay(8_000L)
            clusterDisconnectedLong = true
        }
    }
    // Example: a cluster that has a paired peer and has connected once stays on the dashboard for
    // the first 8 seconds of a drop, then switches to the awaiting screen. An unpaired cluster
    // switches at once.
    val awaitingFirstMainPair = settings.phoneRole == PhoneRole.CLUSTER_DISPLAY &&
        !isPeerConnected &&
        isClusterAwake &&
        (settings.pairedPeerId.isBlank() || !clusterEverConnected || clusterDisconnectedLong)
    // Computed once, on the first composition. After that, only the lifecycle effect below and the
    // permission dialog's grant callback update it.
    var missingPerms by remember { mutableStateOf(collectMissingRequiredPermissions(appCtx, settings)) }
    val phoneRole = settings.phoneRole
    // Also runs on the first composition. Switching into the cluster role clears both dismissals
    // so the search and permission dialogs can appear again. Any other role closes the search
    // modal.
    LaunchedEffect(phoneRole) {
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
            clusterSearchDismissed = false
            permDialogDismissed = false
        } else {
            showPeerSearchModal = false
        }
    }
    // Keyed on the paired id as well, so a new pairing re-runs it. Marking the search as dismissed
    // stops the auto-open effect below from reopening the modal after the connection drops.
    LaunchedEffect(isPeerConnected, settings.pairedPeerId) {
        if (isPeerConnected) {
            showPeerSearchModal = false
            clusterSearchDismissed = true
        }
    }
    // This effect only ever sets the modal to true. Closing it is left to the connection effect,
    // the role effect and the dialog's own dismiss callback.
    LaunchedEffect(
        settings.phoneRole,
        vehicleProfile.onboardingCompleted,
        isPeerConnected,
        clusterSearchDismissed,
        permDialogDismissed,
        missingPerms.isEmpty(),
        isClusterAwake
    ) {
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
            // The permission condition means a cluster with missing permissions only sees the
            // search modal after the permission dialog has been dismissed.
            if (
                vehicleProfile.onboardingCompleted &&
                !isPeerConnected &&
                !clusterSearchDismissed &&
                (permDialogDismissed || missingPerms.isEmpty()) &&
                isClusterAwake
            ) {
                showPeerSearchModal = true
            }
        }
    }
    val permLifecycleOwner = LocalLifecycleOwner.current
    // The closure captures the settings that were current when the effect started. A settings
    // change that is not one of these keys is only picked up on the next re-keying or resume.
    DisposableEffect(permLifecycleOwner, auth, settings.phoneRole, settings.showMediaAndOdo) {
        // Re-checks the required permissions now and every time the app resumes
        fun refreshPerms() {
            // Permissions are not checked before login, so the dialog cannot appear over the login
            // or consent screens.
            if (auth !is AuthState.LoggedIn) return
            val next = collectMissingRequiredPermissions(appCtx, settings)
            // Writes only on a real change, which avoids a recomposition on every resume.
            if (next != missingPerms) missingPerms = next
        }
        refreshPerms()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshPerms()
            }
        }
        permLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            permLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Fires one check the first time a non-blank base URL appears. The guard lives in remember, so
    // a fresh AppRoot checks again.
    LaunchedEffect(settings.activeBaseUrl) {
        if (!initialOtaChecked) {
            val baseUrl = settings.activeBaseUrl
            if (!baseUrl.isNullOrBlank()) {
                initialOtaChecked = true
                container.otaManager.checkForUpdate(true)
            }
        }
    }
    // Once the notices have loaded after a login, the newest popup notice shows unless it was put
    // away for today (the notices come newest first).
    var popupNotice by remember { mutableStateOf<AppNoticeItem?>(null) }
    val noticePrefs = remember { appCtx.getSharedPreferences("velvabex_notice_popup", Context.MODE_PRIVATE) }
    LaunchedEffect(auth) {
        if (auth is AuthState.LoggedIn) {
            reload(container.httpClient, { list ->
                popupNotice = list.firstOrNull { it.popup && noticePrefs.getString(it.id, null) != LocalDate.now().toString() }
            }, {})
        }
    }
    // Also checks on every transition into LoggedIn, provided a base URL is already known.
    LaunchedEffect(auth) {
        if (auth is AuthState.LoggedIn) {
            val baseUrl = settings.activeBaseUrl
            if (!baseUrl.isNullOrBlank()) {
                container.otaManager.checkForUpdate(true)
            }
        }
    }

    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer outlives individual compositions, so the driving state is read from the
    // snapshot's current value instead of the value composed earlier.
    DisposableEffect(lifecycleOwner, settings.activeBaseUrl) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !settings.activeBaseUrl.isNullOrBlank()) {
                val isDrivingNow = container.instrumentEngine.snapshot.value.let {
                    it.speedKmh >= 3 || (it.teslaConnected && it.gear != Gear.P)
                }
                scope.launch {
                    container.otaManager.checkForUpdate(true, isDrivingNow)
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                // Stopping the app pushes out buffered usage events without waiting for the
                // result.
                container.usageStatsTracker.flushAsync()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Null means the main view, which is either the dashboard or the cluster's awaiting screen.
    // The value survives recreation.
    var activeSubPage by rememberSaveable { mutableStateOf<SubPage?>(null) }
    var showAdminMockRoute by rememberSaveable { mutableStateOf(false) }
    var showPairingFromSettings by rememberSaveable { mutableStateOf(false) }

    // Fires when the value changes and on the first composition, so a restored sub-page is tracked
    // again. Reselecting the current tab cannot fire, because the nav bar ignores it.
    LaunchedEffect(activeSubPage) {
        when (activeSubPage) {
            SubPage.CAR_BOOK -> container.usageStatsTracker.track("tab_carbook")
            SubPage.CHARGERS -> container.usageStatsTracker.track("tab_chargers")
            SubPage.VEHICLE_CONTROL -> container.usageStatsTracker.track("tab_control")
            SubPage.SETTINGS -> container.usageStatsTracker.track("tab_settings")
            null -> {}
        }
    }

    // A plain local copy is needed because a delegated var cannot be smart-cast inside the when
    // branches below.
    val currentSubPage = activeSubPage

    // Binding to a local allows smart casts, so the branches can read reason and session.
    when (val currentAuth = auth) {
        is AuthState.Loading -> {
            Box(Modifier.fillMaxSize().background(TeslaOem.canvasBg), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TeRadarLogoMark(72.dp)
                    Spacer(Modifier.height(18.dp))
                    Text(
                        "내편",
                        color = TeslaOem.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 6.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "내가 쓰려고 만든 테슬라 콕핏",
                        color = TeslaOem.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(20.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = TeslaOem.blue,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        is AuthState.LoggedOut -> {
            // Each composition in the logged-out state clears navigation, stops the mock route and
            // hides the floating overlay. This way a later login starts from the dashboard.
            activeSubPage = null
            showAdminMockRoute = false
            showPairingFromSettings = false
            container.mockRouteEngine.stop()
            FloatingNavOverlayService.hide(appCtx)
            LoginScreen(container, currentAuth.reason)
        }
        is AuthState.LoggedIn -> {
            // Offline mode is recognised only by this exact token string. The admin role match
            // ignores case.
            val offlineClusterMode = currentAuth.session.token == "offline_cluster_mode"
            val isAdminSession = currentAuth.session.role.equals("admin", ignoreCase = true)
            // Logs out when the offline token is used in a role other than cluster display. The
            // matching branch below already shows the login screen in the same frame, without
            // waiting for the logout to finish.
            LaunchedEffect(offlineClusterMode, settings.phoneRole) {
                if (offlineClusterMode && settings.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
                    container.authRepository.logout(
                        "메인폰·단독 모드는 계정 로그인이 필요합니다.",
                        false,
                    )
                }
            }
            val needsProfile by container.authRepository.needsProfileSetup.collectAsState()
            val pendingConsentVersion by container.authRepository.pendingConsentVersion.collectAsState()
            if (offlineClusterMode && settings.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
                LoginScreen(container, "메인폰·단독 모드는 계정 로그인이 필요합니다.")
            } else if (pendingConsentVersion != null && !offlineClusterMode) {
                ConsentScreen(container)
            } else if (needsProfile) {
                OnboardingProfileScreen(
                    container,
                    currentAuth.session,
                    { container.authRepository.completeProfileSetup() },
                )
            } else if (!vehicleProfile.onboardingCompleted || showPairingFromSettings) {
                // Back is intercepted only when pairing was opened from Settings, and it returns
                // there. During first-time onboarding this handler stays disabled.
                BackHandler(enabled = showPairingFromSettings) {
                    showPairingFromSettings = false
                    activeSubPage = SubPage.SETTINGS
                }
                VehiclePairingScreen(
                    container,
                    { showPairingFromSettings = false },
                    showPairingFromSettings,
                    {
                        showPairingFromSettings = false
                        activeSubPage = SubPage.SETTINGS
                    },
                )
            } else if (showAdminMockRoute && isAdminSession) {
                // The flag alone has no effect: a non-admin session falls through to the normal
                // screens even when it is set.
                BackHandler(enabled = true) { showAdminMockRoute = false }
                AdminMockRouteScreen(
                    container,
                    { showAdminMockRoute = false },
                )
            } else {
                if (currentSubPage != null) {
                    // From any sub-page, back returns to the main view rather than to the previous
                    // tab.
                    androidx.activity.compose.BackHandler(enabled = true) {
                        activeSubPage = null
                    }
                    // Without the bottom bar, the column itself must avoid the navigation bar.
                    // With the bar, the bar pads itself and the content box consumes the bottom
                    // inset, so the child screens do not pad twice.
                    val showBottomBar = settings.phoneRole != PhoneRole.CLUSTER_DISPLAY
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(TeslaOem.canvasBg)
                            .then(
                                if (!showBottomBar) {
                                    Modifier.navigationBarsPadding()
                                } else {
                                    Modifier
                                }
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The weight gives the sub-page all the height that the nav bar does not
                        // take.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .then(
                                    if (settings.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
                                        Modifier.consumeWindowInsets(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                                    } else {
                                        Modifier
                                    }
                                ),
                        ) {
                            when (currentSubPage) {
                                SubPage.VEHICLE_CONTROL -> VehicleControlScreen(
                                    container,
                                    { activeSubPage = null }
                                )
                                SubPage.CHARGERS -> ChargerGuideFullScreen(
                                    container,
                                    { activeSubPage = null }
                                )
                                SubPage.CAR_BOOK -> CarBookScreen(
                                    container,
                                    { activeSubPage = null }
                                )
                                // The second callback hands over to the pairing branch through
                                // showPairingFromSettings. Closing pairing, or pressing back
                                // there, reopens Settings.
                                SubPage.SETTINGS -> SettingsScreen(
                                    container,
                                    { activeSubPage = null },
                                    {
                                        activeSubPage = null
                                        showPairingFromSettings = true
                                    },
                                )
                            }
                        }
                        if (settings.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
                            SubPageBottomNavBar(
                                current = currentSubPage,
                                onSelect = { activeSubPage = it }
                            )
                        }
                    }
                } else {
                    // On the cluster this replaces the dashboard. Its callbacks restart the link,
                    // open Settings, or unpair and scan again. The peer name is passed only when a
                    // peer id is stored.
                    if (awaitingFirstMainPair) {
                        ClusterAwaitingMainScreen(
                            settings.pairedPeerName.takeIf { settings.pairedPeerId.isNotBlank() },
                            dualLinkStatus,
                            { container.dualPhoneLink.forceRestart() },
                            { activeSubPage = SubPage.SETTINGS },
                            { container.dualPhoneLink.unpairAndRescan() },
                        )
                    } else {
                        DashboardScreen(
                            container,
                            { activeSubPage = SubPage.SETTINGS },
                            { activeSubPage = SubPage.CAR_BOOK },
                            { activeSubPage = SubPage.CHARGERS },
                            { activeSubPage = SubPage.VEHICLE_CONTROL },
                            isAdminSession,
                            { showAdminMockRoute = true },
                            {
                                clusterSearchDismissed = false
                                container.dualPhoneLink.forceRestart(PhoneRole.CLUSTER_DISPLAY)
                                showPeerSearchModal = true
                            },
                            {
                                container.dualPhoneLink.forceRestart(PhoneRole.MAIN_SENDER)
                                showPeerSearchModal = true
                            },
                        )
                    }
                }
            }

            // Dialogs and background hosts are allowed only after consent, profile setup and
            // vehicle onboarding are done, and never while pairing is open from Settings.
            val showVehicleCheck =
                !(pendingConsentVersion != null && !offlineClusterMode) &&
                    !needsProfile &&
                    vehicleProfile.onboardingCompleted &&
                    !showPairingFromSettings

            // At most one of these dialogs shows at a time, in priority order: an incoming pairing
            // request, the cluster update notice, missing permissions, the peer search, then the app notice. All
            // of them wait while the update modal is open.
            if (!otaUi.isModalOpen && showVehicleCheck) {
                val notice = remoteOtaNotice
                val needsClusterScreenAwake = settings.phoneRole == PhoneRole.CLUSTER_DISPLAY
                // Example: with code 42 dismissed, a non-forced notice for 42 stays hidden, a
                // notice for 43 shows, and a forced notice for 42 still shows.
                val shouldShowClusterOta = !isDrivingForOta &&
                    needsClusterScreenAwake &&
                    isClusterAwake &&
                    notice != null &&
                    (notice.forceUpdate || dismissedClusterOtaCode != notice.versionCode)

                val pendingPairing = pendingPairingRequest
                if (pendingPairing != null && isClusterAwake) {
                    MutualPairingConfirmDialog(
                        pendingPairing,
                        { container.dualPhoneLink.approvePendingPairing() },
                        { container.dualPhoneLink.rejectPendingPairing() },
                    )
                } else if (shouldShowClusterOta && notice != null) {
                    // The second callback remembers the dismissal. The third starts an update
                    // check in the composition's scope.
                    ClusterBleOtaDialog(
                        notice,
                        {
                            // Forced notices are never recorded, so they come back on every
                            // composition that meets the conditions.
                            if (!notice.forceUpdate) dismissedClusterOtaCode = notice.versionCode
                        },
                        { scope.launch { container.otaManager.checkForUpdate(true) } },
                    )
                } else if (!permDialogDismissed && missingPerms.isNotEmpty() && isClusterAwake) {
                    // Granting recomputes the list and tells the engine and the link to retry
                    // location and Bluetooth work. Dismissing is remembered across recreation.
                    // Both paths restart the link.
                    RequiredPermissionsDialog(
                        missingPerms,
                        {
                            missingPerms = collectMissingRequiredPermissions(appCtx, settings)
                            container.instrumentEngine.onLocationPermissionGranted()
                            container.instrumentEngine.onBlePermissionGranted()
                            container.dualPhoneLink.forceRestart()
                        },
                        {
                            permDialogDismissed = true
                            container.dualPhoneLink.forceRestart()
                        },
                    )
                } else if (
                    showPeerSearchModal &&
                    !awaitingFirstMainPair &&
                    settings.phoneRole != PhoneRole.STANDALONE &&
                    vehicleProfile.onboardingCompleted &&
                    activeSubPage != SubPage.SETTINGS &&
                    isClusterAwake
                ) {
                    SearchingPeerDialog(
                        settings.phoneRole == PhoneRole.MAIN_SENDER,
                        isPeerConnected,
                        dualLinkStatus,
                        settings.pairedPeerName,
                        {
                            container.dualPhoneLink.forceRestart()
                        },
                        if (settings.pairedPeerId.isNotBlank()) {
                            { container.dualPhoneLink.unpairAndRescan() }
                        } else {
                            null
                        },
                        {
                            showPeerSearchModal = false
                            clusterSearchDismissed = true
                        },
                    )
                } else if (popupNotice != null) {
                    val notice = popupNotice!!
                    AppNoticePopupDialog(
                        notice,
                        {
                            noticePrefs.edit().putString(notice.id, LocalDate.now().toString()).apply()
                            popupNotice = null
                        },
                        { popupNotice = null },
                    )
                }
            }

            // These hosts are composed under the same onboarding conditions as the dialogs, even
            // while the update modal is open. The offline map prompt also needs the cluster screen
            // to be awake.
            if (showVehicleCheck) {
                DailyAutoWebSyncHost(container)
                VehicleCheckDialog(container)
                if (isClusterAwake) {
                    OfflineMapPromptHost(container, settings, isPeerConnected)
                }
            }
        }
    }

    // Because this sits outside the login branches, the modal can cover any screen. While driving
    // it is only hidden, not closed, so it returns once the car is parked.
    if (otaUi.isModalOpen && !isDrivingForOta) {
        val state = otaUi
        OtaUpdateAndReleaseNotesDialog(
            state,
            { permanent ->
                container.otaManager.dismissModal(permanent)
            },
            {
                scope.launch {
                    downloadOtaUpdate(container, otaUiState)
                }
            }
        )
    }
}

/**
 * Shows four fixed tabs in a set order. The current tab gets a coloured indicator, a coloured icon
 * and a bold label. Selecting another tab reports it through onSelect.
 */
@Composable
private fun SubPageBottomNavBar(
    current: SubPage,
    onSelect: (SubPage) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TeslaOem.surface)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TeslaDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tabs = listOf(
                SubPage.VEHICLE_CONTROL to Icons.Rounded.Bolt,
                SubPage.CHARGERS to Icons.Rounded.EvStation,
                SubPage.CAR_BOOK to Icons.AutoMirrored.Rounded.ReceiptLong,
                SubPage.SETTINGS to Icons.Rounded.Settings,
            )
            tabs.forEach { (page, icon) ->
                val selected = current == page
                val color = if (selected) TeslaOem.blueText else TeslaOem.textMuted
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { if (!selected) onSelect(page) }
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The indicator is always laid out and is just transparent when the tab is not
                    // selected, so selecting a tab never shifts the icons vertically.
                    Box(
                        modifier = Modifier
                            .width(24.dp)
                            .height(2.5.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) TeslaOem.blue else Color.Transparent),
                    )
                    Spacer(Modifier.height(4.dp))
                    Icon(
                        imageVector = icon,
                        contentDescription = page.label,
                        tint = color,
                        modifier = Modifier.size(21.dp),
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = page.label,
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
