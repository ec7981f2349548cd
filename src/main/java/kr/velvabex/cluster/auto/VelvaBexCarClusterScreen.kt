/*
 * Renders a live instrument cluster onto the Android Auto map surface and supplies a
 * NavigationTemplate whose action strip toggles a test data source and voice output. Lifecycle
 * callbacks start the instrument engine and register a SurfaceCallback. Once the host hands over a
 * surface, a coroutine on a background dispatcher wakes about every 33 ms. Each pass reads the
 * latest instrument, settings and tm snapshots, merges them, advances the road animation phase and
 * paints one frame through drawAutoClusterFrame. The paints, paths, bitmap cache and roadPhase
 * belong to that loop and are reused every frame, while the surface container and visible area are
 * written from callbacks and read by the loop. The loop runs only between onSurfaceAvailable and
 * onSurfaceDestroyed or onStop, and onDestroy cancels the whole scope.
 */
package kr.velvabex.cluster.auto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.R
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.model.formatEtaMinutesKo
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

/**
 * Android Auto 클러스터 렌더러: 전방 시뮬레이션 도로 + 테슬라 3D 차량 이미지.
 * - 좌측: 배터리, 시뮬 도로, 차량 이미지, 상태 레이블
 * - 중앙: 단속/경로/TeslaMate 배너, 속도, 제한속도, 파워 게이지
 * - 우측: 기어 표시
 * - NavigationTemplate action strip: TEST / 음성 토글
 * - SurfaceCallback으로 받은 Surface에 직접 그림 (lockCanvas)
 */
