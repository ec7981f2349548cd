/*
 * Replays recorded location data as a timed simulation through one shared manager instance.
 * initialize stores the listener and config, installs a process-wide RxJava error handler and
 * builds the data sources and repositories. setSimulation then fetches recorded entries for a day
 * and request id, sorts them by time, drops those before playStartTime, and builds a Flowable that
 * re-emits each entry after the recorded gap divided by playSpeed. play subscribes to that
 * Flowable through vehicleRepository, or to connectionFlowable directly, and forwards every
 * KMLocation to the listener. playStartTime is read when the data arrives, while playSpeed is read
 * as each entry is delayed, so a speed change affects playback already built.
 */
package com.brisavik.location.library.api.impl

import android.location.GnssStatus
import android.os.Build
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocationSimListener
import com.brisavik.location.library.api.KMSimDataSource
import com.brisavik.location.library.api.KMSimStatus
import com.brisavik.location.library.datalayer.datasource.DataSource
import com.brisavik.location.library.datalayer.datasource.remote.impl.SimulationDataSource
import com.brisavik.location.library.datalayer.repository.remote.impl.SimulationRepository
import com.brisavik.location.library.datalayer.datasource.local.model.GnssInfo
import com.brisavik.location.library.datalayer.repository.remote.model.AlgoEntity
import com.brisavik.location.library.datalayer.repository.remote.model.GNSSEntity
import com.brisavik.location.library.datalayer.repository.remote.model.GPSEntity
import com.brisavik.location.sdk.simulation.ConnectionSimCallback
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.toFlowable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import org.reactivestreams.Publisher

/**
 * The constructor is private, so getInstance is the only way to obtain the manager, and every
 * caller shares its state.
 */
