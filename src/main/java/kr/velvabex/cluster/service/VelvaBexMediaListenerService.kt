/*
 * Tracks which media is playing and turns posted notifications into payment events and on-screen
 * previews, publishing the results through companion StateFlows and callbacks. When the listener
 * connects, it subscribes to active media session changes and registers one shared callback on
 * each controller. Any playback, metadata, session or notification change runs syncAll, which
 * recomputes the now-playing value from active sessions and otherwise falls back to media session
 * tokens found in current notifications. Each posted notification also goes to the payment parser
 * when the capture toggle and package allow-list permit. If it passes the filters and
 * de-duplication, it becomes an IncomingAppNotification. The companion instance reference is set
 * only between connect and disconnect, so the notification fallback works only during that time.
 */
package kr.velvabex.cluster.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.carbook.ParsedPaymentNotification
import kr.velvabex.cluster.carbook.PaymentNotificationParser

/**
 * 재생 중인 미디어를 감지하고, 앱 알림(결제 알림 포함)을 수집하기 위한 리스너.
 *
 * - 설정에서 "알림 액세스" 권한이 허용되어야 동작합니다.
 */
class VelvaBexMediaListenerService : NotificationListenerService() {

    /**
     * Set in onListenerConnected and kept so the same listener can be removed on disconnect; stays
     * null if the system service is unavailable.
     */
    private var sessionManager: MediaSessionManager? = null
    /**
     * Controllers currently carrying controllerCallback; bindControllers replaces the whole list,
     * so the callback is not registered twice on the same set.
     */
    private val trackedControllers = mutableListOf<MediaController>()

