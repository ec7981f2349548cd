/*
 * The SDK's shared state and its start. KNSDK is the one instance every SDK class reads; KNBaseSDK
 * holds the configuration, the managers the start builds and the settings the SDK's parts share.
 * initialize() takes the app, its key and the gateway URL (a setting of the app points it at a
 * server), takes the configuration a caller set before it (its servers and versions; the defaults
 * when none was set) and runs the start's steps; each step reports through
 * innerCompletion, and the caller's completion gets the first error, or null once all steps are in.
 */
package com.brisavik.knsdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.common.network.http.KNHttpRequest
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.analytix.AnalytixLogManager
import com.brisavik.knsdk.common.certification.KNCertification
import com.brisavik.knsdk.common.knconnection.KNConnection
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.common.gps.KNGPSManager
import com.brisavik.knsdk.gesture.ActivityLifecycleTracker
import com.brisavik.knsdk.gesture.KNStylePublisher
import com.brisavik.knsdk.geocoder.ReverseGeocoder
import com.brisavik.knsdk.map.knmaploader.parking.idl.KNParkingLotManager
import com.brisavik.knsdk.search.PoiSearchManager
import com.brisavik.knsdk.trip.TripRequester
import com.brisavik.knsdk.guidance.GuidanceHolder
import com.brisavik.knsdk.matching.NetworkLinkManager
import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.api.KMSimDataSource
import com.brisavik.knsdk.guidance.knguidance.KNGuidance
import com.brisavik.knsdk.map.KNMapManager
import kotlinx.coroutines.Deferred
import java.net.URLEncoder

open class KNBaseSDK {
    enum class BuildingMode { TWO_DIMENSION, THREE_DIMENSION }

    lateinit var application: Application
    lateinit var appContext: Context
    var gwUrl: String = ""
    var configuration: KNConfiguration? = null
    var initState: KNSDKInitState = KNSDKInitState.KNSDKInitState_NotInitialized
    var certification: KNCertification? = null
    var connection: KNConnection? = null
    var analytixLogManager: AnalytixLogManager? = null
    var mapManager: KNMapManager? = null
    var stepTwoMillis: Long = 0L
    var stepSixMillis: Long = 0L

    /** Each start step reports here with its KNSDKStepState value; the caller hears once. */
    var innerCompletion: (KNError?, Int) -> Unit = { _, _ -> }

    val knActivityRootLifecylceCallback = ActivityLifecycleTracker()
    var downloadJob: Deferred<Unit>? = null
    var buildingMode: BuildingMode = BuildingMode.THREE_DIMENSION
    var fontPOIType: KNPOISize = KNPOISize.MEDIUM
    var carInterface: Boolean = false
    var gpsLogging: Boolean = false
    var gpsFileSimul: Boolean = false
    var locationSimul: Boolean = false
    var routeSimul: Boolean = false
    var routeSimulMaxSpeed: Int = 0
    var routeSimulUseSamePace: Boolean = false
    var simulSpeed: Double = 1.0
    var simFilter: KMFilter = KMFilter.VEHICLE
    var simulDate: String = ""
    var simulTransId: String = ""
    var simDataSource: KMSimDataSource = KMSimDataSource.TRIP

    val FLING_FPS: Int = 60

    var knStylePublisher: KNStylePublisher? = null
    var parkingLotManager: KNParkingLotManager? = null
    var reverseGeocoder: ReverseGeocoder? = null
    var tripRequester: TripRequester? = null
    var poiSearchManager: PoiSearchManager? = null

    internal var gpsManager: KNGPSManager? = null
    internal var networkLinkManager: NetworkLinkManager? = null
    internal var guidanceManager: GuidanceHolder? = null

    fun sharedConnection(): KNConnection? = connection

    internal fun sharedGpsManager(): KNGPSManager? = gpsManager

    internal fun sharedNetworkLinkManager(): NetworkLinkManager? = networkLinkManager

    internal fun sharedGuidanceInstance(): GuidanceHolder? = guidanceManager

    internal var guidance: KNGuidance? = null
    internal var simulGuidance: KNGuidance? = null

    internal fun sharedGuidance(): KNGuidance? = guidance

    internal fun sharedSimulGuidance(): KNGuidance? = simulGuidance

    fun sharedAnalytixLogManager(): AnalytixLogManager? = analytixLogManager

    /** The SDK's step and error log: [type] 0 is the start's. */
    fun sendLog(type: Int, log: String) = KNLog("[$type] $log")

    /** Province, city and local names of [pos] from the reverse geocoder; an error while the SDK has none. */
    fun reverseGeocodeWithPos(pos: DoublePoint, completion: (KNError?, IntPoint, String?, String?, String?) -> Unit) {
        val point = IntPoint(pos.x.toInt(), pos.y.toInt())
        reverseGeocoder?.reverseGeocode(point, completion)
            ?: completion(errorWithCode("C110", "C110 ,\n cause by: no reverse geocoder"), point, null, null, null)
    }

    /** No file of the SDK saves a trip in progress, so the start has none to restore. */
    fun restoreUnfinishedTrip() = Unit

    fun isAppContextReady(): Boolean = this::appContext.isInitialized

    fun getGlobalDensity(): Float = appContext.resources.displayMetrics.density

    fun getPOIRatio(): Float = appContext.resources.configuration.fontScale

    /**
     * Asks the POI server (the map server's poi/detail) for the details of [poiIds]; [completion]
     * gets the answer, or the request's error, on the main thread.
     */
    fun reqPoiDetail(poiIds: List<String>, completion: (KNError?, KNPoiDetailResult?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val url = "poi/detail?ids=" + poiIds.joinToString(",") { URLEncoder.encode(it, "UTF-8") }
        KNHttpRequest(url, null, KNHttpRequestType.KNHttpRequestType_Packet, null, { data: ByteArray?, error: KNError? ->
            val result = data?.let { KNPoiDetailResult.fromJson(String(it)) }
            main.post { completion(error, result) }
        }, null).execute("GET")
    }

    /**
     * Starts the SDK. [completion] runs once: with the first step's error, or with null when every
     * step has reported.
     */
    fun initialize(application: Application, appKey: String, gwUrl: String, completion: ((KNError?) -> Unit)?) {
        this.application = application
        this.appContext = application.applicationContext
        this.gwUrl = gwUrl
        initState = KNSDKInitState.KNSDKInitState_Initializing
        application.registerActivityLifecycleCallbacks(knActivityRootLifecylceCallback)
        var steps = 0
        var reported = false
        innerCompletion = { error, step ->
            steps = steps or step
            if (!reported && (error != null || steps == KNSDKStepState.all)) {
                reported = true
                initState = if (error == null) KNSDKInitState.KNSDKInitState_Initialized else KNSDKInitState.KNSDKInitState_NotInitialized
                completion?.invoke(error)
            }
        }
        certification = KNCertification(appKey, gwUrl)
        configuration = configuration ?: KNConfiguration()
        ConfigurationInitCallback(this, completion).invoke(null)
    }
}

object KNSDK : KNBaseSDK()