class KMLocationSimManager private constructor() : KMLocationManager() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create a single
         * instance.
         */
        private val instance : Lazy<KMLocationSimManager> = lazy { KMLocationSimManager() }
        internal fun getInstance() = instance.value
    }

    /**
     * Epoch milliseconds. Entries stamped earlier than this are dropped. The default of 0 keeps
     * every entry with a non-negative time.
     */
    private var playStartTime = 0L

    private var listener : KMLocationSimListener? = null

    private lateinit var simulationDataSource : SimulationDataSource
    private lateinit var simulationRepository : SimulationRepository

    /**
     * Stays null until setSimulation's data callback runs, and is replaced on each later call.
     * Until then play has nothing to subscribe to from this source.
     */
    private var simulationFlowable : Flowable<Any>? = null
    /**
     * Set from outside this class. play subscribes to it directly, without going through
     * vehicleRepository.
     */
    internal var connectionFlowable : Flowable<KMLocation>? = null

    /**
     * Holds only the repository status subscription added in initRepository, which release clears.
     */
    private val disposables = CompositeDisposable()

    /** The playback subscriptions play makes, which stop and release dispose. */
    private val playDisposables = CompositeDisposable()

    /** Whether the playback is paused: pause and resume set it, stop clears it. */
    private val paused = BehaviorProcessor.createDefault(false).toSerialized()

    private val maxPlaySpeed = 4.0

    private val minPlaySpeed = 0.1

    /**
     * Divides recorded gaps, so 2.0 halves every delay and 0.5 doubles it.
     */
    internal var playSpeed = 1.0

    fun setPlayStartTime(date: Date) {
        this.playStartTime = date.time
    }

    /**
     * Clamps into the range from minPlaySpeed to maxPlaySpeed. For example, 2.5 is kept, 0 or -3
     * become 0.1, and 9 becomes 4.0. A NaN fails every comparison, so the current speed stays
     * unchanged.
     */
    fun setPlaySpeed(speed: Double) {
        if(speed >= minPlaySpeed && speed <= maxPlaySpeed) {
            this.playSpeed = speed
        } else if(speed < minPlaySpeed) {
            this.playSpeed = minPlaySpeed
        } else if(speed > maxPlaySpeed) {
            this.playSpeed = maxPlaySpeed
        }
    }

    /**
     * Must run before setSimulation, because simulationRepository is lateinit and is only assigned
     * in initRepository. The init calls run in order: initRepository needs the
     * simulationDataSource that initDataSource creates.
     */
    internal fun initialize(kmLocationListener : KMLocationSimListener, kmConfig : KMConfig) {
        this.listener = kmLocationListener

        KMLocationManager.kmConfig = kmConfig

        KMLocationManager.kmConfig?.dev?.let {
            consolePrint = it.consolePrint
        }

        KMLocationManager.kmConfig?.algorithm?.let {
            updateInterval = it.updateInterval
        }

        // Registers this manager to receive the auth config's listener callbacks.
        KMLocationManager.kmConfig?.auth?.listener = this

        // Replaces RxJava's global handler for the whole process. Every error is logged first.
        // Undeliverable and backpressure errors are then swallowed, and anything else is handed to
        // the current thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { e ->
            LocationSDK.sendLog("E00, ${e.message}")
            if(e is UndeliverableException || e is MissingBackpressureException) {
                // ignored
            } else {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e)
            }
        }

        initDataSource()
        initVehicleRepository()
        initSubscriptions()
        initAuthentication()
        initRepository()
    }

    /**
     * Runs asynchronously. The Flowable is only built inside the repository callback, and
     * READY_DATA tells the listener that play can start. Sources other than the four handled ones
     * do nothing.
     */
    fun setSimulation(day : String, reqId: String, source : KMSimDataSource, filter : KMFilter = KMFilter.VEHICLE, simType : String = "fin") {
        LocationSDK.sendLog("S01, set simulation $reqId $source $filter $simType")

        when (source) {
            KMSimDataSource.TRIP -> {
                // gps and flp records are merged into one list and ordered by
                // measurementUpdateSystemTime, so both providers interleave on a single timeline.
                // Entries at exactly playStartTime are kept.
                simulationRepository.getSimulationDataTrip(day, reqId, source.source, listOf("gps","flp")) { gpsEntityList, flpEntityList ->

                    val locationList = (gpsEntityList + flpEntityList)
                            .map { generateKmLocationFrom(it) }
                            .sortedBy { it.measurementUpdateSystemTime }
                            .filter { it.measurementUpdateSystemTime >= playStartTime }

                    // Shared between concatMap and map. A value of 0 marks the first entry, which
                    // is emitted without delay. concatMap subscribes to the next inner Flowable
                    // only after the previous one completes, so map has already stored the earlier
                    // time when the next gap is computed.
                    val previousTime = Ref.LongRef()

                    simulationFlowable =
                            locationList.toFlowable()
                            .concatMap {
                                if (previousTime.element != 0L) {
                                    // For example, entries at 1000 and 3000 ms with playSpeed 2.0
                                    // give a 1000 ms delay. The result is truncated by toLong.
                                    val timeInterval = (it.measurementUpdateSystemTime - previousTime.element) / playSpeed
                                    Flowable.just(it).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor)).delay(timeInterval.toLong(), TimeUnit.MILLISECONDS).untilResumed()
                                } else {
                                    Flowable.just(it).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor))
                                }
                            }
                            .map<Any> {
                                previousTime.element = it.measurementUpdateSystemTime
                                it
                            }

                    onGetKMSimStatus(KMSimStatus.READY_DATA)
                }
            }
            KMSimDataSource.CONNECTION -> {
                // Connection data is handed to a callback that holds this manager.
                simulationRepository.getSimulationDataConnection(day, reqId, source.source, listOf("gps"), ConnectionSimCallback(this))
            }
            KMSimDataSource.TENTH2, KMSimDataSource.TENTH2_SBX -> {
                // Algorithm and GNSS records share one timeline. Each entry becomes a KMLocation,
                // a GnssInfo or its raw entity when mapEntity runs.
                simulationRepository.getSimulationData(day, reqId, source.source, listOf("algorithm", "gnss")) { algorithmEntityList, gnssEntityList ->

                    val mergedEntityList = (algorithmEntityList + gnssEntityList).sortedBy {
                        // Every element is assumed to be either an AlgoEntity or a GNSSEntity; any
                        // other type makes the cast throw.
                        if(it is AlgoEntity) {
                            it.msTime
                        } else {
                            (it as GNSSEntity).msTime
                        }
                    }.filter {
                        val msTime = if(it is AlgoEntity) {
                            it.msTime
                        } else {
                            (it as GNSSEntity).msTime
                        }

                        // The comparison is strict here, so an entry exactly at playStartTime is
                        // dropped, unlike in the TRIP branch.
                        msTime > playStartTime
                    }

                    val previousTime = Ref.LongRef()

                    simulationFlowable =
                            mergedEntityList.toFlowable()
                            .concatMap { delayEntity(previousTime, this, it) }
                            .map { mapEntity(previousTime, this, it) }

                    listener?.onKMLocationSimEvent(KMSimStatus.READY_DATA, "")
                }
            }
            else -> {
            }
        }
    }

    /**
     * Works out the same delay as the TRIP branch, reading the entry's msTime. Because the list is
     * sorted, the gap is never negative. Emissions move to LocationSDK's main executor before the
     * delay.
     */
    private fun delayEntity(previousTime: Ref.LongRef, simulationManager: KMLocationSimManager, it : Any): Publisher<Any> {
        val msTime = when(it) {
            is AlgoEntity -> {
                it.msTime
            }
            else -> {
                (it as GNSSEntity).msTime
            }
        }

        val timeInterval = if(previousTime.element != 0L) {
            (msTime - previousTime.element) / simulationManager.playSpeed
        } else {
            0.0
        }

        return if (previousTime.element != 0L) {
            Flowable.just(it).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor)).delay(timeInterval.toLong(), TimeUnit.MILLISECONDS).untilResumed()
        } else {
            Flowable.just(it).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor))
        }
    }

    /**
     * Records the entry's msTime for the next delay, then converts the entry. The playStartTime
     * checks here compare against the value current at emission, which may differ from the one
     * used when filtering.
     */
    private fun mapEntity(previousTime: Ref.LongRef, simulationManager: KMLocationSimManager, it : Any): Any {
        return when (it) {
            is AlgoEntity -> {
                previousTime.element = it.msTime
                it.run {
                    if(msTime >= simulationManager.playStartTime) {
                        // Entries whose provider contains "fin" are pushed to vehicleRepository as
                        // a KMLocation, while the raw entity itself is emitted. Other providers
                        // are emitted as a KMLocation.
                        if(provider.contains("fin")) {
                            simulationManager.vehicleRepository?.finResponseUpdate(simulationManager.generateKmLocationFromAlgoEntity(this))
                            this
                        } else {
                            simulationManager.generateKmLocationFromAlgoEntity(this)
                        }
                    } else {
                        this
                    }
                }
            }
            is GNSSEntity -> {
                previousTime.element =  it.msTime
                // GnssStatus.Builder needs API 30, so on older devices the raw GNSSEntity is
                // emitted unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if(it.msTime >= playStartTime) {
                        val gnssStatus = GnssStatus.Builder()
                        it.satelliteInfos?.forEach {
                            // The boolean arguments mark ephemeris, almanac, carrier frequency and
                            // baseband C/N0 as always present. Only usedInFix comes from the
                            // record.
                            gnssStatus.addSatellite(it.constellationType, it.svid, it.cn0DbHz.toFloat(),
                                    it.elevationDegrees, it.azimuthDegrees,
                                    true, true, it.usedInFix,
                                    true, it.carrierFrequencyHz, true, it.baseBandCn0DbHz.toFloat())
                        }
                        GnssInfo(it.msTime, gnssStatus.build())
                    } else {
                        it
                    }
                } else {
                    it
                }
            }
            else -> {
                it
            }
        }
    }

    // Builds placeholder entries every 500 ms, from the whole second before startTime up to the whole second after endTime
    private fun generateIntervalsGPSEntity(startTime: Long, endTime: Long): List<GPSEntity> {
        // For example, startTime 1234 and endTime 2100 give start 1.0 and end 3000. That yields
        // entries at 1000, 1500, 2000 and 2500; the end value itself is excluded.
        val start = floor(startTime / 1000.0)
        val end = (ceil(endTime / 1000.0) * 1000).toLong()
        val intervalList = ArrayList<GPSEntity>()
        for (time in (start * 1000).toLong() until end step 500L) {
            intervalList.add(GPSEntity().apply {
                gpsTime = time
                msTime = time
                provider = "interval"
            })
        }
        return intervalList
    }

    /**
     * Converts a recorded GPS record. Dividing the speed by 3.6 turns km/h into m/s, so 72 becomes
     * 20.
     */
    private fun generateKmLocationFrom(entity : GPSEntity) : KMLocation {
        return KMLocation("none").apply {
            filter = KMFilter.VEHICLE
            latitude = entity.latitude
            longitude = entity.longitude
            time = entity.gpsTime
            speed = entity.speed.toFloat() / 3.6f
            bearing = entity.bearing.toFloat()
            accuracy = entity.accuracy.toFloat()
            altitude = entity.altitude
            // Known upper-case provider names become the lower-case form. FLP and FUSED both
            // become "fused", and any other value passes through unchanged.
            provider = when (entity.provider) {
                "INDOOR" -> "indoor"
                "FIN" -> "fin"
                "FLP" -> "fused"
                "GPS" -> "gps"
                "FUSED" -> "fused"
                else -> entity.provider
            }
            measurementUpdateSystemTime = entity.msTime
            // Reads the time property assigned above, so it must stay after that assignment.
            latestMeasuredTime = time
        }
    }

    /**
     * Unlike generateKmLocationFrom, the provider is copied without mapping. Indoor details are
     * attached only when it equals "indoor" exactly.
     */
    private fun generateKmLocationFromAlgoEntity(it : AlgoEntity) : KMLocation {
        return KMLocation("none").apply {
            time = it.gpsTime
            latitude = it.latitude
            longitude = it.longitude
            accuracy = it.accuracy.toFloat()
            provider = it.provider
            speed = it.speed.toFloat() / 3.6f
            altitude = it.altitude
            bearing = it.bearing.toFloat()
            speedAccuracyMetersPerSecond = it.speedAccuracy.toFloat()
            verticalAccuracyMeters = it.verticalAccuracy.toFloat()
            bearingAccuracyDegrees = it.bearingAccuracy.toFloat()
            isValid = it.isValid
            filter = KMFilter.VEHICLE
            latestMeasuredTime = it.gpsTime
            estimatedTimeLag = it.estimatedTimeLag.toLong()
            measurementUpdateSystemTime = it.msTime
            if (provider == "indoor") {
                indoorLocInfo = KMLocation.IndoorLocInfo().apply {
                    floorDisplayName = it.floorDisplayName
                    parkingLotId = it.parkingLotId
                    sourceCode = it.sourceCode
                    phase = it.phase.toInt()
                    isIndoor = it.isIndoor
                    mode = it.mode
                    velocity = it.velocity
                    x = it.x
                    y = it.y
                    scc = it.scc
                    scr = it.scr
                    absoluteHeading = it.absoluteHeading
                }
            }
        }
    }

    /**
     * Every replayed location is logged and then passed to the listener. Nothing happens if no
     * listener is set.
     */
    private fun onGetKMSimLocationSuccess(location : KMLocation) {
        LocationSDK.sendLog("SB01, $location")
        listener?.onKMLocationSimChanged(location)
    }

    internal fun onGetKMSimStatus(status : KMSimStatus) {
        listener?.onKMLocationSimEvent(status, "")
    }

    /**
     * simulationFlowable only plays through vehicleRepository, so it stays idle while that is
     * null. If both Flowables are set, both play at once. Each fix passes the pause gate first.
     */
    fun play() {
        simulationFlowable?.run {
            LocationSDK.sendLog("S03, play simulation! $vehicleRepository")
            vehicleRepository?.getKMLocationSimFlowable(this)?.let { playDisposables.add(it.untilResumed().subscribe(::onGetKMSimLocationSuccess)) }
        }

        connectionFlowable?.run {
            LocationSDK.sendLog("S03, play connection simulation!")
            playDisposables.add(untilResumed().subscribe(::onGetKMSimLocationSuccess))
        }
    }

    /**
     * Holds each fix until the simulation is not paused; the fixes after it wait behind it. The
     * replays' timed entries pass it too, so the next entry's delay starts only after a resume.
     */
    internal fun <T : Any> Flowable<T>.untilResumed(): Flowable<T> = concatMap { fix -> paused.filter { !it }.take(1).map { fix } }

    /** Ends the playback and lifts a pause. */
    fun stop() {
        playDisposables.clear()
        paused.onNext(false)
    }

    fun pause() {
        paused.onNext(true)
    }

    fun resume() {
        paused.onNext(false)
    }

    /**
     * clear disposes the status subscription but leaves the container usable, so a later
     * initialize can add a new one.
     */
    override fun release() {
        super.release()
        stop()
        disposables.clear()
    }

    override fun sendExternalIndoorLog(code: Int, logMsg: String) {

    }

    private fun initRepository() {
        simulationRepository = SimulationRepository(simulationDataSource)
        // Repository status changes reach the listener through onGetKMSimStatus.
        disposables.add(simulationRepository.getKMSimStatusFlowable().subscribe(::onGetKMSimStatus))
    }

    override fun initDataSource() {
        super.initDataSource()
        simulationDataSource = SimulationDataSource()
        // Switches the shared DataSource into simulation mode for every user of that flag.
        DataSource.setSimulationFlag(true)
    }
}
