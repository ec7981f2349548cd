/*
 * Gathers location fixes from several sources and republishes them to registered receivers: the
 * Play services providers, a LocationSDK manager or simulator, a binary playback file, or a route
 * map-matcher. Fixes from the sources enter through the listener callbacks or through the playback
 * and route tasks. Most of them pass through handleGpsData into the single slot pendingGpsData. A
 * 100 ms pollTick task drains that slot into recentGpsData and the gpsReceivers. When nothing
 * arrives for a second, pollTick emits an invalid copy instead. All timed work shares one Timer,
 * and receiver lists are touched inside coroutines on AppDispatchers' dispatcher.
 */
package com.brisavik.knsdk.common.gps

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import com.brisavik.knsdk.KNGetRootDir
import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNMakeDirIfNotExist
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.TimeUtil
import com.brisavik.knsdk.common.category.toInt
import com.brisavik.knsdk.common.gps.locationmanager.KNGnssStatusListener
import com.brisavik.knsdk.common.gps.locationmanager.KNLocationListener
import com.brisavik.knsdk.common.gps.locationmanager.KNMotionListener
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.KNGuideState
import com.brisavik.knsdk.location.FusedLocationProvider
import com.brisavik.knsdk.location.GmsLocationHelper
import com.brisavik.knsdk.location.GmsLocationTracker
import com.brisavik.knsdk.location.LocationProvider
import com.brisavik.knsdk.gpsutil.LogFileName
import com.brisavik.knsdk.gpsutil.SimulTimerTask
import com.brisavik.knsdk.mapmatching.BaseMapMatcher
import com.brisavik.knsdk.mapmatching.RouteMapMatcher
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMAlgorithm
import com.brisavik.location.library.api.KMAuth
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMDev
import com.brisavik.location.library.api.KMFeature
import com.brisavik.location.library.api.KMFeatureAvailability
import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.api.KMMotionActivity
import com.brisavik.location.library.api.KMRapidChangedEvent
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the listener for every source it creates, since it passes this to LocationProvider,
 * GmsLocationTracker and FusedLocationProvider, so their fixes come back through onLocationChanged
 * and onRawDataChanged. The constructor's saved fix seeds both recentGpsData and lastValidGpsData.
 */