    /**
     * One callback object is shared by every tracked controller, which lets unbindControllers
     * unregister it by identity. Every event recomputes the full now-playing state and ignores the
     * argument it receives.
     */
    private val controllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: android.media.session.PlaybackState?) {
            syncAll(this@VelvaBexMediaListenerService)
        }

        override fun onMetadataChanged(metadata: android.media.MediaMetadata?) {
            syncAll(this@VelvaBexMediaListenerService)
        }

        override fun onSessionDestroyed() {
            syncAll(this@VelvaBexMediaListenerService)
        }
    }

    /**
     * Called by the system whenever the set of active sessions changes; a null list is treated as
     * empty, which unbinds everything.
     */
    private val activeSessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { list: List<MediaController>? ->
        bindControllers(list ?: emptyList())
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // The instance is published first so syncAll can read activeNotifications for the fallback
        // path during this connection.
        instance = this

        // Any failure here, such as the system refusing access to sessions, leaves the listener
        // without session tracking, but syncAll below still runs.
        try {
            val msm = getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return
            sessionManager = msm
            // getActiveSessions and the listener registration both take this service's own
            // component, which the system checks against granted notification access.
            val component = ComponentName(this, VelvaBexMediaListenerService::class.java)

            msm.addOnActiveSessionsChangedListener(activeSessionsListener, component)
            bindControllers(msm.getActiveSessions(component))
        } catch (_: Throwable) {
            // ignore
        }

        // Runs even if session setup failed, so nowPlaying reflects the state at connect time.
        syncAll(this)
    }

    override fun onListenerDisconnected() {
        // Cleared only if it still points at this object, so an older instance disconnecting does
        // not clear a newer connected one.
        if (instance === this) instance = null
        try {
            sessionManager?.removeOnActiveSessionsChangedListener(activeSessionsListener)
        } catch (_: Throwable) {
        }
        unbindControllers()
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Now-playing is recomputed for every posted notification before any filtering, since a
        // media notification may be the only source on the fallback path.
        syncAll(this)

        try {
            // The whole handler is wrapped, so a missing notification or extras, or a failure in
            // parsing or callbacks, just drops this notification.
            val simsbn = sbn ?: return
            val n = simsbn.notification ?: return
            val extras = n.extras ?: return

            val title = extras.getCharSequence("android.title")?.toString()
            val bigText = extras.getCharSequence("android.bigText")?.toString()
            // The expanded text is preferred when non-blank; otherwise the standard text extra is
            // used, and text may still be null.
            val text = (bigText?.takeIf { it.isNotBlank() }) ?: extras.getCharSequence("android.text")?.toString()

            val pkg = simsbn.packageName ?: ""

            // 알림 기반 결제 수집 (설정 토글 + 지정 패키지만)
            val enabled = paymentCaptureEnabledProvider?.invoke() == true
            // Missing providers mean capture is disabled and the allow-list is empty, so nothing
            // reaches the parser until both are set.
            val allowed = allowedPaymentPackagesProvider?.invoke().orEmpty()
            if (enabled && pkg.isNotBlank() && allowed.contains(pkg)) {
                // A zero or negative post time is replaced by the current wall-clock time before
                // parsing.
                val postedTime = simsbn.postTime.takeIf { it > 0L } ?: System.currentTimeMillis()
                val parsed = PaymentNotificationParser.parse(
                    packageName = pkg,
                    title = title,
                    text = text,
                    postedTimeMs = postedTime
                )
                // A null result means the parser did not recognise a payment; the preview path
                // below still runs for the same notification.
                if (parsed != null) {
                    paymentListener?.invoke(parsed)
                }
            }

            // 알림 프리뷰
            run {
                // Group summaries, ongoing or foreground-service notifications, and those carrying
                // a media session token are skipped for previews; media ones are covered by the
                // now-playing path instead.
                val isGroup = (n.flags and Notification.FLAG_GROUP_SUMMARY) != 0
                val isOngoing = simsbn.isOngoing
                        || (n.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0
                val hasMediaSession = extras.containsKey("android.mediaSession")

                // 시스템/내 앱/통화 등은 제외
                val isSystemOrSelf = pkg.isBlank()
                        || pkg == packageName
                        || pkg == "android"
                        || pkg == "com.android.systemui"
                        || pkg.startsWith("com.samsung.android.incallui")
                        || pkg.startsWith("com.google.android.gms")

                // The trimmed values feed both the filter and the de-dup key, so whitespace-only
                // text is rejected and whitespace differences do not defeat de-duplication.
                val safeTitle = title?.trim().orEmpty()
                val safeText = text?.trim().orEmpty()
                // The text must be non-blank after trimming, so a notification with only a title
                // never produces a preview.
                if (!isGroup && !isOngoing && !hasMediaSession && !isSystemOrSelf && safeText.isNotBlank()) {
                    val appLabel = resolveAppLabel(this, pkg)
                    val dedupKey = "$pkg|$safeTitle|$safeText"
                    val now = System.currentTimeMillis()
                    // The same package, title and text within 4000 ms of the last emitted preview
                    // is dropped. For example, a repeat after 3 s is suppressed, while one after 5
                    // s is emitted again. Any different key is emitted at once and restarts the
                    // window.
                    val shouldEmit = dedupKey != lastNotifDedupKey || (now - lastNotifAtMs) > 4_000L
                    if (shouldEmit) {
                        lastNotifDedupKey = dedupKey
                        lastNotifAtMs = now

                        // Icon extraction happens only after the de-dup check, so suppressed
                        // duplicates skip the package manager and drawing work.
                        val icon = extractNotificationIconBitmap(this, pkg, n)
                        // The current time serves as both id and receive time. The title is
                        // dropped when it is blank or equals the app label ignoring case, so the
                        // preview does not repeat the label.
                        val incoming = IncomingAppNotification(
                            id = now,
                            packageName = pkg,
                            appLabel = appLabel,
                            title = safeTitle.takeIf { it.isNotBlank() && !it.equals(appLabel, ignoreCase = true) },
                            text = safeText,
                            iconBitmap = icon,
                            receivedAt = now
                        )
                        // The StateFlow keeps only the latest preview while the callback is
                        // invoked for each one, so collectors can miss intermediate values but the
                        // listener does not.
                        _latestIncomingNotification.value = incoming
                        incomingNotificationListener?.invoke(incoming)
                    }
                }
            }
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Removing a notification can end a media notification, so the fallback result is recomputed.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        syncAll(this)
    }

    /**
     * Unbinding first keeps the tracked list equal to the latest active-session list; a controller
     * that throws on registration is left out.
     */
    private fun bindControllers(controllers: List<MediaController>) {
        unbindControllers()
        controllers.forEach { c: MediaController ->
            try {
                c.registerCallback(controllerCallback)
                trackedControllers.add(c)
            } catch (_: Throwable) {
                // ignore
            }
        }
        syncAll(this)
    }

    /**
     * Failures to unregister are ignored, so one dead controller cannot stop the list from being
     * cleared.
     */
    private fun unbindControllers() {
        trackedControllers.forEach { c: MediaController ->
            try { c.unregisterCallback(controllerCallback) } catch (_: Throwable) {}
        }
        trackedControllers.clear()
    }

    companion object {
        /**
         * Companion-level state is shared across the process, so the UI can observe it without
         * binding to the service.
         */
        private val _nowPlaying = MutableStateFlow<NowPlayingMedia?>(null)
        val nowPlaying: StateFlow<NowPlayingMedia?> = _nowPlaying.asStateFlow()

        private val _latestIncomingNotification = MutableStateFlow<IncomingAppNotification?>(null)
        val latestIncomingNotification: StateFlow<IncomingAppNotification?> = _latestIncomingNotification.asStateFlow()

        /** UI에서 권한 여부를 빠르게 체크하기 위한 헬퍼 */
        fun isNotificationListenerEnabled(context: Context): Boolean {
            return try {
                // Reads the secure setting that lists enabled listener components and checks
                // whether its text contains this app's package name; a null setting or any
                // exception counts as not enabled.
                val flat = Settings.Secure.getString(
                    context.contentResolver,
                    "enabled_notification_listeners"
                ) ?: return false
                flat.contains(context.packageName)
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * These hooks are assigned from elsewhere and read on each posted notification; Volatile
         * makes a new assignment visible to the listener's thread.
         */
        @Volatile var paymentListener: ((ParsedPaymentNotification) -> Unit)? = null
        @Volatile var paymentCaptureEnabledProvider: (() -> Boolean)? = null
        @Volatile var allowedPaymentPackagesProvider: (() -> Set<String>)? = null

        /**
         * De-dup state lives in the companion, so it survives reconnection of the service; the
         * zero initial time makes the first preview pass the window check.
         */
        @Volatile private var lastNotifDedupKey: String = ""
        @Volatile private var lastNotifAtMs: Long = 0L

        @Volatile var incomingNotificationListener: ((IncomingAppNotification) -> Unit)? = null

        /**
         * Set only while the service is connected; syncAll copies it into a local once, so a
         * concurrent disconnect cannot null it mid-use.
         */
        @Volatile private var instance: VelvaBexMediaListenerService? = null

        /** 현재 상태를 한번 더 계산하여 StateFlow 갱신 */
        fun refreshFromActiveSessions(context: Context) {
            // Without listener access, reading active sessions is refused, so the call is skipped
            // and the current values are left unchanged.
            if (!isNotificationListenerEnabled(context)) return
            syncAll(context)
        }

        /**
         * Session data wins: when a playing or buffering controller has a title or artist, that
         * value is published and the notification scan is skipped. Otherwise the fallback result
         * is published, so nowPlaying becomes null when neither source finds anything.
         */
        private fun syncAll(context: Context) {
            // 0) MediaSessionManager 기반
            val fromSessions = try {
                val msm = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
                if (msm == null) {
                    null
                } else {
                    val component = ComponentName(context, VelvaBexMediaListenerService::class.java)
                    extractFromControllers(msm.getActiveSessions(component))
                }
            } catch (_: Throwable) { null }
            if (fromSessions != null) { _nowPlaying.value = fromSessions; return }

            // 1) 알림 기반 fallback
            val svc = instance
            val current = if (svc != null) {
                try { extractFromNotifications(context, svc.activeNotifications) } catch (_: Throwable) { null }
            } else null

            _nowPlaying.value = current
        }

        /**
         * Takes the first controller in list order that is playing or buffering, even if a later
         * one has better metadata. It returns null when that controller has neither title nor
         * artist, which sends syncAll to the fallback.
         */
        private fun extractFromControllers(controllers: List<MediaController>): NowPlayingMedia? {
            val controller = controllers.firstOrNull { c: MediaController ->
                val st = c.playbackState?.state
                st == PlaybackState.STATE_PLAYING || st == PlaybackState.STATE_BUFFERING
            } ?: return null

            val meta = controller.metadata
            // Title falls back to the display title, and artist to album artist and then display
            // subtitle; only null triggers a fallback, so a blank first value is used and then
            // trimmed to empty.
            val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
            val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)

            val t = title?.trim().orEmpty()
            val a = artist?.trim().orEmpty()
            if (t.isEmpty() && a.isEmpty()) return null

            // isPlaying is always true here because only playing or buffering controllers are
            // selected.
            return NowPlayingMedia(
                title = t.ifEmpty { null },
                artist = a.ifEmpty { null },
                isPlaying = true,
                packageName = controller.packageName
            )
        }

        private fun extractFromNotifications(
            context: Context,
            notifications: Array<StatusBarNotification>?
        ): NowPlayingMedia? {
            // Notifications are scanned in array order, and the first one that qualifies is
            // returned.
            if (notifications.isNullOrEmpty()) return null

            // 내 앱 알림은 제외
            val myPkg = context.packageName

            notifications.forEach { sb: StatusBarNotification ->
                if (sb.packageName == myPkg) return@forEach
                val n = sb.notification ?: return@forEach
                val extras = n.extras ?: return@forEach

                // The session token is read with the typed getParcelable on TIRAMISU and later,
                // and with the deprecated untyped form before that; notifications without a token
                // are skipped.
                val token: MediaSession.Token? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable("android.mediaSession", MediaSession.Token::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable<MediaSession.Token>("android.mediaSession")
                } ?: return@forEach

                // If the controller cannot be built or reports no state, the notification still
                // counts as playing; only a known state other than playing or buffering excludes
                // it.
                val ctrl = try { MediaController(context, token) } catch (_: Throwable) { null }
                val st = ctrl?.playbackState?.state
                val isPlaying = st == null || st == PlaybackState.STATE_PLAYING || st == PlaybackState.STATE_BUFFERING
                if (!isPlaying) return@forEach

                val meta = ctrl?.metadata
                val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
                    ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
                val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                    ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                    ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)

                val t1 = title?.trim().orEmpty()
                val a1 = artist?.trim().orEmpty()
                val notifTitle = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
                val notifText = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()

                // 메타데이터 값이 없으면 알림 제목/본문으로 각각 보완
                val resultTitle = t1.ifEmpty { null } ?: notifTitle.ifEmpty { null }
                // Each field is filled separately: an empty metadata title takes the notification
                // title, and an empty artist takes the notification text. For example, metadata
                // with a title but no artist, plus notification text "Live", yields that title
                // with artist "Live".
                val resultArtist = a1.ifEmpty { null } ?: notifText.ifEmpty { null }
                if (resultTitle == null && resultArtist == null) return@forEach

                return NowPlayingMedia(
                    title = resultTitle,
                    artist = resultArtist,
                    isPlaying = true,
                    packageName = sb.packageName
                )
            }

            return null
        }

        /**
         * 패키지명으로 앱 표시 이름(label)을 얻습니다.
         * - 일부 앱은 고정 이름을 사용하고, 그 외에는 설치된 패키지 기준 라벨을 사용합니다.
         */
        private fun resolveAppLabel(context: Context, pkg: String): String {
            // A fixed table maps certain package names to localised labels. Every other package
            // uses its installed label; if that is blank or the lookup fails, the segment after
            // the last dot is used, so "a.b.player" gives "player".
            return when (pkg) {
                "com.kakao.talk" -> "카카오톡"
                "com.skt.tmap.ku" -> "티맵"
                "com.nhn.android.nmap" -> "네이버지도"
                "com.samsung.android.messaging" -> "문자"
                // Google 메시지(기본 문자 앱)
                "com.google.android.apps.messaging" -> "문자"
                "com.instagram.android" -> "인스타그램"
                "jp.naver.line.android" -> "라인"
                "org.telegram.messenger" -> "텔레그램"
                else -> {
                    // 설치된 패키지 기준 라벨을 우선
                    runCatching {
                        val pm = context.packageManager
                        val ai = pm.getApplicationInfo(pkg, 0)
                        val label = pm.getApplicationLabel(ai)?.toString()?.trim().orEmpty()
                        label.takeIf { it.isNotBlank() } ?: pkg.substringAfterLast('.')
                    }.getOrElse { pkg.substringAfterLast('.') }
                }
            }
        }

        /**
         * 패키지 앱 아이콘 우선,
         * 실패 시 알림의 large icon / small icon으로 보완합니다.
         */
        private fun extractNotificationIconBitmap(context: Context, pkg: String, n: Notification): Bitmap? {
            // The package's own icon is tried first; the notification's large icon, then its small
            // icon, is used only when that fails to produce a bitmap.
            val appIconDrawable = runCatching {
                context.packageManager.getApplicationIcon(pkg)
            }.getOrNull()

            val appBmp = drawableToSmallBitmap(appIconDrawable)
            if (appBmp != null) return appBmp

            val notifIconDrawable = runCatching {
                val largeIcon = n.getLargeIcon()
                val fromLarge = largeIcon?.loadDrawable(context)
                fromLarge ?: n.smallIcon?.loadDrawable(context)
            }.getOrNull()

            return drawableToSmallBitmap(notifIconDrawable)
        }

        private fun drawableToSmallBitmap(d: Drawable?): Bitmap? {
            if (d == null) return null
            return try {
                if (d is BitmapDrawable && d.bitmap != null) {
                    // Bitmap drawables are scaled directly. Any other drawable is drawn into a new
                    // 56 by 56 ARGB canvas after its bounds are set to cover the whole canvas,
                    // since a drawable with empty bounds would draw nothing.
                    return Bitmap.createScaledBitmap(d.bitmap, 56, 56, true)
                }
                val bmp = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                d.setBounds(0, 0, canvas.width, canvas.height)
                d.draw(canvas)
                bmp
            } catch (_: Throwable) {
                // Any failure during scaling or drawing yields null, which makes
                // extractNotificationIconBitmap try the next source or leaves the preview without
                // an icon.
                null
            }
        }
    }
}
