/*
 * Starts guidance for a trip, or falls back to safety driving when the trip is null. The guide
 * state is reset first. Any active trip is then torn down: the cancel is logged, sound stops and
 * simulation clears. After that either a route is requested with a callback, or safety mode starts
 * with a certification check. GPS logging is switched on afterwards with a label taken from the
 * goal or a fixed string.
 */
package com.brisavik.knsdk.guidance.knguidance

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNRoutePriority
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.certification.KNCertificationStatus
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.drive.GuidanceDriveData
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_SectionSegment
import com.brisavik.knsdk.mapmatching.GuidanceSoundManager
import com.brisavik.knsdk.route.SafetyStatusResolver
import com.brisavik.knsdk.sectioncamera.SectionCameraObserver
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGuide

internal class KNDriveGuidance : KNGuidance() {
    /** The route guides of the route being guided; emptied when guidance starts over. */
    class GuideManager {
        val guides = ArrayList<KNRouteGuide>()

        fun reset() = guides.clear()
    }

    private val guideManager = GuideManager()
    /** True once the route's guides are in place; routePending when its search failed. */
    var guideReady = false
    var routePending = false
    var hasValidGps = false
    private var route: KNRoute? = null

    fun guideManager(): GuideManager = guideManager

    /** Told, once the route search is answered, the route being guided and the guides on it. */
    var routeGuideListener: ((KNRoute?) -> Unit)? = null
    var segmentGuideListener: ((List<KNRouteGuide>) -> Unit)? = null

    /** Starts guiding [trip] (null: safety driving) on the recommended route; the listeners hear of it. */
    fun startWithTrip(trip: KNTrip?, routeGuideListener: ((KNRoute?) -> Unit)?, segmentGuideListener: ((List<KNRouteGuide>) -> Unit)?) {
        this.routeGuideListener = routeGuideListener
        this.segmentGuideListener = segmentGuideListener
        StartGuidanceTask(trip, this, KNRoutePriority.KNRoutePriority_Recommend, 0).invoke()
    }

    fun routeInfo(): KNRoute? = route

    fun logRouteCancel() = KNLog("[Guidance] ==> 안내취소(${trip?.goal?.name}, ${trip?.transId})")

    /** Takes [route]'s guides (none for null); [ready] tells whether guiding can start on it. */
    fun initGuideWithRouteContainer(route: KNRoute?, ready: Boolean) {
        this.route = route
        guideManager.reset()
        route?.guidances?.let { guideManager.guides.addAll(it) }
        guideReady = ready && route != null
    }

    /** The drive guidance replaces the simulated one. */
    fun setGuideStateWithRemoveSimulGuidance(state: KNGuideState) {
        KNSDK.simulGuidance = null
        guideState = state
    }

    /** The drive's section camera record, and the observer that keeps it during safety driving. */
    val driveData = GuidanceDriveData()
    var sectionCameraObserver: SectionCameraObserver? = null
    /** The camera section the vehicle is in, as the observer last measured it. */
    var sectionSegment: KNSafety_SectionSegment? = null

    /** Safety driving has no route: its guides go, and the section camera observer watches the road. */
    fun initSafetyMode() {
        initGuideWithRouteContainer(null, false)
        if (sectionCameraObserver == null) sectionCameraObserver = SectionCameraObserver(driveData)
    }

    /** Network matching's safeties ahead of a fix, handed to the section camera observer while driving safely. */
    fun updateSafeties(matchedSafeties: List<SafetyStatusResolver>) {
        if (guideState == KNGuideState.KNGuideState_OnSafetyGuide) {
            sectionSegment = sectionCameraObserver?.updateWithSafeties(ArrayList(matchedSafeties))
        }
    }

    private class StartGuidanceTask(val trip: KNTrip?, val guidance: KNDriveGuidance, val priority: KNRoutePriority, val option: Int) : () -> Unit {
        override fun invoke() {
            // Starting the trip that is already active does nothing; a null trip always runs, so
            // it can end an active trip.
            if (this.trip != null && (this.guidance.trip == this.trip)) return

            KNLog("[Guidance] ==> 안내시작(${this.trip?.goal?.name}, ${this.trip?.transId})")

            // reset and remove all guide
            GuidanceSoundManager.reset()

            this.guidance.guideReady = false
            this.guidance.guideManager().reset()

            if (this.guidance.sndContainer != null) {
                this.guidance.sndContainer = null
            }

            // With no GPS manager, hasValidGps falls back to false.
            this.guidance.hasValidGps = KNSDK.sharedGpsManager()?.isValid ?: false

            // The previous trip is fully shut down before the new one is attached. The cancel log
            // is written only when route info exists. Exceptions from stopping sounds are
            // swallowed so teardown always finishes.
            if (this.guidance.trip != null) {
                if (this.guidance.routeInfo() != null) {
                    this.guidance.logRouteCancel()
                }
                this.guidance.initGuideWithRouteContainer(null ,false)

                this.guidance.trip = null

                try {
                    KNSoundPlayer.stopAllSound()
                } catch (e: Exception) {
                    // ignore it
                }
                if (KNSDK.routeSimul == true) {
                    val gpsManager = KNSDK.sharedGpsManager()
                    gpsManager?.setRouteSimulation(null)
                }
                this.guidance.guideReady = false
            }
            if (this.trip != null) {
                // The trip is linked back to this guidance and the state is set to route guidance
                // before the route is requested, so the callback finds them in place.
                this.guidance.trip = this.trip
                this.guidance.trip!!.guidance = this.guidance

                this.guidance.setGuideStateWithRemoveSimulGuidance(KNGuideState.KNGuideState_OnRouteGuide)
                this.guidance.routePending = false

                this.guidance.trip!!.routeWithPriority(this.priority, this.option, StartGuidanceCallback(this.guidance, this.trip!!))
            } else {
                // no trip -> set safety guide
                if (this.guidance.guideState != KNGuideState.KNGuideState_OnSafetyGuide) {
                    this.guidance.initSafetyMode()
                    this.guidance.setGuideStateWithRemoveSimulGuidance(KNGuideState.KNGuideState_OnSafetyGuide)

                    val certification = KNSDK.certification
                    certification?.checkCertification(KNCertificationStatus.KNCertificationStatus_Safety, SafetyConnectionCallback(this.guidance))
                }
            }

            if (KNSDK.gpsLogging == true) {
                if (this.trip != null) {
                    KNSDK.sharedGpsManager()?.setLogging(this.trip.goal.name, true)
                } else {
                    KNSDK.sharedGpsManager()?.setLogging("안전운행", true)
                }
            }
        }
    }
}