internal class KNGPSManager(val application: Application, aLastSaveGpsData: KNGPSData) : KNLocationListener,
    KNGnssStatusListener, KNMotionListener {

    /**
     * True for file playback, LocationSDK simulation and LocationSDK gpsMode 0 or 3, and also when
     * file simulation falls back to providers; false only on the last branch of startLocation.
     */
    fun isSimulationMode(): Boolean {
        return simulationMode
    }

    /**
     * GPS Settings 상태 리스너 추가
     * @param delegate
     */
    fun addGPSSettingsReceiver(delegate: KNGPSSettingsReceiver) {
        // The list changes inside a coroutine on AppDispatchers' dispatcher, the same dispatcher
        // the settings callback iterates on, so registration takes effect after this returns. The
        // add is skipped when contains finds the delegate, and entries whose get() is null are
        // pruned on every call.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("addGPSSettingsReceiver")) {
            withContext(AppDispatchers.getDispatcher()) {
                if (!settingsReceivers.contains(delegate)) {
                    settingsReceivers.add(delegate)
                }
                settingsReceivers.removeIf { it.get() == null }
            }
        }
    }

    /**
     * SDK가 유효한 GPS 값을 받은 상태인지 여부
     */
    val isValid: Boolean
        get() = hasValidFix

    /**
     * 파일 시뮬레이션 데이터 중 다음 데이터를 플레이한다.
     */
    private fun playNextSimulatedData() {
        // Plays the record held in simulGpsData, then reads the next 40-byte record and schedules
        // itself after the timestamp gap between the two, so the file replays at its recorded
        // pace. A null simulGpsData or end of file ends playback through setFileSimulation(false),
        // which closes the file.
        simulGpsData?.let {
            this.handleGpsData(it)
            ++simulCount

            val buff = ByteArray(40)
            val read = simulFile!!.read(buff)
            if (read != -1) {
                val newGpsData = KNGPSData(buff)
                val interval = TimeUtil.diffMillis(newGpsData.timestamp, simulGpsData!!.timestamp)
                // When the gap is zero or negative, the record just read is discarded: the
                // recursive call handles the current simulGpsData again, bumps simulCount and
                // reads the following record.
                if (interval <= 0) {
                    playNextSimulatedData()
                    return
                }

                KNLog("simulCnt : ${simulCount}, valid : ${simulGpsData?.valid}" + " (${simulGpsData?.pos?.x}, ${simulGpsData?.pos?.y})")
                simulGpsData = newGpsData

                // The task cancels itself after its first run, so although it is scheduled with a
                // period it fires once, and each run schedules its successor.
                simulTimerTask = object : TimerTask() {
                    override fun run() {
                        playNextSimulatedData()
                        cancel()
                        simulTimerTask = null
                    }
                }
                // For records stamped 1000 ms apart, the next record plays 1000 ms from now on the
                // shared timer thread.
                timer.schedule(simulTimerTask, interval, interval)
            } else {
                setFileSimulation(false)
            }
        } ?: run {
            setFileSimulation(false)
        }
    }

    /**
     * Location Settings 상태 체크
     */
    fun checkGPSSettingStatus()  {
        // simulationMode picks the backend that is asked: the LocationSDK manager when it is set,
        // otherwise the fused provider; a null backend means no check is made.
        if (simulationMode) {
            locationSdkHolder?.locationManager?.checkGPSSettingStatus()
        } else {
            fusedLocationProvider?.checkSettings()
        }
    }

    /**
     * Stops and drops every live source before a source switch. Timers, the playback file and the
     * log file are left alone.
     */
    private fun releaseProviders() {
        fusedLocationProvider?.stop()
        fusedLocationProvider = null
        gmsLocationHelper?.stop()
        gmsLocationHelper = null
        locationSdkHolder?.release()
        locationSdkHolder = null
    }

    /**
     * 주어진 피쳐가 사용 가능한지 여부를 반환한다.
     * @param kmFeatureAvailability 확인할 피쳐
     * @return 사용 가능 여부
     */
    fun isFeatureAvailable(kmFeatureAvailability: KMFeatureAvailability): Boolean {
        // A LocationSDK manager decides when present; a holder with only a sim manager reports
        // every feature as available; no holder gives false.
        locationSdkHolder?.let { sdk ->
            sdk.locationManager?.let {
                return it.isFeatureAvailable(kmFeatureAvailability)
            }
            if (sdk.simManager != null) {
                return true
            }
        }
        return false
    }

    /**
     * GPS 첫번째 위치 수신 콜백
     * @param timeToFirstFix
     */
    override fun onFirstFix(timeToFirstFix: Int) {
        KNLog("onFirstFix")
    }

    /**
     * GPS Settings 상태 콜백
     * @param status
     */
    override fun onGPSSettingStatus(status: Status) {
        // Runs on AppDispatchers' dispatcher and prunes receivers whose get() returns null while
        // it notifies the rest.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("onGPSSettingStatus")) {
            withContext(AppDispatchers.getDispatcher()) {
                var iter = settingsReceivers.iterator()
                while (iter.hasNext()) {
                    val receiver = iter.next().get()
                    if (receiver == null) {
                        iter.remove()
                    } else {
                        receiver.received(this@KNGPSManager, status)
                    }
                }
            }
        }
    }

    /**
     * GPS Location 변화 콜백
     * @param location
     */
    @Synchronized
    override fun onLocationChanged(location: Location) {
        // Location.isMock exists from API level 31 (S); older releases use the deprecated
        // isFromMockProvider.
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }

        // Mock fixes count only when KNSDK.gwUrl equals the fixed gateway string compared here.
        // Otherwise they go to locationReceivers, and only outside simulationMode; they never
        // reach handleGpsData, pollTick or the log file.
        if (KNSDK.gwUrl != "https://test-gateway.example" && isMock) {
            if (!simulationMode) {
                CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("2onLocationChanged")) {
                    withContext(AppDispatchers.getDispatcher()) {
                        var iter = locationReceivers.iterator()
                        while (iter.hasNext()) {
                            val receiver = iter.next().get()
                            if (receiver == null) {
                                iter.remove()
                            } else {
                                receiver.onLocationChanged(this@KNGPSManager, location)
                            }
                        }
                    }
                }
            }
        } else {
            val gpsData = KNGPSData(location)
            // In simulationMode the fix is published at once through updateRecentGpsData,
            // bypassing pendingGpsData, extrapolation and the 100 ms poll.
            if (simulationMode) {
                updateRecentGpsData(gpsData)
            } else {
                // Depending on gpsSourceType, a fix from one provider shuts down the other. A
                // GPS_PROVIDER fix with type 1 stops the fused provider, and a fix from any other
                // provider with type 2 stops and drops the GMS tracker; other types keep both
                // running.
                when (location.provider) {
                    LocationManager.GPS_PROVIDER -> if (KNSDK.configuration?.gpsSourceType == 1) {
                        this.fusedLocationProvider?.stop()
                    }
                    else -> if (KNSDK.configuration?.gpsSourceType == 2) {
                        this.gmsLocationHelper?.stop()
                        this.gmsLocationHelper = null
                    }
                }

                // Queues the fix so that pollTick moves it into recentGpsData on its next 100 ms
                // tick.
                handleGpsData(gpsData)

                // Receivers get the raw Location on AppDispatchers' dispatcher after this
                // synchronized method has returned, with dead entries pruned.
                CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("1onLocationChanged")) {
                    withContext(AppDispatchers.getDispatcher()) {
                        val iter = locationReceivers.iterator()
                        while (iter.hasNext()) {
                            val receiver = iter.next().get()
                            if (receiver == null) {
                                iter.remove()
                            } else {
                                receiver.onLocationChanged(this@KNGPSManager, location)
                            }
                        }
                    }
                }
            }

            // Each non-mock fix is appended as a binary record in fixed order. It holds a valid
            // byte, eight ints (x, y, speed, angle, altitude, hdop, vdop, openSkyAccuracy), the
            // timestamp as a long, then three trust bytes. Positions are truncated to Int, and a
            // null logWriter after a failed open skips writing.
            if (loggingEnabled && logWriter != null) {
                logWriter!!.apply {
                    this.writeByte(gpsData.valid.toInt())
                    this.writeInt(gpsData.pos.x.toInt())
                    this.writeInt(gpsData.pos.y.toInt())
                    this.writeInt(gpsData.speed)
                    this.writeInt(gpsData.angle)
                    this.writeInt(gpsData.altitude)
                    this.writeInt(gpsData.hdop)
                    this.writeInt(gpsData.vdop)
                    this.writeInt(gpsData.openSkyAccuracy)
                    this.writeLong(gpsData.timestamp.timeInMillis)
                    this.writeByte(gpsData.posTrust.toInt())
                    this.writeByte(gpsData.speedTrust.toInt())
                    this.writeByte(gpsData.angleTrust.toInt())

                    KNLog("==> 로깅중")
                }
            }
        }
    }

    /**
     * 단말의 상태 변화를 전달받는다
     * @param motionActivity 감지된 모션 상태
     */
    override fun onMotionActivityDetected(motionActivity: KMMotionActivity) {
        when (motionActivity) {
            KMMotionActivity.WALKING -> {}
            KMMotionActivity.RUNNING -> {}
            KMMotionActivity.VEHICLE -> {}
            KMMotionActivity.BICYCLE -> {}
            KMMotionActivity.STOPPED -> {}
            KMMotionActivity.UNKNOWN -> {}
        }
    }

    /**
     * 단말의 급가속 감지 변화를 전달 받는다.
     * @param rapidChangedEvent 감지된 급변 이벤트
     */
    override fun onRapidSensorChanged(rapidChangedEvent: KMRapidChangedEvent) {
        when (rapidChangedEvent) {
            KMRapidChangedEvent.UNKNOWN -> {}
            KMRapidChangedEvent.RAPID_ACCEL -> {}
            KMRapidChangedEvent.RAPID_DECEL -> {}
            KMRapidChangedEvent.RAPID_LANE_CHAGNE -> {}
            KMRapidChangedEvent.RAPID_OVERTAKING -> {}
            KMRapidChangedEvent.RAPID_TURN -> {}
        }
    }

    /**
     * Raw fixes are neither queued nor extrapolated; they are fanned out directly. The mock rule
     * is the same as in onLocationChanged, but mock raw data is forwarded whatever the mode.
     */
    override fun onRawDataChanged(location: Location) {
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }

        if (KNSDK.gwUrl != "https://test-gateway.example" && isMock) {
            CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("2onRawDataChanged")) {
                withContext(AppDispatchers.getDispatcher()) {
                    var iter = locationReceivers.iterator()
                    while (iter.hasNext()) {
                        val receiver = iter.next().get()
                        if (receiver == null) {
                            iter.remove()
                        } else {
                            receiver.onRawDataChanged(this@KNGPSManager, location)
                        }
                    }
                }
            }
        } else {
            // gpsReceivers get this conversion together with the original Location, whereas fixes
            // published by pollTick reach them with a null Location.
            val gpsData = KNGPSData(location, false)

            CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("1onRawDataChanged")) {
                withContext(AppDispatchers.getDispatcher()) {
                    var iter = locationReceivers.iterator()
                    while (iter.hasNext()) {
                        val receiver = iter.next().get()
                        if (receiver == null) {
                            iter.remove()
                        } else {
                            receiver.onRawDataChanged(this@KNGPSManager, location)
                        }
                    }

                    val gpsIter = gpsReceivers.iterator()
                    while (gpsIter.hasNext()) {
                        val receiver = gpsIter.next().get()
                        if (receiver == null) {
                            gpsIter.remove()
                        } else {
                            receiver.receivedGPSData(this@KNGPSManager, gpsData, location)
                        }
                    }
                }
            }
        }
    }

    override fun onStarted() {
        KNLog("onStarted")
    }

    /**
     * 수신중인 GPS의 상태 변화를 전달한다.
     * @param status GPS 상태.
     * @param extras 상태관련 추가정보를 제공한다.
     */
    override fun onStatusChanged(status: Int, extras: Bundle) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("onStatusChanged")) {
            withContext(AppDispatchers.getDispatcher()) {
            }
        }
    }

    override fun onStopped() {
        KNLog("onStopped")
    }

    /**
     * Drops all sources and runs startLocation again, which reads the KNSDK flags anew, so mode
     * changes take effect here. On the Play services path the completion runs later on the main
     * thread.
     */
    fun reinitialize(aCompletion: ((KNError?) -> Unit)?) {
        releaseProviders()
        if (simulFile != null) {
            setFileSimulation(false)
        }
        this.startLocation { aCompletion?.invoke(it) }
    }

    /**
     * GPS Settings 상태 리스너 제거
     * @param delegate
     */
    fun removeGPSSettingsReceiver(delegate: KNGPSSettingsReceiver) {
        // Removes only the first entry whose get() equals delegate; nothing happens when none
        // matches.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("removeGPSSettingsReceiver")) {
            withContext(AppDispatchers.getDispatcher()) {
                for (i in 0 until settingsReceivers.size) {
                    if (settingsReceivers[i].get() == delegate) {
                        settingsReceivers.removeAt(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Same registration pattern as addGPSSettingsReceiver; these receivers get raw Location
     * callbacks.
     */
    fun requestLocationUpdate(delegate: KNLocationReceiver) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("requestLocationUpdate")) {
            withContext(AppDispatchers.getDispatcher()) {
                if (!locationReceivers.contains(delegate)) {
                    locationReceivers.add(delegate)
                }
                locationReceivers.removeIf { it.get() == null }
            }
        }
    }

    /**
     * gpsReceivers get converted KNGPSData: every fix published by pollTick, plus conversions of
     * raw data.
     */
    fun requestUpdate(delegate: KNGPSReceiver) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("requestUpdate")) {
            withContext(AppDispatchers.getDispatcher()) {
                if (!gpsReceivers.contains(delegate)) {
                    gpsReceivers.add(delegate)
                }
                gpsReceivers.removeIf { it.get() == null }
            }
        }
    }

    /**
     * GPS 외부 소스 설정
     * @param msTime Unix time in milliseconds
     * @param latitude 위도
     * @param longitude 경도
     * @param altitude 고도
     * @param speed 이동 속도
     * @param bearing 이동 방향
     * @param accuracy 좌표 수평 정확도
     * @param speedAccuracyMetersPerSecond 속도 정확도
     * @param bearingAccuracyDegrees 이동 방향 정확도
     */
    fun setExternalGps(
        msTime: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        speed: Float,
        bearing: Float,
        accuracy: Float,
        speedAccuracyMetersPerSecond: Float,
        bearingAccuracyDegrees: Float,
        verticalAccuracyMeters: Float?
    ) {
        // Forwarded only when a LocationSDK manager exists, which only
        // createLocationManager(false) sets up; otherwise the fix is dropped.
        locationSdkHolder?.locationManager?.setExternalGps(
            msTime,
            latitude,
            longitude,
            altitude,
            speed,
            bearing,
            accuracy,
            speedAccuracyMetersPerSecond,
            bearingAccuracyDegrees,
            verticalAccuracyMeters
        )
    }

    /**
     * Compares by identity and removes at most one entry, asynchronously.
     */
    fun stopLocationUpdate(delegate: KNLocationReceiver) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("stopLocationUpdate")) {
            withContext(AppDispatchers.getDispatcher()) {
                for (i in 0 until locationReceivers.size) {
                    if (locationReceivers[i].get() === delegate) {
                        locationReceivers.removeAt(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Compares by identity and removes at most one gps receiver, asynchronously.
     */
    fun stopUpdate(delegate: KNGPSReceiver) {
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("stopUpdate")) {
            withContext(AppDispatchers.getDispatcher()) {
                for (i in 0 until gpsReceivers.size) {
                    if (gpsReceivers[i].get() === delegate) {
                        gpsReceivers.removeAt(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Chooses one source in priority order: file playback when KNSDK.gpsFileSimul is set,
     * LocationSDK simulation when locationSimul is set, the LocationSDK manager when gpsMode() is
     * 0 or 3, and otherwise the Play services providers. The callback gets null on success, and
     * only initProviders can pass an error.
     */
    fun startLocation(function: (KNError?) -> Unit) {
        var finish = false

        if (KNSDK.gpsFileSimul) {
            simulationMode = true

            val filePath = KNGetRootDir() + File.separator + "gpsSimulData.log"
            val pFile = File(filePath)
            // If the playback file is missing, the code falls back to the providers through
            // initializeAndPoll while simulationMode stays true. Their fixes then go straight to
            // updateRecentGpsData.
            if (pFile.exists()) {
                // Opened rw and rewound, so playback starts from the first record;
                // setFileSimulation(false) closes it.
                simulFile = RandomAccessFile(pFile, "rw")
                simulFile?.seek(0)
                setFileSimulation(true)

                function.invoke(null)
                finish = true
            }

            if (!finish) {
                initializeAndPoll(function)
            }
        } else if (KNSDK.locationSimul) {
            simulationMode = true

            createLocationManager(true, function)
        } else if (KNSDK.configuration?.gpsMode() == 0 || KNSDK.configuration?.gpsMode() == 3) {
            simulationMode = true

            createLocationManager(false, function)
        } else {
            simulationMode = false
            initializeAndPoll(function)
        }
    }

    /**
     * Switching on stops the live providers, makes sure pollTick runs and starts playback from the
     * file's current position. Switching off cancels the playback task and closes the file but
     * leaves the poll task running, so with no other source pollTick then emits a timeout fix
     * every second.
     */
    private fun setFileSimulation(newValue: Boolean) {
        releaseProviders()
        if (newValue) {
            // Only one poll task is created; an existing task keeps running with its current tick
            // count.
            if (pollTimerTask == null) {
                tickCount = 0
                this.pollTimerTask = object : TimerTask() {
                    override fun run() {
                        pollTick(this@KNGPSManager)
                    }
                }

                // 타이머 스케줄링은 100ms 핸들링을 기본으로 한다.
                timer.schedule(this.pollTimerTask, 0, 100)
            }

            val buff = ByteArray(40)
            simulCount = 0
            // simulFile must already be open, as startLocation ensures. The first record becomes
            // simulGpsData, and playNextSimulatedData handles it at once and schedules the rest;
            // an empty file only logs.
            if (simulFile!!.read(buff) != -1) {
                simulGpsData = KNGPSData(buff)

                playNextSimulatedData()
            } else {
                KNLog("===> 시뮬데이터 없음")
            }
        } else {
            simulTimerTask?.cancel()
            simulTimerTask = null
            simulFile?.close()
            simulFile = null
        }
    }

    /**
     * initProviders is posted to the main looper, so the providers are created and the callback
     * invoked later on the main thread. The poll task restarts right away, and any earlier poll
     * task is cancelled so only one ticks.
     */
    private fun initializeAndPoll(function: (KNError?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            initProviders(this, function)
        }

        pollTimerTask?.cancel()
        tickCount = 0
        pollTimerTask = object : TimerTask() {
            override fun run() {
                pollTick(this@KNGPSManager)
            }
        }

        // 타이머 스케줄링은 100ms 핸들링을 기본으로 한다.
        timer.schedule(pollTimerTask, 0, 100)
    }

    /**
     * A non-null id starts a trip on the LocationSDK manager and null stops it; without a manager
     * the call does nothing.
     */
    fun setTripId(newValue: String?) {
        if (newValue != null) {
            locationSdkHolder?.locationManager?.startTrip(newValue)
        } else {
            locationSdkHolder?.locationManager?.stopTrip()
        }
    }

    /**
     * Builds a LocationProvider that reports back to this manager, configures it from KNSDK and
     * stores it before reporting success. Both branches authenticate with KNSDK.certification,
     * with empty strings for missing values, and set the KMDev flag when gwUrl equals the fixed
     * gateway string.
     */
    private fun createLocationManager(isSimulation: Boolean, function: (KNError?) -> Unit) {
        LocationProvider(application, this, this).apply {
            if (isSimulation) {
                // Slashes are stripped from simulDate before it is passed to setSimulation.
                val date = KNSDK.simulDate.replace("/", "")
                val transId = KNSDK.simulTransId
                val playSpeed = KNSDK.simulSpeed
                val transFile = KNSDK.simDataSource
                val kmFiltered = KNSDK.simFilter

                release()

                val certification = KNSDK.certification
                val auth = KMAuth(certification?.apiKey ?: "", "KNSDK")
                auth.userId = certification?.userId ?: ""
                auth.authToken = certification?.authToken ?: ""

                val kmDev = KMDev(
                    KNSDK.gwUrl == "https://test-gateway.example"
                )

                val kmAlgorithm = KMAlgorithm(
                    kmFiltered,
                    500
                )
                val kmFeature = KMFeature(true, true, true)
                val manager = KMConfig(auth, kmDev, kmAlgorithm, kmFeature)
                this.config = manager
                // Simulation uses the filter from KNSDK.simFilter rather than the fixed VEHICLE
                // filter of the live branch, and enables all three KMFeature flags; playSpeed
                // comes from KNSDK.simulSpeed.
                this.simManager = LocationSDK.getSimManagerInstance(this.application, this.simListener, this.config!!).apply {
                    this?.setSimulation(date, transId, transFile, kmFiltered)
                    this?.setPlaySpeed(playSpeed)
                }
            } else {
                val certification = KNSDK.certification
                val auth = KMAuth(certification?.apiKey ?: "", "KNSDK")
                auth.userId = certification?.userId ?: ""
                auth.authToken = certification?.authToken ?: ""

                val kmDev = KMDev(
                    KNSDK.gwUrl == "https://test-gateway.example"
                )
                val kmAlgorithm = KMAlgorithm(
                    KMFilter.VEHICLE,
                    500
                )
                val kmFeature = KMFeature(false, true, true)
                val manager = KMConfig(auth, kmDev, kmAlgorithm, kmFeature)
                this.config = manager
                // The live manager is started at once and given KNSDK.carInterface through
                // setCarConnected.
                this.locationManager = LocationSDK.getManagerInstance(this.application, this.managerListener, this.config!!).apply {
                    this?.startLocationManager()
                    this?.setCarConnected(KNSDK.carInterface)
                }
            }

            // Stored before the callback so that isFeatureAvailable, setExternalGps, setTripId and
            // onAppBackgroundChanged can reach the new provider.
            locationSdkHolder = this
            function.invoke(null)
        }
    }

    /**
     * Queues a fix for pollTick and, when the fix shows trusted movement, schedules one
     * extrapolated fix 500 ms later, so receivers get updates between source fixes. During route
     * simulation it also schedules a fix taken from the route matcher.
     */
    private fun handleGpsData(gpsData: KNGPSData) {
        if (KNSDK.routeSimul) {
            // With route simulation and at least one match, a one-shot task stores the matcher's
            // position for the last match's speed in pendingGpsData after 500 ms, marked
            // non-origin.
            routeSimulator?.history?.lastOrNull()?.let { lastMatch ->
                interpolationTimerTask = object : TimerTask() {
                    override fun run() {
                        routeSimulator?.let { simul ->
                            val match = simul.simulateBySpeed(lastMatch.gps.speed)
                            val gpsData = KNGPSData(match.gpsMatched)
                            gpsData.isOrigin = false
                            pendingGpsData = gpsData

                            cancel()
                            interpolationTimerTask = null
                        }
                    }
                }
                timer.schedule(interpolationTimerTask, 500, 500)
            }
        }

        // Extrapolation needs a valid, position-trusted fix, a valid recentGpsData and a real
        // change in position. recentGpsData is the last published origin fix, not the last queued
        // one.
        if (gpsData.valid && gpsData.posTrust == true && recentGpsData.valid && (gpsData.pos.x != recentGpsData.pos.x || gpsData.pos.y != recentGpsData.pos.y)) {
            // 최근 GPS 데이터와의 시간 차이
            val diffSec = TimeUtil.diffSeconds(gpsData.timestamp, recentGpsData.timestamp)
            // Only gaps strictly between 0 and 2 s are used, so the factor 0.5 / diffSec is always
            // above 0.25, and diffSec = 1 gives 0.5.
            if (diffSec > 0.0f && diffSec < 2.0f) {
                val result = KNGPSData(gpsData)
                result.isOrigin = false

                val d = DoublePoint(0.0, 0.0)
                // Projects the position 0.5 s ahead along the last motion: recent x 100, new x 110
                // and diffSec 1 give 110 + 10 * 0.5 = 115.
                d.x = gpsData.pos.x + ((gpsData.pos.x - recentGpsData.pos.x) * (0.5f / diffSec))
                d.y = gpsData.pos.y + ((gpsData.pos.y - recentGpsData.pos.y) * (0.5f / diffSec))
                result.pos = DoublePoint(d.x, d.y)

                // Speed is extrapolated the same way, and only when both speeds are positive and
                // differ; it is clamped at 0. Recent 10, new 20 and diffSec 1 give 20 + 5 = 25.
                if (result.speed != recentGpsData.speed && result.speed > 0 && recentGpsData.speed > 0) {
                    result.speed =
                        java.lang.Math.max(0, gpsData.speed + (((result.speed - recentGpsData.speed) * (0.5f / diffSec).toDouble()).toInt()))
                }

                // 회전 각도는 0-359의 범위로 계산해준다.
                if (result.angle != recentGpsData.angle && result.angle >= 0 && recentGpsData.angle >= 0) {
                    // Adding 360 before % 360 keeps the result in 0..359 for any correction of
                    // -360 or more. Angle 350 with an angleDifference of 20 and diffSec 1 gives
                    // (350 + 360 + 10) % 360 = 0.
                    result.angle = (result.angle + 360 + ((GeoUtils.angleDifference(recentGpsData.angle, result.angle) * (0.5f / diffSec).toDouble()).toInt())) % 360
                }

                result.pos = d

                // 프로젝션된 위치정보는 원래 받아야하는 시간을 추정하여 생성(원본 값 시간에 플러스)하도록 한다.
                result.timestamp.timeInMillis = result.timestamp.timeInMillis + 500

                // Delivered 500 ms from now as a one-shot; the original fix below is queued first.
                // Because isOrigin is false, updateRecentGpsData broadcasts it to gpsReceivers
                // without replacing recentGpsData.
                this.interpolationTimerTask = object : TimerTask() {
                    override fun run() {
                        pendingGpsData = result

                        cancel()
                        interpolationTimerTask = null
                    }
                }
                timer.schedule(this.interpolationTimerTask, 500, 500)
            }
        }

        // The original fix is queued now; a pending fix that pollTick has not yet consumed is
        // overwritten.
        pendingGpsData = gpsData
    }

    /**
     * Stops other sources, closing the playback file if it is open, and makes sure pollTick runs.
     * It then either starts route playback or, for null, stops it and resets the recent fix.
     */
    fun setRouteSimulation(newValue: BaseMapMatcher?) {
        if (KNSDK.gpsFileSimul) {
            if (simulFile != null) {
                setFileSimulation(false)
            } else {
                releaseProviders()
            }
        } else {
            releaseProviders()
        }

        if (this.pollTimerTask == null) {
            tickCount = 0
            pollTimerTask = object : TimerTask() {
                override fun run() {
                    pollTick(this@KNGPSManager)
                }
            }

            // 타이머 스케줄링은 100ms 핸들링을 기본으로 한다.
            timer.schedule(pollTimerTask, 0, 100)
        }

        if (newValue != null) {
            // The previous matcher's matches carry over into the new one, so a route change keeps
            // the match history; the first route starts from null.
            routeSimulator = routeSimulator?.let {
                RouteMapMatcher(newValue.route, it.history)
            } ?: RouteMapMatcher(newValue.route, null)

            val maxSpeed = KNSDK.routeSimulMaxSpeed
            val samePace = KNSDK.routeSimulUseSamePace

            // Synchronized on this, the same lock onLocationChanged holds, so only one
            // SimulTimerTask is started. It shares the simulTimerTask slot with file playback and
            // runs every 1000 ms from now, with a counter starting at 10 and the configured max
            // speed and pace.
            synchronized(this) {
                if (simulTimerTask == null) {
                    val count = Ref.IntRef().apply { this.element = 10 }
                    pendingGpsData = null
                    val task = SimulTimerTask(this, count, maxSpeed, samePace)
                    simulTimerTask = task
                    timer.schedule(task, 0, 1000)
                }
            }
        } else {
            // route가 null인 경우, 시뮬레이션 태스크를 정지하고 최근 GPS 데이터를 초기화한다.
            routeSimulator = null
            simulTimerTask?.cancel()
            simulTimerTask = null
            interpolationTimerTask?.cancel()
            interpolationTimerTask = null
            pendingGpsData = null
            // Unlike the constructor's seed, this default is marked valid, so the next origin fix
            // can be extrapolated against it.
            recentGpsData = defaultGpsData().also {
                it.valid = true
            }
        }
    }

    /**
     * Maps backgroundUpdateType to the flag given to the LocationSDK manager. Always passes true;
     * WhenOnGuide passes true only while a guidance exists whose state is not KNGuideState_Init;
     * other types pass false.
     */
    fun onAppBackgroundChanged(isBackground: Boolean) {
        if (isBackground) {
            when (backgroundUpdateType) {
                KNGPSBackgroundUpdateType.KNGPSBackgroundUpdateType_Always -> {
                    locationSdkHolder?.locationManager?.onAppBackgrounded(true)
                }

                KNGPSBackgroundUpdateType.KNGPSBackgroundUpdateType_WhenOnGuide -> {
                    // Without a guidanceManager no onAppBackgrounded call is made at all in this
                    // mode.
                    KNSDK.guidanceManager?.let { guidance ->
                        var isGuiding = false
                        guidance.guidance?.let {
                            isGuiding = it.guideState != KNGuideState.KNGuideState_Init
                        }
                        locationSdkHolder?.locationManager?.onAppBackgrounded(isGuiding)
                    }
                }

                else -> {
                    locationSdkHolder?.locationManager?.onAppBackgrounded(false)
                }
            }
        } else {
            locationSdkHolder?.locationManager?.onAppForegrounded()
        }
    }

    /**
     * Updates the token on the live config, with null becoming an empty string; without a holder
     * nothing changes.
     */
    fun setAuthToken(token: String?) {
        locationSdkHolder?.config?.auth?.authToken = token ?: ""
    }

    fun setLogging(logName: String?, enable: Boolean) {
        // Acts only when the state changes, so enabling a second time neither closes the open file
        // nor starts a new one.
        if (loggingEnabled != enable) {
            loggingEnabled = enable
            if (enable) {
                logWriter?.close()
                val logRoot = KNGetRootDir() + File.separator + "GPSLog"
                KNMakeDirIfNotExist(logRoot)

                // Tries index 0, 1, 2 and so on, and opens the first name that does not exist yet,
                // so earlier logs are not overwritten; a null logName uses a fixed default. A
                // failed open leaves logWriter null while loggingEnabled stays true.
                var index = 0
                do {
                    val fileName = LogFileName.fileName(index, logName ?: "목적지")
                    val filePath = logRoot + File.separator + fileName
                    val logFile = File(filePath)
                    if (!logFile.exists()) {
                        try {
                            logWriter = RandomAccessFile(logFile, "rw")
                        } catch (e: FileNotFoundException) {
                            logWriter = null
                        }

                        return
                    }

                    ++index
                } while (true)
            } else {
                logWriter?.close()
                logWriter = null
            }
        }
    }

    /**
     * Only origin fixes replace recentGpsData and are saved to configuration.lastGpsData;
     * extrapolated and route-interpolated fixes do not. Every fix, origin or not, is sent to
     * gpsReceivers.
     */
    private fun updateRecentGpsData(data: KNGPSData) {
        if (data.isOrigin) {
            recentGpsData = data
            KNSDK.configuration?.lastGpsData = recentGpsData

            if (recentGpsData.valid) {
                lastValidGpsData = recentGpsData
            }
            
            // Valid, position-trusted origin fixes are also logged to the active guidance.
            // notifyOriginGpsBody reads recentGpsData when it runs, not this value.
            if (recentGpsData.valid && recentGpsData.posTrust) {
                CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("1gpsDataNotify")) {
                    withContext(AppDispatchers.getDispatcher()) {
                        notifyOriginGpsBody(this@KNGPSManager)
                    }
                }
            }
        }

        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("2gpsDataNotify")) {
            withContext(AppDispatchers.getDispatcher()) {
                notifyGpsDataBody(this@KNGPSManager, data)
            }
        }
    }

    fun sendExternalIndoorLog(code: Int, logMsg: String) {
    }

    private var gmsLocationHelper: GmsLocationHelper? = null
    private var fusedLocationProvider: FusedLocationProvider? = null
    private var locationSdkHolder: LocationProvider? = null
    /**
     * One Timer thread runs the poll, playback, interpolation and route tasks in turn, so those
     * tasks never run concurrently with each other.
     */
    private val timer = Timer()
    var backgroundUpdateType: KNGPSBackgroundUpdateType = KNGPSBackgroundUpdateType.KNGPSBackgroundUpdateType_WhenOnGuide
        private set
    /**
     * Receiver lists; each entry exposes get(), and entries for which it returns null are pruned
     * during registration or notification.
     */
    private val settingsReceivers = ArrayList<KNGPSSettingsReceiver>()
    private val gpsReceivers = ArrayList<KNGPSReceiver>()
    private val gpsDataBuffer = ArrayList<KNGPSData>()
    // 로그 파일
    private var logWriter: RandomAccessFile? = null
    // 시뮬용
    private var simulFile: RandomAccessFile? = null
    /**
     * Shared by file playback and route simulation; null means no such task is scheduled.
     */
    private var simulTimerTask: TimerTask? = null
    private var simulGpsData: KNGPSData? = null
    private var pollTimerTask: TimerTask? = null
    private var interpolationTimerTask: TimerTask? = null
    internal var routeSimulator: RouteMapMatcher? = null
    /**
     * Number of pollTick calls since the last published fix; reaching 10 triggers a timeout fix.
     */
    private var tickCount = 0
    /**
     * Single-slot hand-off from handleGpsData and the timer tasks to pollTick; a newer value
     * overwrites one that has not been consumed.
     */
    internal var pendingGpsData: KNGPSData? = null
    // SDK 내부에서 유효한 GPS 를 한번이라도 받았는진 정보 (valid == true 면 true)
    private var hasValidFix = false
    private var simulCount = 0
    private var simulationMode = false
    private var loggingEnabled = false

    val locationReceivers = ArrayList<KNLocationReceiver>()
    /**
     * recentGpsData and lastValidGpsData start as the same constructor object, so the init block's
     * valid = false is seen through both.
     */
    var recentGpsData: KNGPSData = aLastSaveGpsData
        private set
    var lastValidGpsData: KNGPSData = aLastSaveGpsData
        private set

    init {
        recentGpsData.valid = false
    }

    companion object {
        // 100ms 주기로 호출되며, 대기 중인 데이터가 없이 10틱이 지나면 최근 데이터를 무효 상태로 전달한다.
        private fun pollTick(manager: KNGPSManager) {
            // After a fix is consumed, tickCount is reset to 0 and then incremented to 1, so the
            // timeout branch runs on the tenth tick after it, about 1000 ms. At startup it comes
            // on the eleventh tick, also at 1000 ms, since the first tick runs at 0.
            var gpsData = manager.pendingGpsData
            if (gpsData != null || manager.tickCount == 10) {
                if (gpsData != null) {
                    // hasValidFix latches true on the first valid fix and is never cleared here.
                    if (!manager.hasValidFix && gpsData.valid) {
                        manager.hasValidFix = true
                    }
                } else if (manager.tickCount == 10) {
                    // On each timeout, KNGPSData.remainCount drops by one, down to no lower than
                    // 0.
                    if (KNGPSData.remainCount > 0) {
                        --KNGPSData.remainCount
                    }

                    // The timeout fix is a copy of recentGpsData with valid false and a timestamp
                    // 1000 ms later.
                    gpsData = KNGPSData(manager.recentGpsData)
                    gpsData.valid = false
                    gpsData.timestamp.let {
                        it.timeInMillis = it.timeInMillis + 1000
                    }
                }

                gpsData?.let {
                    manager.updateRecentGpsData(it)
                }

                manager.tickCount = 0
                synchronized(manager) {
                    if (manager.pendingGpsData === gpsData) {
                        manager.pendingGpsData = null
                    }
                }
            }

            ++manager.tickCount
        }

        /**
         * Always starts the GMS location tracker, and adds the fused provider only when Play
         * services reports SUCCESS. Without Play services, the callback gets error C105 only for
         * gpsSourceType 2; other types succeed with just the tracker.
         */
        private fun initProviders(
            manager: KNGPSManager,
            function: ((KNError?) -> Unit)?
        ) {
            val helper = GmsLocationTracker(manager.application, manager, manager)
            helper.start()
            manager.gmsLocationHelper = helper

            val availability =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(manager.application.applicationContext)

            if (availability == ConnectionResult.SUCCESS) {
                val fusedLocationProvider = FusedLocationProvider(manager.application, manager)
                fusedLocationProvider.start()
                manager.fusedLocationProvider = fusedLocationProvider

                function?.invoke(null)
            } else {
                if (KNSDK.configuration?.gpsSourceType == 2) {
                    function?.invoke(errorWithCode("C105", "SDK GPS initialize Failed"))
                } else {
                    function?.invoke(null)
                }
            }
        }

        /**
         * Converted fixes reach gpsReceivers with a null Location; null references are skipped
         * here, not pruned.
         */
        private fun notifyGpsDataBody(manager: KNGPSManager, gpsData: KNGPSData) {
            manager.gpsReceivers.forEach {
                it.get()?.receivedGPSData(manager, gpsData, null)
            }
        }

        /**
         * Adds recentGpsData to the guidance's additional-info log only when a shared guidance has
         * a valid route; otherwise nothing happens.
         */
        private fun notifyOriginGpsBody(manager: KNGPSManager) {
            KNSDK.sharedGuidanceInstance()?.let { guide ->
                guide.guidance?.let { route ->
                    if (route.isValid) {
                        guide.logAdditionalInfo()?.adapter()?.addOriginGPS(manager.recentGpsData, "KNGPSClientBase")
                    }
                }
            }
        }
    }
}
