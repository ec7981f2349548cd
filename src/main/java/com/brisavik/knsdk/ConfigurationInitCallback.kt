/*
 * Reacts to the result of loading the SDK configuration and, on success, builds the SDK's runtime
 * managers on the shared KNBaseSDK object. On failure it clears the configuration, marks the SDK
 * uninitialized and reports a C104 error on the main thread. On success the map manager loads on a
 * background coroutine while the GPS, network link, reverse geocoder, trip and guidance objects
 * are created at once. The certification check then sets up the connection, POI search and
 * optional analytics. The map step and the connection step each report back separately through
 * sdk.innerCompletion with their own step code.
 */
package com.brisavik.knsdk

import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.analytix.AnalytixLogManager
import com.brisavik.knsdk.common.certification.KNCertificationStatus
import com.brisavik.knsdk.common.gps.KNGPSManager
import com.brisavik.knsdk.common.knconnection.KNConnection
import com.brisavik.knsdk.common.knconnection.KNConnectionType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.config.KNDBLibTypeDefaults
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.geocoder.ReverseGeocoder
import com.brisavik.knsdk.geocoder.ReverseGeocoderListener
import com.brisavik.knsdk.gesture.KNStylePublisher
import com.brisavik.knsdk.guidance.GuidanceHolder
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.knmaploader.parking.idl.KNParkingLotManager
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.mapinit.MapLoadJob
import com.brisavik.knsdk.matching.NetworkLinkListener
import com.brisavik.knsdk.matching.NetworkLinkManager
import com.brisavik.knsdk.search.PoiSearchManager
import com.brisavik.knsdk.trip.TripRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfigurationInitCallback(
    private val sdk: KNBaseSDK,
    private val completion: ((KNError) -> Unit)?,
) : (KNError?) -> Unit {

    companion object {
        /**
         * Logs the C104 code and hands the caller a C104 error. When completion is null, only the
         * log is sent.
         */
        private fun notifyInitFailed(sdk: KNBaseSDK, completion: ((KNError) -> Unit)?) {
            sdk.sendLog(0, "C104")
            completion?.invoke(errorWithCode("C104", "SDK Configuration initialize Failed"))
        }
    }

    /**
     * A null argument means the configuration loaded; any non-null error takes the failure branch.
     */
    override fun invoke(e: KNError?) {
        val sdk = this.sdk
        if (e != null) {
            // configuration 실패
            sdk.configuration = null
            sdk.initState = KNSDKInitState.KNSDKInitState_NotInitialized

            // The completion is posted to the main looper, so callers get the failure on the UI
            // thread whichever thread delivered the error.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                notifyInitFailed(sdk, completion)
            }
        } else {
            // configuration 성공
            val token = sdk.configuration ?: return

            // GPS 매니저 생성 및 시작
            val gpsManager = KNGPSManager(sdk.application, token.gpsData)
            sdk.gpsManager = gpsManager
            // Location updates go to GpsLocationCallback, which holds this same sdk instance.
            sdk.gpsManager?.startLocation(GpsLocationCallback(sdk))

            // 맵 매니저 생성
            val mapManager = KNMapManager(
                token.mapServerUrl,
                token.mapServerPort,
                token.mapDataPath,
                token.mapDataVersion,
                token.mapCachePath,
                token.mapCacheVersion,
                token.mapTileUrl,
                token.mapTileVersion,
                token.parkingEnabled,
                token.language,
                sdk.configuration?.dbLibType?.value ?: KNDBLibTypeDefaults.defaultType().value
            )
            // The manager is stored before loading starts, and the load callback nulls it again if
            // loading fails. When the configuration has no dbLibType, the default type's value was
            // passed to the map manager instead.
            sdk.mapManager = mapManager

            // 맵 매니저 초기화
            sdk.mapManager?.let { manager ->
                val application = sdk.application
                // Map loading runs in a fresh scope on the MapInitProvider dispatcher, so the
                // link, geocoder and certification setup below goes ahead without waiting for it.
                CoroutineScope(AppDispatchers.getDispatcher()).launch(
                    block = MapLoadJob(manager, application) { mapManagerError ->
                        sdk.stepTwoMillis = System.currentTimeMillis()
                        // Whether loading failed or not, the callback ends by reporting the
                        // MapManager step and passes the error through, which is null on success.
                        if (mapManagerError != null) {
                            sdk.mapManager = null
                            sdk.initState = KNSDKInitState.KNSDKInitState_NotInitialized
                        } else {
                            // 맵 매니저 생성 성공하면 -> Global 자원 설정
                            val previousStylePublisher = sdk.knStylePublisher
                            // Styles held by a publisher from an earlier init are cleared before a
                            // new publisher for the configured language replaces it.
                            previousStylePublisher?.styles?.clear()
                            sdk.knStylePublisher = KNStylePublisher(token.language)

                            // Parking Lot 매니저 초기화
                            val parkingEnabled = sdk.configuration?.parkingEnabled == true
                            // A parking lot manager is created only when parking is enabled and
                            // the map download cache already exists. Otherwise any earlier manager
                            // is left as it was.
                            if (parkingEnabled && MapDownloadCache.instance != null) {
                                sdk.parkingLotManager = KNParkingLotManager()
                            }
                        }

                        // innerCompletion을 호출하면서 err와 KNSDKStepState 코드 전달
                        sdk.innerCompletion.invoke(
                            mapManagerError,
                            KNSDKStepState.KNSDKInitStepState_MapManager.value
                        )
                    }
                )
            }

            // NetworkLinkManager 생성
            val linkManager = NetworkLinkManager(
                token.linkHost,
                token.linkPort,
                token.linkPath,
                token.linkTimeout,
                token.linkRetryCount
            )
            sdk.networkLinkManager = linkManager
            // Network matching hears every fix of the GPS manager.
            sdk.gpsManager?.requestUpdate(linkManager.matcher)
            // Link readiness reaches NetworkLinkInitCallback through the NetworkLinkListener
            // wrapper, which holds the same sdk.
            sdk.networkLinkManager?.connector?.attach(
                sdk.application,
                NetworkLinkListener(NetworkLinkInitCallback(sdk))
            )

            // ReverseGeocoder 생성
            val reverseGeocoder = ReverseGeocoder(
                token.geocodePort,
                token.geocodeTimeout,
                token.geocodeHost
            )
            sdk.reverseGeocoder = reverseGeocoder
            // Geocoder readiness reaches ReverseGeocoderInitCallback in the same way, through
            // ReverseGeocoderListener.
            sdk.reverseGeocoder?.loader?.attach(
                sdk.application,
                ReverseGeocoderListener(ReverseGeocoderInitCallback(sdk))
            )

            // TripRequester 생성
            sdk.tripRequester = TripRequester()

            // GuidanceManager 생성
            sdk.guidanceManager = GuidanceHolder()

            // 인증 체크
            sdk.certification?.checkCertification(
                KNCertificationStatus.KNCertificationStatus_None
            ) { _, sdk2 ->
                // 연결 초기화
                val connection = KNConnection()
                // This block runs only when sdk.certification is non-null. The certification
                // status passed in is ignored, and sdk2 is handed to a connection with no
                // connection type.
                connection.startWithConnectionType(
                    KNConnectionType.KNConnectionType_None,
                    sdk2,
                    null
                )
                // stepSixMillis records when the connection was started, next to stepTwoMillis,
                // which is set when map loading finishes.
                sdk.stepSixMillis = System.currentTimeMillis()
                sdk.connection = connection

                // POI 검색 매니저 생성
                val poiManager = PoiSearchManager()
                sdk.poiSearchManager = poiManager

                // analytix 는 설정에서 켠 경우에만 생성
                sdk.analytixLogManager = null
                // Analytix is reset first so that a manager from an earlier init does not survive
                // when the new configuration turns it off.
                if (token.analytixEnabled) {
                    sdk.analytixLogManager = AnalytixLogManager()
                }

                // The unfinished trip is restored only after the connection and POI search are in
                // place, and before the connection step is reported.
                sdk.restoreUnfinishedTrip()

                // innerCompletion을 호출하면서 연결 단계 완료 전달
                sdk.innerCompletion.invoke(
                    null,
                    KNSDKStepState.KNSDKInitStepState_ConnectionCode.value
                )
            }
        }
    }
}
