/*
 * Base of the library's managers. It holds the process-wide state the library's parts read (the
 * caller's config, phase, background and mock flags, authorisation results, the store's key),
 * builds the gateway client and the vehicle repository whose filters turn measurements into
 * output locations, and asks the gateway to authorise the caller's KMAuth.
 */
package com.brisavik.location.library.api.impl

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMAuth
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMFeatureAvailability
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocationSimListener
import com.brisavik.location.library.api.KMPhase
import com.brisavik.location.library.datalayer.datasource.remote.impl.GatewayDataSource
import com.brisavik.location.library.datalayer.repository.database.DataBaseRepository
import com.brisavik.location.library.datalayer.repository.location.VehicleRepository
import io.reactivex.disposables.CompositeDisposable

open class KMLocationManager internal constructor() : KMAuth.Listener {

    companion object {
        var kmConfig: KMConfig? = null
        var phase: KMPhase = KMPhase.REAL
        var isBackground = false
        var isMock = false
        var isCarConnected = false
        var consolePrint = false
        val useSandbox: Boolean get() = kmConfig?.dev?.useSandbox == true
        /** Set only when the gateway authorises the caller. */
        var checkAuthPos = false
        var checkAuthPhysical = false
        /** Key and iv of the last-location store; the gateway hands them out with its authorisation. */
        var key = ""
        var iv = ""
    }

    internal var updateInterval: Long = 1000
    internal var vehicleRepository: VehicleRepository? = null
    protected lateinit var gatewayDataSource: GatewayDataSource
    private val managerDisposables = CompositeDisposable()

    protected open fun initDataSource() {
        gatewayDataSource = GatewayDataSource()
    }

    protected fun initVehicleRepository() {
        vehicleRepository = VehicleRepository().apply { initialize() }
    }

    protected fun initSubscriptions() {
        managerDisposables.add(DataBaseRepository.abnormalCodeSubject.subscribe { LocationSDK.sendLog("E04, abnormal $it") })
    }

    protected fun initAuthentication() {
        val auth = kmConfig?.auth ?: return
        managerDisposables.add(gatewayDataSource.authenticate(auth).subscribe(
            { auth.listener?.onAuthResult(it, "") },
            { auth.listener?.onAuthResult(false, it.message ?: "") }))
    }

    override fun onAuthResult(success: Boolean, message: String) {
        checkAuthPos = success
        checkAuthPhysical = success
        LocationSDK.sendLog("A02, auth $success $message")
    }

    private var managerListener: KMLocationSimListener? = null
    var tripId: String? = null
        private set

    internal fun attach(listener: KMLocationSimListener, config: KMConfig) {
        managerListener = listener
        kmConfig = config
        config.auth.listener = this
    }

    /** Starts the manager's sources and authenticates with the gateway. */
    fun startLocationManager() {
        initDataSource()
        initVehicleRepository()
        initSubscriptions()
        initAuthentication()
    }

    fun setCarConnected(connected: Boolean) {
        isCarConnected = connected
    }

    /** The settings are the platform's; this manager has nothing more to check. */
    fun checkGPSSettingStatus() {
        LocationSDK.sendLog("G01, gps setting check")
    }

    /** Features need the gateway's position authorisation. */
    fun isFeatureAvailable(feature: KMFeatureAvailability): Boolean = checkAuthPos

    /** A fix from a source outside the device (the car), handed on as the manager's location. */
    fun setExternalGps(msTime: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, bearing: Float,
                       accuracy: Float, speedAccuracyMetersPerSecond: Float, bearingAccuracyDegrees: Float, verticalAccuracyMeters: Float?) {
        val location = KMLocation("external").apply {
            time = msTime
            this.latitude = latitude
            this.longitude = longitude
            this.altitude = altitude
            this.speed = speed
            this.bearing = bearing
            this.accuracy = accuracy
            speedAccuracyMetersPerSecond.let { this.speedAccuracyMetersPerSecond = it }
            this.bearingAccuracyDegrees = bearingAccuracyDegrees
            verticalAccuracyMeters?.let { this.verticalAccuracyMeters = it }
        }
        managerListener?.onKMLocationSimChanged(location)
    }

    fun startTrip(tripId: String) {
        this.tripId = tripId
    }

    fun stopTrip() {
        tripId = null
    }

    fun onAppBackgrounded(keepUpdating: Boolean) {
        isBackground = true
        LocationSDK.sendLog("B01, background $keepUpdating")
    }

    fun onAppForegrounded() {
        isBackground = false
    }

    open fun release() {
        managerDisposables.clear()
        vehicleRepository = null
    }

    open fun sendExternalIndoorLog(code: Int, logMsg: String) {}
}