class VelvaBexCarClusterScreen(
    carContext: CarContext,
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * The application context must be a VelvaBexApp; any other application class makes this cast
     * throw while the screen is being constructed.
     */
    private val app = carContext.applicationContext as VelvaBexApp
    /**
     * Shared dependency holder; the render loop and the template actions read the current values
     * of its repositories on demand rather than collecting them.
     */
    internal val container = app.container

    /**
     * SupervisorJob keeps one failing child, either a click action or the render loop, from
     * cancelling the others; Dispatchers.Default keeps frame drawing off the main thread.
     */
    private val renderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Handle of the single render loop; null or inactive means no loop is running.
     */
    private var renderJob: Job? = null
    /**
     * Last loop handed to stopRenderLoop; a new loop waits for it to finish before drawing.
     */
    private var stoppingRenderJob: Job? = null

    @Volatile private var currentSurfaceContainer: SurfaceContainer? = null
    /**
     * Last area reported by the host, or the stable area while no visible area has arrived yet;
     * frame layout is sized from the container's full width and height.
     */
    @Volatile private var visibleArea: Rect = Rect()

    /**
     * Lane-marker animation phase, kept in 0..1; only the render coroutine changes it.
     */
    private var roadPhase = 0f

    /**
     * Shape paint shared by every draw step; each step sets its own style, color, alpha, shader
     * and filter, and the frame begins with reset().
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text paint shared across the frame and never reset, so every text block sets size, alignment
     * and color before drawing.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for the road trapezoid each frame so no Path is allocated per frame.
     */
    private val roadPath = Path()
    private val bandPath = Path()
    private val rainbowColors = intArrayOf(
        Color.parseColor("#FF1744"), Color.parseColor("#FF9100"), Color.parseColor("#FFEA00"),
        Color.parseColor("#00E676"), Color.parseColor("#00E5FF"), Color.parseColor("#2979FF"),
        Color.parseColor("#D500F9"),
    )

    // 자동차 비트맵 캐시
    private val bitmapCache = mutableMapOf<Int, Bitmap>()

    /**
     * Registers the screen as an observer of its own lifecycle so the onStart, onStop and
     * onDestroy overrides below receive events.
     */
    init {
        lifecycle.addObserver(this)
    }

    // ─── 라이프사이클 ──────────────────────────────────────────────────────────

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Any failure while starting the engine or registering the callback is swallowed, leaving
        // the template shown with nothing drawn on the surface.
        runCatching {
            // The loop only reads the engine's latest snapshot value, so the engine has to be
            // running for frames to show live data.
            container.instrumentEngine.start()
            // Registering the callback is what makes the host offer a surface; onSurfaceAvailable
            // then starts the render loop.
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Drawing stops first, then surface events are detached; the loop restarts only when a
        // surface is offered again after a later onStart.
        stopRenderLoop()
        runCatching {
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        stopRenderLoop()
        // After this, the render loop and any pending click coroutines launched on renderScope are
        // cancelled.
        renderScope.cancel()
    }

    // ─── onGetTemplate ────────────────────────────────────────────────────────

    override fun onGetTemplate(): Template {
        // The template is built from current values and changes only when invalidate() asks the
        // host to call this method again.
        val settings = container.settingsRepo.settings.value
        // The test button shows its stop title when either the mock route is running or the input
        // source is set to the simulator.
        val sim = container.mockRouteEngine.state.value.active ||
            settings.driveInputSource == DriveInputSource.SIMULATOR
        val sound = settings.soundEnabled

        val actions = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle(if (sim) "TEST 중지" else "TEST")
                    .setOnClickListener {
                        // The work runs in a coroutine on renderScope, and invalidate() is called
                        // only after it finishes, so the rebuilt template shows the new state.
                        renderScope.launch {
                            // A running mock route takes priority: the press only stops it and
                            // leaves the input source alone; otherwise the source flips between
                            // SIMULATOR and GPS.
                            if (container.mockRouteEngine.state.value.active) {
                                container.mockRouteEngine.stop()
                            } else {
                                container.settingsRepo.update {
                                    it.copy(
                                        driveInputSource = if (it.driveInputSource == DriveInputSource.SIMULATOR)
                                            DriveInputSource.GPS else DriveInputSource.SIMULATOR
                                    )
                                }
                            }
                            invalidate()
                        }
                    }.build()
            )
            .addAction(
                Action.Builder()
                    .setTitle(if (sound) "🔊 음성ON" else "🔇 음성OFF")
                    .setOnClickListener {
                        renderScope.launch {
                            // Negates the stored value inside update, so each press alternates
                            // voice output on and off.
                            container.settingsRepo.update { it.copy(soundEnabled = !it.soundEnabled) }
                            invalidate()
                        }
                    }.build()
            )
            .build()

        // A NavigationTemplate carrying only the action strip leaves the map surface to the app,
        // which the SurfaceCallback then paints.
        return NavigationTemplate.Builder()
            .setActionStrip(actions)
            .setBackgroundColor(CarColor.SECONDARY)
            .build()
    }

    // ─── 렌더 루프 ───────────────────────────────────────────────────────────

    private fun startRenderLoop() {
        // Guards against a second loop when the host reports a surface again while one is already
        // running.
        if (renderJob?.isActive == true) return
        val previousJob = stoppingRenderJob
        renderJob = renderScope.launch {
            previousJob?.join()
            var prevMs = System.currentTimeMillis()
            while (isActive) {
                val nowMs = System.currentTimeMillis()
                // Frame time in seconds, clamped to 0..0.15, so a long stall advances the road by
                // at most 0.15 s worth and a clock step backwards adds nothing; a 2 s pause, for
                // example, counts as 0.15 s.
                val delta = ((nowMs - prevMs) / 1000f).coerceIn(0f, 0.15f)
                prevMs = nowMs

                // This local shadows the class property container, which is why the lines below
                // reach the repositories through this@VelvaBexCarClusterScreen.
                val container = currentSurfaceContainer
                val surface = container?.surface
                // Without a valid, non-empty surface the loop idles 33 ms and checks again rather
                // than exiting, so a surface that becomes valid later is picked up.
                if (container == null || surface == null || surface.isValid.not()
                    || container.width <= 0 || container.height <= 0
                ) {
                    delay(33)
                    continue
                }

                val rawSnapshot = this@VelvaBexCarClusterScreen.container.instrumentEngine.snapshot.value
                val settings = this@VelvaBexCarClusterScreen.container.settingsRepo.settings.value
                val teslaMate = this@VelvaBexCarClusterScreen.container.teslaMateRepository.snapshot.value
                // tm is null whenever the feature is off in settings or its snapshot reports no
                // connection; every tm-only item in the frame is then skipped.
                val tm = if (!settings.teslaMateEnabled || !teslaMate.connected) null else teslaMate
                // The merged snapshot, not the raw one, drives both the road animation and the
                // drawing.
                val snapshot = mergeWithTeslaMate(rawSnapshot, tm)

                val isParked = snapshot.gear == Gear.P && snapshot.speedKmh == 0
                val isReverse = snapshot.gear == Gear.R
                val isNeutral = snapshot.gear == Gear.N

                // The phase advances only at 1 km/h or more and not while parked or in neutral;
                // otherwise the markers stay where they are.
                if (!isParked && !isNeutral && snapshot.speedKmh >= 1) {
                    // Speed divided by 28 gives phase cycles per second, with a floor of 0.45; at
                    // 56 km/h the factor is 2, so a 0.033 s frame adds about 0.066.
                    val roadSpeedFactor = (snapshot.speedKmh / 28f).coerceAtLeast(0.45f)
                    // Reverse subtracts from the phase; adding 1 before the second modulo pulls a
                    // negative remainder back into 0..1, e.g. 0.01 minus 0.015 gives -0.005, which
                    // becomes 0.995.
                    val dir = if (isReverse) -1f else 1f
                    // 위상을 0..1 범위로 유지 (후진 시 음수 방향 포함)
                    roadPhase = ((roadPhase + roadSpeedFactor * delta * dir) % 1f + 1f) % 1f
                }

                // AUTO picks light mode for hours 6 through 17 on the device's local clock, that
                // is from 06:00 until 17:59.
                val useLightMode = when (settings.clusterThemeMode) {
                    ClusterThemeMode.LIGHT -> true
                    ClusterThemeMode.DARK -> false
                    ClusterThemeMode.AUTO -> {
                        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
                        hour in 6..17
                    }
                }

                // runCatching keeps a failed lock or draw from ending the loop; that frame is
                // simply skipped, and a null canvas is skipped by ?.let.
                runCatching {
                    surface.lockCanvas(null)?.let { canvas ->
                        try {
                            drawAutoClusterFrame(
                                canvas = canvas,
                                width = container.width.toFloat(),
                                height = container.height.toFloat(),
                                snapshot = snapshot,
                                settings = settings,
                                tm = tm,
                                isDark = !useLightMode,
                                roadPhase = roadPhase,
                            )
                        } finally {
                            // Posting in finally unlocks every locked canvas even when drawing
                            // throws, so the surface is never left locked.
                            surface.unlockCanvasAndPost(canvas)
                        }
                    }
                }
                // The fixed 33 ms sleep is added on top of drawing time, so the real rate stays
                // somewhat below 30 frames per second.
                delay(33) // 약 30fps
            }
        }
    }

    private fun stopRenderLoop() {
        // Cancellation takes effect at the next delay or isActive check, so a frame already being
        // drawn completes first.
        stoppingRenderJob = renderJob ?: stoppingRenderJob
        renderJob?.cancel()
        renderJob = null
    }

    private fun mergeWithTeslaMate(
        snapshot: InstrumentSnapshot,
        tm: TeslaMateSnapshot?,
    ): InstrumentSnapshot {
        // The raw snapshot comes back untouched when its teslaConnected or simulated flag is set
        // or there is no tm data, so tm never overrides those sources.
        if (snapshot.teslaConnected || snapshot.simulated || tm == null) return snapshot
        // For most fields a non-null tm value wins over the raw value; the charging fields work
        // the other way round and keep a positive raw value, and the tire and door flags are ORed
        // so either source can raise them.
        return snapshot.copy(
            // GPS가 유효한 속도를 갖고 있으면 우선, 아니면 TeslaMate 속도 사용
            speedKmh = when {
                // Example: GPS valid at 0 km/h with tm at 42 gives 42; GPS invalid with tm speed
                // null or 0 keeps the raw speed.
                snapshot.gpsValid && snapshot.speedKmh > 0 -> snapshot.speedKmh
                (tm.speedKmh ?: 0) > 0 -> tm.speedKmh!!
                else -> snapshot.speedKmh
            },
            gear = tm.gear ?: snapshot.gear,
            batteryPercent = tm.displayBatteryPercent ?: snapshot.batteryPercent,
            estimatedRangeKm = tm.ratedRangeKm ?: snapshot.estimatedRangeKm,
            powerKw = tm.powerKw ?: snapshot.powerKw,
            routeDestination = tm.routeDestination ?: snapshot.routeDestination,
            routeMinutesToArrival = tm.routeMinutesToArrival ?: snapshot.routeMinutesToArrival,
            routeDistanceKm = tm.routeDistanceKm ?: snapshot.routeDistanceKm,
            routeArrivalBatteryPct = tm.routeArrivalBatteryPct ?: snapshot.routeArrivalBatteryPct,
            odometerKm = tm.odometerKm ?: snapshot.odometerKm,
            // 충전 정보 (스냅샷 값이 0/null일 때만 TeslaMate로 보완)
            chargerPowerKw = snapshot.chargerPowerKw?.takeIf { it > 0 } ?: tm.chargerPowerKw,
            chargeEnergyAddedKwh = snapshot.chargeEnergyAddedKwh?.takeIf { it > 0 } ?: tm.chargeEnergyAddedKwh,
            chargeMinutesRemaining = snapshot.chargeMinutesRemaining?.takeIf { it > 0 } ?: tm.timeToFullMinutes,
            // 환경 정보 (TeslaMate 우선)
            insideTempC = tm.insideTempC ?: snapshot.insideTempC,
            outsideTempC = tm.outsideTempC ?: snapshot.outsideTempC,
            // 타이어
            tpmsFlBar = tm.tpmsFlBar ?: snapshot.tpmsFlBar,
            tpmsFrBar = tm.tpmsFrBar ?: snapshot.tpmsFrBar,
            tpmsRlBar = tm.tpmsRlBar ?: snapshot.tpmsRlBar,
            tpmsRrBar = tm.tpmsRrBar ?: snapshot.tpmsRrBar,
            tpmsWarning = tm.tpmsWarning || snapshot.tpmsWarning,
            // 도어/트렁크
            openClosuresLabel = tm.openClosuresLabel ?: snapshot.openClosuresLabel,
            anyDoorOrTrunkOpen = tm.anyDoorOrTrunkOpen || snapshot.anyDoorOrTrunkOpen,
        )
    }

    private fun getCarBitmap(carModel: TeslaCarModel, isParked: Boolean): Bitmap? {
        // Parked pose when in P and stopped, rear pose otherwise; both whens are exhaustive over
        // the model enum, so a new model needs a drawable in each before it compiles.
        val resId = if (isParked) {
            when (carModel) {
                TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_parked_3d
                TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_parked_3d
                TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_parked_3d
                TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_parked_3d
                TeslaCarModel.MODEL_S -> R.drawable.tesla_s_parked_3d
                TeslaCarModel.MODEL_X -> R.drawable.tesla_x_parked_3d
            }
        } else {
            when (carModel) {
                TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_rear_3d
                TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_rear_3d
                TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_rear_3d
                TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_rear_3d
                TeslaCarModel.MODEL_S -> R.drawable.tesla_s_rear_3d
                TeslaCarModel.MODEL_X -> R.drawable.tesla_x_rear_3d
            }
        }
        // Each resource is decoded once and kept for the life of the screen, so the cache holds at
        // most one bitmap per model and pose, twelve for the six models listed.
        return bitmapCache.getOrPut(resId) {
            BitmapFactory.decodeResource(carContext.resources, resId)
        }
    }

    // ─── 그리기 ──────────────────────────────────────────────────────────────

    private fun drawAutoClusterFrame(
        canvas: Canvas,
        width: Float,
        height: Float,
        snapshot: InstrumentSnapshot,
        settings: AppSettings,
        tm: TeslaMateSnapshot?,
        isDark: Boolean,
        roadPhase: Float,
    ) {
        // 테마 색상
        val bgTop = Color.parseColor(if (isDark) "#090B0F" else "#E6EAF0")
        // Colors are parsed on every frame; the first seven switch with the theme, while the four
        // accents are the same in both.
        val bgBot = Color.parseColor(if (isDark) "#050608" else "#D5DCE6")
        val textPrimary = Color.parseColor(if (isDark) "#F5F7FA" else "#171A20")
        val textSecondary = Color.parseColor(if (isDark) "#9AA4B2" else "#4B5563")
        val textMuted = Color.parseColor(if (isDark) "#5C6675" else "#7A8494")
        val cardBg = Color.parseColor(if (isDark) "#141922" else "#DCE2EC")
        val cardBorder = Color.parseColor(if (isDark) "#262F3D" else "#B8C2D0")
        val blueAccent = Color.parseColor("#3B82F6")
        val greenAccent = Color.parseColor("#22C55E")
        val yellowAccent = Color.parseColor("#F59E0B")
        val redAccent = Color.parseColor("#EF4444")

        // 배경
        paint.reset()
        // reset() at the top clears any filter, shader or alpha left from the previous frame, and
        // anti-aliasing is then set again explicitly.
        paint.isAntiAlias = true
        // The vertical gradient runs across the full height from the top color to the bottom
        // color.
        paint.shader = LinearGradient(0f, 0f, 0f, height, bgTop, bgBot, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width, height, paint)
        paint.shader = null

        // ── 레이아웃 비율 (좌30%, 중간59%, 우11%)
        val pad = width * 0.022f
        val padY = height * 0.032f
        val footerH = height * 0.11f
        val contentTop = padY
        // Content ends above the footer and half a vertical pad; on a 1920x720 surface pad is
        // about 42, padY 23 and footerH 79, so contentBottom is about 629 and contentH about 606.
        val contentBottom = height - footerH - padY * 0.5f
        // The 100 px floor keeps proportional sizes positive on very short surfaces.
        val contentH = (contentBottom - contentTop).coerceAtLeast(100f)
        // At 1920 px wide the padded width is about 1836, giving columns of roughly 551, 1083 and
        // 202 px.
        val leftW = (width - pad * 2f) * 0.30f
        val midW = (width - pad * 2f) * 0.59f
        val rightW = (width - pad * 2f) * 0.11f
        val leftX = pad
        val midX = leftX + leftW
        val rightX = midX + midW

        // ── 1) 좌측 상단: 배터리 바 + 퍼센트/주행거리 ───────────────────────────

        val batPct = snapshot.batteryPercent ?: tm?.displayBatteryPercent
        val rangeKm = snapshot.estimatedRangeKm?.takeIf { it > 0 }
            ?: tm?.ratedRangeKm?.takeIf { it > 0 }
        // A cold-battery lock reported by tm turns the battery label sky blue and adds a
        // snowflake.
        val isChargeLocked = tm?.hasColdBatteryLock == true

        // The battery icon is sized from height only, so it keeps its shape at any width.
        val batBarH = height * 0.042f
        val batBarW = height * 0.082f
        val batBarX = leftX + 6f
        val batBarY = contentTop + 6f

        // 배터리 외곽
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.4f
        paint.color = textSecondary
        val batRect = RectF(batBarX, batBarY, batBarX + batBarW, batBarY + batBarH)
        canvas.drawRoundRect(batRect, 6f, 6f, paint)
        // 배터리 돌기
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            RectF(batBarX + batBarW + 2f, batBarY + batBarH * 0.26f,
                batBarX + batBarW + 6f, batBarY + batBarH * 0.74f),
            2f, 2f, paint
        )
        // % 채우기
        val pctRatio = ((batPct ?: 0).coerceIn(0, 100)) / 100f
        // Charging is detected only from the merged snapshot's charger power.
        val chargerKw = snapshot.chargerPowerKw
        // Percent is clamped to 0..100 and drawn empty when missing. Charging wins over level;
        // otherwise 15 or less is red, 16 to 25 yellow, and a missing percent counts as 50 and
        // shows green. Example: 20% with no charger power is yellow.
        val battFillColor = when {
            (chargerKw ?: 0) > 0 -> greenAccent           // 충전 중
            (batPct ?: 50) <= 15 -> redAccent             // 위험
            (batPct ?: 50) <= 25 -> yellowAccent          // 경고
            else -> greenAccent
        }
        paint.color = battFillColor
        // The fill leaves a 4 px inset on each side, and nothing is drawn at 1 px or less, so 0%
        // shows only the outline.
        val fillW = (batBarW - 8f) * pctRatio
        if (fillW > 1f) {
            canvas.drawRoundRect(
                RectF(batBarX + 4f, batBarY + 4f, batBarX + 4f + fillW, batBarY + batBarH - 4f),
                3f, 3f, paint
            )
        }

        // 배터리 % + 주행거리 텍스트
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textPaint.textSize = height * 0.048f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = if (isChargeLocked) Color.parseColor("#38BDF8") else textPrimary
        val batLabel = buildString {
            if (isChargeLocked) append("❄ ")
            if (batPct != null) append("$batPct%") else append("--%")
            if (rangeKm != null) append(" · ${rangeKm}km")
        }
        // Text starts 14 px right of the icon body, clearing the 6 px terminal nub.
        canvas.drawText(batLabel, batBarX + batBarW + 14f, batBarY + batBarH * 0.82f, textPaint)

        // ── 2) 좌측 하단: 전방 도로 + 테슬라 3D 이미지 ───────────────────────────
        val stageTop = batBarY + batBarH + height * 0.03f
        val stageBottom = contentBottom
        // The 60 px floor keeps the stage drawable when the battery row takes most of a short
        // surface.
        val stageH = (stageBottom - stageTop).coerceAtLeast(60f)
        val stageCx = leftX + leftW * 0.5f   // 좌측 패널 중심

        // These are the same state tests as in the render loop, repeated here on the merged
        // snapshot.
        val isParked = snapshot.gear == Gear.P && snapshot.speedKmh == 0
        val isReverse = snapshot.gear == Gear.R
        val isNeutral = snapshot.gear == Gear.N

        // 전방 시뮬 도로
        val roadTopY = stageTop + stageH * 0.06f
        val roadBottomY = stageBottom - stageH * 0.08f
        // The half-widths are 0.14 of the column at the top and 0.45 at the bottom, giving a
        // receding trapezoid.
        val roadTopW = leftW * 0.14f
        val roadBottomW = leftW * 0.45f

        // When parked, the road and markers are left out and only the larger parked car image is
        // shown.
        if (!isParked) {
            // 도로 바닥
            roadPath.reset()
            roadPath.moveTo(stageCx - roadTopW, roadTopY)
            roadPath.lineTo(stageCx + roadTopW, roadTopY)
            roadPath.lineTo(stageCx + roadBottomW, roadBottomY)
            roadPath.lineTo(stageCx - roadBottomW, roadBottomY)
            roadPath.close()
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                0f, roadTopY, 0f, roadBottomY,
                Color.parseColor(if (isDark) "#111827" else "#CBD5E1"),
                Color.parseColor(if (isDark) "#1E293B" else "#94A3B8"),
                Shader.TileMode.CLAMP
            )
            // The shader is cleared afterward, or later shapes would be filled with the road
            // gradient.
            canvas.drawPath(roadPath, paint)
            paint.shader = null

            // 차선 마커 (reverse = 역방향 흐름)
            if (isNeutral) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                // Three rings offset by a third of a cycle; each grows with t and fades as (1 - t)
                // * 160, so t = 0 gives alpha 160 and t = 0.75 gives 40. The phase does not
                // advance in neutral, so the rings stand still.
                repeat(3) { idx ->
                    val t = ((roadPhase + idx / 3f) % 1f)
                    val rectW = (0.24f * t + 0.16f) * leftW
                    val rectH = (t * 0.11f + 0.07f) * stageH
                    paint.color = yellowAccent
                    paint.alpha = ((1f - t) * 160).toInt().coerceIn(0, 255)
                    canvas.drawOval(
                        RectF(stageCx - rectW, stageTop + stageH * 0.56f - rectH,
                            stageCx + rectW, stageTop + stageH * 0.56f + rectH),
                        paint
                    )
                }
                // Alpha is restored so the draws that follow are opaque.
                paint.alpha = 255
            } else if (isReverse) {
                // 후진 시 주황 가이드 + 역방향 화살표
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 5f
                paint.color = Color.parseColor("#FB8500")
                val laneCount = 5
                val dashProgress = 1f
                canvas.drawLine(stageCx - roadTopW, roadTopY, stageCx - roadBottomW, roadBottomY, paint)
                canvas.drawLine(stageCx + roadTopW, roadTopY, stageCx + roadBottomW, roadBottomY, paint)
                repeat(laneCount) { idx ->
                    val raw = (idx + roadPhase) / laneCount.toFloat() % dashProgress
                    // Squaring the position packs markers near the far end and spreads them near
                    // the car, like perspective; with idx 2 and phase 0.5, raw is 0.5 and p is
                    // 0.25, a quarter of the way down the road.
                    val p = raw * raw
                    val markerY = roadTopY + (roadBottomY - roadTopY) * p
                    val w = (roadTopW + (roadBottomW - roadTopW) * p) * 0.68f
                    // In reverse the chevron tip sits below the marker line, pointing toward the
                    // viewer, and is clamped to the road bottom.
                    val markerH = minOf(roadBottomY, markerY + (roadBottomY - roadTopY) * (0.045f + p * 0.055f))
                    // Markers past p 0.65 turn red as they near the car.
                    paint.color = if (p > 0.65f) redAccent else yellowAccent
                    paint.strokeWidth = (2.5f + p * 3.5f)
                    canvas.drawLine(stageCx - w, markerY, stageCx, markerH, paint)
                    canvas.drawLine(stageCx + w, markerY, stageCx, markerH, paint)
                }
            } else {
                // 전진 시 파란 가이드 + 화살표
                val laneCount = 5
                val dashProgress = 1f
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 5f
                paint.color = Color.parseColor("#38BDF8")
                canvas.drawLine(stageCx - roadTopW, roadTopY, stageCx - roadBottomW, roadBottomY, paint)
                canvas.drawLine(stageCx + roadTopW, roadTopY, stageCx + roadBottomW, roadBottomY, paint)
                repeat(laneCount) { idx ->
                    val raw = (idx + roadPhase) / laneCount.toFloat() % dashProgress
                    val p = raw * raw
                    val markerY = roadTopY + (roadBottomY - roadTopY) * p
                    val w = (roadTopW + (roadBottomW - roadTopW) * p) * 0.68f
                    // Forward chevrons put their tip above the marker line, pointing away, clamped
                    // at the road top; past p 0.6 they take the blue accent.
                    val markerH = (markerY - (roadBottomY - roadTopY) * (0.045f + p * 0.055f)).coerceAtLeast(roadTopY)
                    paint.color = if (p > 0.6f) blueAccent else Color.parseColor("#00E5FF")
                    paint.strokeWidth = (2.5f + p * 3.5f)
                    canvas.drawLine(stageCx - w, markerY, stageCx, markerH, paint)
                    canvas.drawLine(stageCx + w, markerY, stageCx, markerH, paint)
                }
            }
        }

        // 테슬라 3D 이미지
        val carBitmap = getCarBitmap(settings.teslaCarModel, isParked)
        // A null bitmap leaves the stage without a car image.
        if (carBitmap != null) {
            // The car takes 78% of the column width when parked and 52% when moving.
            val carW = leftW * (if (isParked) 0.78f else 0.52f)
            // The width floor of 1 and the ratio floor of 0.1 keep degenerate bitmaps from
            // dividing by zero.
            val ratio = carBitmap.height.toFloat() / carBitmap.width.coerceAtLeast(1)
            // Height is capped at 68% of the stage, and width is then recomputed from the capped
            // height so the aspect ratio holds; e.g. a 286 px wide car with ratio 0.6 is 172 px
            // tall, under a 272 px cap on a 400 px stage.
            val finalH = (carW * ratio).coerceAtMost(stageH * 0.68f)
            val finalW = finalH / ratio.coerceAtLeast(0.1f)
            val carCy = stageTop + stageH * (if (isParked) 0.48f else 0.52f)
            val dst = RectF(stageCx - finalW * 0.5f, carCy - finalH * 0.5f,
                stageCx + finalW * 0.5f, carCy + finalH * 0.5f)

            // 그림자
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            // The shadow oval hugs the lower quarter of the image and is darker in dark mode.
            paint.alpha = if (isDark) 140 else 70
            canvas.drawOval(
                RectF(dst.left + finalW * 0.06f, dst.bottom - finalH * 0.24f,
                    dst.right - finalW * 0.06f, dst.bottom + finalH * 0.04f),
                paint
            )
            paint.alpha = 255

            // 차량 색상 필터
            paint.colorFilter = when (settings.teslaCarColor) {
                TeslaCarColor.PEARL_WHITE -> null
                TeslaCarColor.SOLID_BLACK -> PorterDuffColorFilter(Color.parseColor("#111317"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.STEALTH_GREY -> PorterDuffColorFilter(Color.parseColor("#4B515A"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.QUICKSILVER -> PorterDuffColorFilter(Color.parseColor("#9BA3AE"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.DEEP_BLUE -> PorterDuffColorFilter(Color.parseColor("#4B7AD0"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.ULTRA_RED -> PorterDuffColorFilter(Color.parseColor("#DF3B4A"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.GLACIER_BLUE -> PorterDuffColorFilter(Color.parseColor("#9AC5E4"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.MIDNIGHT_SILVER -> PorterDuffColorFilter(Color.parseColor("#3F444B"), PorterDuff.Mode.MULTIPLY)
                TeslaCarColor.DIAMOND_BLACK -> PorterDuffColorFilter(Color.parseColor("#0D0F12"), PorterDuff.Mode.MULTIPLY)
            }
            canvas.drawBitmap(carBitmap, null, dst, paint)
            paint.colorFilter = null
        }

        // 상태 레이블 (주차 / 후진 / 중립 / 전진)
        val stateLabel = when {
            isParked -> "P  주차 상태"
            isReverse -> "◀ R  후진 중 · 후방 주의 ▶"
            isNeutral -> "N  중립 대기"
            snapshot.speedKmh > 0 -> "🌈 D  전진 주행 중"
            else -> "🌈 D  전진 대기"
        }
        textPaint.textSize = height * 0.033f
        textPaint.textAlign = Paint.Align.CENTER
        // Pill width is the text width plus 28 px of padding, capped at 94% of the left column.
        val stateLabelW = textPaint.measureText(stateLabel) + 28f
        val stateLabelH = height * 0.056f
        val stateLabelX = stateLabelW.coerceAtMost(leftW * 0.94f)
        val stateLabelRect = RectF(
            stageCx - stateLabelX * 0.5f, stageBottom - stateLabelH - 2f,
            stageCx + stateLabelX * 0.5f, stageBottom - 2f
        )
        paint.style = Paint.Style.FILL
        paint.color = when {
            isReverse -> Color.parseColor("#D9480F")
            else -> cardBg
        }
        // A corner radius of half the height makes the ends fully round.
        canvas.drawRoundRect(stateLabelRect, stateLabelH * 0.5f, stateLabelH * 0.5f, paint)
        textPaint.color = when {
            isReverse -> Color.WHITE
            isParked -> textSecondary
            else -> Color.parseColor("#38BDF8")
        }
        // A baseline offset of 0.35 times the text size roughly centers the glyphs vertically; the
        // same offset pattern recurs throughout the frame.
        canvas.drawText(stateLabel, stageCx, stateLabelRect.centerY() + textPaint.textSize * 0.35f, textPaint)

        // ── 3) 중앙: 상단 배너 + 속도 + 제한속도 + 게이지 ─────────────

        val midCx = midX + midW * 0.5f
        // Any alert state other than NORMAL takes over the banner.
        val alertActive = snapshot.alertState != AlertState.NORMAL

        // 상단 배너 (중앙 영역 폭의 94%, 본문 높이의 25%)
        val apBannerY = contentTop + 4f  // 약간 아래로
        // The banner occupies the top quarter of the content height.
        val apBannerH = contentH * 0.25f
        val apBannerRect = RectF(
            midX + midW * 0.03f, apBannerY,
            midX + midW * 0.97f, apBannerY + apBannerH
        )

        // The banner follows a strict priority: alert first, then route guidance, then tm summary
        // text, and otherwise nothing.
        if (alertActive) {
            // 단속·경고 배너
            val alertColor = when (snapshot.alertState) {
                AlertState.SPEED_OVER -> redAccent
                AlertState.CAMERA_NEAR -> redAccent
                AlertState.EV_CHARGER_NEAR -> greenAccent
                AlertState.REST_AREA_NEAR -> greenAccent
                else -> yellowAccent
            }
            paint.style = Paint.Style.FILL
            paint.color = alertColor
            // A translucent fill sits under an opaque outline of the same color.
            paint.alpha = if (isDark) 68 else 46
            canvas.drawRoundRect(apBannerRect, 22f, 22f, paint)
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3.5f
            paint.color = alertColor
            canvas.drawRoundRect(apBannerRect, 22f, 22f, paint)

            // 시설명 + 남은 거리
            val camName = snapshot.facilityName?.takeIf { it.isNotBlank() } ?: "전방 단속카메라 · 안전운전"
            // Distances of 1000 m or more show in km with one decimal, so 1500 becomes 1.5km while
            // 850 stays 850m; a null distance leaves the right side blank.
            val camDist = snapshot.remainingDistanceM?.let { m ->
                if (m >= 1000) "%.1fkm".format(Locale.US, m / 1000.0) else "${m}m"
            }.orEmpty()

            textPaint.textAlign = Paint.Align.LEFT
            textPaint.textSize = apBannerH * 0.38f
            textPaint.color = textPrimary
            canvas.drawText("📷 $camName", apBannerRect.left + 20f, apBannerRect.centerY() + textPaint.textSize * 0.34f, textPaint)
            if (camDist.isNotEmpty()) {
                textPaint.textAlign = Paint.Align.RIGHT
                textPaint.textSize = apBannerH * 0.48f
                textPaint.color = alertColor
                canvas.drawText(camDist, apBannerRect.right - 20f, apBannerRect.centerY() + textPaint.textSize * 0.35f, textPaint)
            }
        } else if (!snapshot.routeDestination.isNullOrBlank()) {
            // 경로 안내
            paint.style = Paint.Style.FILL
            paint.color = blueAccent
            paint.alpha = if (isDark) 42 else 28
            canvas.drawRoundRect(apBannerRect, 22f, 22f, paint)
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.6f
            paint.color = blueAccent
            canvas.drawRoundRect(apBannerRect, 22f, 22f, paint)

            // 목적지 + ETA/거리/도착 배터리
            val destText = "🧭 ${snapshot.routeDestination}"
            // Only the parts that are present are joined; if none exist, the destination stands
            // alone.
            val subText = buildList {
                snapshot.routeMinutesToArrival?.let { add(formatEtaMinutesKo(it)) }
                snapshot.routeDistanceKm?.let { add("%.1fkm".format(Locale.US, it)) }
                snapshot.routeArrivalBatteryPct?.let { add("도착 ${it}%") }
            }.joinToString(" · ")

            textPaint.textAlign = Paint.Align.LEFT
            textPaint.textSize = apBannerH * 0.36f
            textPaint.color = textPrimary
            canvas.drawText(destText, apBannerRect.left + 20f, apBannerRect.centerY() + textPaint.textSize * 0.34f, textPaint)
            if (subText.isNotEmpty()) {
                textPaint.textAlign = Paint.Align.RIGHT
                textPaint.textSize = apBannerH * 0.33f
                textPaint.color = blueAccent
                canvas.drawText(subText, apBannerRect.right - 20f, apBannerRect.centerY() + textPaint.textSize * 0.34f, textPaint)
            }
        } else if (tm != null) {
            // 기본 모드: TeslaMate 보조 텍스트
            // CarBook 이번 달 충전비가 있으면 우선 사용
            val carBookState = container.carBookRepository.state.value
            // Uses the summary for the current calendar month.
            val nowDate = java.time.LocalDate.now()
            val carBookChargeWon = carBookState.monthSummary(nowDate.year, nowDate.monthValue, 0.0).totalChargeCostWon
            // A positive carBookRepository total, truncated to whole won, wins over tm's
            // monthChargeCost.
            val displayChargeWon = carBookChargeWon.takeIf { it > 0 }?.toInt() ?: tm.monthChargeCost
            val secondaryText = buildList {
                tm.batteryHealthPct?.let { add("배터리수명 %.1f%%".format(Locale.US, it)) }
                // Amounts use Korean digit grouping, e.g. 45000 shows as ₩45,000.
                displayChargeWon?.takeIf { it > 0 }?.let { w ->
                    add("이달충전 ₩${NumberFormat.getNumberInstance(Locale.KOREA).format(w)}")
                }
                tm.lastDriveDistanceKm?.let { add("최근주행 %.1fkm".format(Locale.US, it)) }
            }.joinToString("  ·  ")

            // If tm offers none of these values, the banner area stays empty.
            if (secondaryText.isNotEmpty()) {
                paint.style = Paint.Style.FILL
                paint.color = cardBg
                canvas.drawRoundRect(apBannerRect, 20f, 20f, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.8f
                paint.color = cardBorder
                canvas.drawRoundRect(apBannerRect, 20f, 20f, paint)

                textPaint.textAlign = Paint.Align.CENTER
                textPaint.textSize = apBannerH * 0.32f
                textPaint.color = textPrimary
                canvas.drawText(secondaryText, midCx, apBannerRect.centerY() + textPaint.textSize * 0.34f, textPaint)
            }
        }

        // ── 속도 숫자 (중앙 크게) ────────────────────────────────────────────────
        val speedCy = apBannerRect.bottom + (contentBottom - apBannerRect.bottom) * 0.44f
        // Three-digit speeds use a smaller size so they fit the column.
        val speedSize = contentH * (if (snapshot.speedKmh >= 100) 0.40f else 0.46f)
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        // The speed turns red when the snapshot flags overspeed or the alert is SPEED_OVER.
        textPaint.color = when {
            snapshot.isOverSpeed || snapshot.alertState == AlertState.SPEED_OVER -> redAccent
            else -> textPrimary
        }
        canvas.drawText(snapshot.speedKmh.toString(), midCx, speedCy + speedSize * 0.32f, textPaint)

        // 제한속도 원형 (우측)
        val speedCircleR = contentH * 0.115f
        // The sign sits to the right of the speed, on the same center line.
        val speedCircleCx = midCx + midW * 0.31f
        val speedCircleCy = speedCy
        // A null or zero limit counts as no limit and draws a transparent disc, a thin muted ring
        // and '--'.
        val hasLimit = (snapshot.speedLimitKmh ?: 0) > 0
        paint.style = Paint.Style.FILL
        paint.color = if (hasLimit) Color.WHITE else Color.TRANSPARENT
        canvas.drawCircle(speedCircleCx, speedCircleCy, speedCircleR, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (hasLimit) 7f else 2.5f
        paint.color = if (hasLimit) Color.parseColor("#E11D48") else textMuted
        canvas.drawCircle(speedCircleCx, speedCircleCy, speedCircleR, paint)
        // Three-digit limits get smaller text so they stay inside the ring.
        textPaint.textSize = if ((snapshot.speedLimitKmh ?: 0) >= 100) speedCircleR * 0.82f else speedCircleR * 0.96f
        textPaint.color = if (hasLimit) Color.parseColor("#171A20") else textMuted
        canvas.drawText(
            if (hasLimit) snapshot.speedLimitKmh.toString() else "--",
            speedCircleCx, speedCircleCy + textPaint.textSize * 0.35f, textPaint
        )

        // KM/H 라벨
        textPaint.textSize = contentH * 0.055f
        textPaint.color = textSecondary
        // The KM/H label sits below the speed, 0.48 times the speed size from the center line.
        canvas.drawText("KM/H", midCx, speedCy + speedSize * 0.48f, textPaint)

        // 컴팩트 파워 게이지 (하단, 충전은 왼쪽 / 출력은 오른쪽)
        val gaugeW = midW * 0.78f
        // Bar thickness follows content height but stays between 7 and 14 px.
        val gaugeH = (contentH * 0.032f).coerceIn(7f, 14f)
        val gaugeY = contentBottom - contentH * 0.12f
        val gaugeX = midCx - gaugeW * 0.5f
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor(if (isDark) "#242C38" else "#C2CBD6")
        canvas.drawRoundRect(RectF(gaugeX, gaugeY, gaugeX + gaugeW, gaugeY + gaugeH), gaugeH * 0.5f, gaugeH * 0.5f, paint)
        // While parked and stopped with charger power above zero, the charger power is negated so
        // it fills leftward in green.
        val displayPowerKw = if (snapshot.gear == Gear.P && snapshot.speedKmh == 0 && (snapshot.chargerPowerKw ?: 0) > 0) {
            -(snapshot.chargerPowerKw ?: 0)
        } else snapshot.powerKw
        // ±140 kW maps to a full half-bar; 70 kW fills a quarter of the bar right of center and
        // -35 kW an eighth to the left. With no power reading the bar falls back to speed / 220,
        // capped at 0.35, so 110 km/h shows 0.35.
        val gaugePct = displayPowerKw?.let { (it / 140f).coerceIn(-1f, 1f) } ?: (snapshot.speedKmh / 220f).coerceIn(0f, 0.35f)
        val gaugeFillW = gaugeW * 0.5f * abs(gaugePct)
        // Fills of 2 px or less are skipped.
        if (gaugeFillW > 2f) {
            paint.color = if (gaugePct < 0f) greenAccent else textPrimary
            val gr = if (gaugePct < 0f)
                RectF(midCx - gaugeFillW, gaugeY, midCx, gaugeY + gaugeH)
            else
                RectF(midCx, gaugeY, midCx + gaugeFillW, gaugeY + gaugeH)
            canvas.drawRoundRect(gr, gaugeH * 0.5f, gaugeH * 0.5f, paint)
        }
        textPaint.textSize = contentH * 0.045f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = if ((displayPowerKw ?: 0) < 0) greenAccent else textSecondary
        // The left label adds the kW figure only when power is negative, and the right label does
        // the same for positive power.
        canvas.drawText(if ((displayPowerKw ?: 0) < 0) "charge ${abs(displayPowerKw ?: 0)}kW" else "charge", gaugeX, gaugeY + gaugeH + textPaint.textSize * 1.15f, textPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.color = if ((displayPowerKw ?: 0) > 0) textPrimary else textSecondary
        canvas.drawText(if ((displayPowerKw ?: 0) > 0) "${displayPowerKw}kW power" else "power", gaugeX + gaugeW, gaugeY + gaugeH + textPaint.textSize * 1.15f, textPaint)

        // ── 4) 우측: 기어 표시 ────────────────────────────────────

        val rightCx = rightX + rightW * 0.5f
        // Each gear gets an equal vertical slot in enum order and is drawn at the slot's center;
        // with four entries, for instance, the first center lies at 1/8 of the content height.
        Gear.entries.forEachIndexed { index, gear ->
            val y = contentTop + contentH * ((index + 0.5f) / Gear.entries.size.toFloat())
            val active = gear == snapshot.gear
            // The active gear is drawn about 1.5 times larger and in the primary color.
            val gearSize = contentH * (if (active) 0.155f else 0.100f)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = gearSize
            textPaint.color = if (active) textPrimary else textMuted
            canvas.drawText(gear.code.toString(), rightCx, y + gearSize * 0.35f, textPaint)
        }

        // ── 5) 하단 푸터 ──────────────────────────────────────────────────────────

        val fy = height - footerH
        paint.style = Paint.Style.FILL
        paint.color = cardBorder
        // A 1.5 px divider line marks the top of the footer.
        canvas.drawRect(pad, fy, width - pad, fy + 1.5f, paint)

        val footY = fy + footerH * 0.58f
        textPaint.textSize = height * 0.042f

        // 좌측: 외부온도 / 내부온도
        val outTemp = snapshot.outsideTempC ?: snapshot.weatherTempC
        // Outside temperature falls back to the weather reading; both temperatures are truncated
        // by toInt, and the spacer is added only when both values are present.
        val footLeft = buildString {
            if (outTemp != null) append("${outTemp.toInt()}°C")
            if (snapshot.insideTempC != null) {
                if (isNotEmpty()) append("   ")
                append("실내 ${snapshot.insideTempC.toInt()}°")
            }
        }
        if (footLeft.isNotEmpty()) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.color = textSecondary
            canvas.drawText(footLeft, pad + 6f, footY, textPaint)
        }

        // 우측: 누적 주행거리 + 전비
        val footRight = buildList {
            snapshot.odometerKm?.takeIf { it > 0 }?.let {
                // The odometer is truncated to whole km and grouped US style, so 12345.6 shows as
                // 12,345.
                add("누적 ${NumberFormat.getNumberInstance(Locale.US).format(it.toLong())} KM")
            }
            // Efficiency appears only when tm data is present.
            tm?.lastDriveKmPerKwh?.let { add("전비 %.1f km/kWh".format(Locale.US, it)) }
        }.joinToString("  /  ")
        if (footRight.isNotEmpty()) {
            textPaint.textAlign = Paint.Align.RIGHT
            textPaint.color = textSecondary
            canvas.drawText(footRight, width - pad - 6f, footY, textPaint)
        }
    } // end drawAutoClusterFrame

    // ── SurfaceCallback ───────────────────────────────────────────────────────

    private val surfaceCallback = object : SurfaceCallback {
        // The container is stored before the loop starts, so the loop's first check already sees
        // it.
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            currentSurfaceContainer = surfaceContainer
            startRenderLoop()
        }

        override fun onVisibleAreaChanged(visibleArea: Rect) {
            this@VelvaBexCarClusterScreen.visibleArea = visibleArea
        }

        override fun onStableAreaChanged(stableArea: Rect) {
            // The stable area is used only while no visible area has been reported.
            if (this@VelvaBexCarClusterScreen.visibleArea.isEmpty) {
                this@VelvaBexCarClusterScreen.visibleArea = stableArea
            }
        }

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            // Only the container being destroyed is cleared, so a newer one that arrived earlier
            // is not dropped; the loop stops in either case.
            if (currentSurfaceContainer == surfaceContainer) currentSurfaceContainer = null
            stopRenderLoop()
        }
    }
}
