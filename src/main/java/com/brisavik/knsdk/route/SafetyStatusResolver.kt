/*
 * Tracks one safety item ahead on the route and turns its remaining distance into two outputs: a
 * voice alert that is not repeated back to back, and a caught or released status. Both methods
 * read section.remainDistance and branch on safetyData.safetyType. Each writes its own mutable
 * field, voiceStatus or status, so the caller is expected to refresh the distance and call them
 * again as the vehicle approaches. Voice and status thresholds differ per type group, and roadType
 * chooses the longer or shorter final band for the general types.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafetyVoiceStatus
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafeyStatus
import com.brisavik.knsdk.sectioncamera.SafetyData

/**
 * A null voiceStatus or status means nothing has been set yet, so the first matching band always
 * fires.
 */
class SafetyStatusResolver(
    @JvmField val safetyData: SafetyData,
    val sectionIndex: Int,
    var section: GeoPoint,
    @JvmField val sequence: Int,
    val endIndex: Int,
    @JvmField val roadType: Int,
    var status: KNNLSafeyStatus?,
    var voiceStatus: KNNLSafetyVoiceStatus?
) {
    /**
     * Starts false and nothing in this class changes it, so any change comes from callers through
     * the public setter.
     */
    var alerted = false

    /** Distance of the safety item from the start of its link. */
    var linkOffset = 0

    // Picks the voice alert for the current distance; each alert is announced only once in a row.
    fun resolveVoiceStatus(): KNNLSafetyVoiceStatus {
        // The final soon band reaches 250 for roadType 1 or lower and 150 otherwise. For example,
        // remainDistance 200 gives a soon alert for roadType 1 but not for roadType 3.
        val soonDistance: Int
        if (roadType <= 1) {
            soonDistance = 250
        } else {
            soonDistance = 150
        }
        // Types not listed in any branch fall through to None. Bands within one branch do not
        // overlap, so at most one matches a distance. A distance between bands, say 700, matches
        // none and leaves voiceStatus as it was.
        when (safetyData.safetyType) {
            6 -> {
                // Type 6 uses a fixed 110 band whatever the road type, and it has no released
                // announcement.
                if ((section.remainDistance in 1..110) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    // The cast is needed because voiceStatus is a mutable nullable property that
                    // the compiler will not smart-cast, even right after a non-null assignment.
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
            }
            15 -> {
                // Repeat suppression compares only with the last announcement. At 1050 the first
                // call returns 1000M, a second call at 1020 returns None, and reaching 520 returns
                // 500M. A band skipped between two calls, such as 560 followed by 490, is not
                // announced.
                if ((section.remainDistance in 1000..1100) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_1000M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_1000M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 500..550) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 1..soonDistance) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                // Released is announced once when the distance reaches zero or below; because it
                // stays the last value, later calls past the item return None.
                if ((section.remainDistance <= 0) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Released) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Released
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
            }
            20 -> {
                if ((section.remainDistance in 500..550) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 1..soonDistance) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    return voiceStatus as KNNLSafetyVoiceStatus

                }
            }
            // This group adds a 300 band and a released announcement. The next group is the same
            // without the 1000 band and without the release.
            81, 82, 86, 89, 92, 93, 100, 102, 103, 105, 106 -> {
                if ((section.remainDistance in 1000..1100) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_1000M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_1000M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 500..550) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 300..350) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_300M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_300M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 1..soonDistance) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance <= 0) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Released) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Released
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
            }
            83, 84, 85, 88, 90, 94, 95, 98, 99, 101, 104 -> {
                if ((section.remainDistance in 500..550) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 300..350) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_300M) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_300M
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
                if ((section.remainDistance in 1..soonDistance) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
            }
            // General types get only the soon band, whose reach depends on the road type.
            0, 1, 3, 10, 11, 14, 21, 22, 23, 24, 25, 26, 28, 29, 31, 32, 40, 87 -> {
                if ((section.remainDistance in 1..soonDistance) && voiceStatus != KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon) {
                    voiceStatus = KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon
                    return voiceStatus as KNNLSafetyVoiceStatus
                }
            }
        }
        // Returning None does not overwrite voiceStatus, so the last announcement keeps
        // suppressing its own band.
        return KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_None
    }

    fun getSequence(): Int {
        return sequence
    }

    fun getRoadType(): Int {
        return roadType
    }

    fun getSafetyData(): SafetyData {
        return safetyData
    }

    fun isAlerted(): Boolean {
        return alerted
    }

    // Updates the catch state for the current distance; returns true when it should be reported.
    fun updateStatus(requiresPassedEvent: Boolean): Boolean {
        // Unlike resolveVoiceStatus, a catch is reported on every call while the distance is
        // inside the band, not once. Types with no branch always return false and leave status
        // alone.
        when (safetyData.safetyType) {
            6 -> {
                // Type 6 is caught within 99, slightly inside its 110 voice band.
                if (section.remainDistance in 1..99) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                    return true
                }
                if (section.remainDistance <= 0) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                    // Release is recorded whenever the distance is zero or below, but it is
                    // reported only when the caller asks for passed events. Otherwise the call
                    // returns false with status already Released.
                    if (requiresPassedEvent) {
                        return true
                    }
                }
            }
            // These types are caught from 1099 down; a distance of exactly 1100 is outside, though
            // it is inside the 1000M voice band.
            15, 81, 82, 86, 89, 92, 93, 100 -> {
                if (section.remainDistance in 1..1099) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                    return true
                }
                if (section.remainDistance <= 0) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                    if (requiresPassedEvent) {
                        return true
                    }
                }
            }
            102, 103, 105, 106 -> {
                // The catch here extends past the item to -99 and release waits until -100, while
                // the voice branch for the same types announces release at zero.
                if (section.remainDistance in -99..1099) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                    return true
                }
                if (section.remainDistance <= -100) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                    if (requiresPassedEvent) {
                        return true
                    }
                }
            }
            // Caught from 549 down, matching the top of the 500M voice band.
            20, 83, 84, 85, 88, 90, 94, 95, 98, 99, 101, 104 -> {
                if (section.remainDistance in 1..549) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                    return true
                }
                if (section.remainDistance <= 0) {
                    status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                    if (requiresPassedEvent) {
                        return true
                    }
                }
            }
            0, 1, 3, 10, 11, 14, 21, 22, 23, 24, 25, 26, 28, 29, 31, 32, 40, 87 -> {
                // The split matches soonDistance, one unit shorter. For example, 200 is caught for
                // roadType 1 but not for roadType 2, whose band ends at 149.
                if (roadType < 2) {
                    if (section.remainDistance in 1..249) {
                        status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                        return true
                    }
                    if (section.remainDistance <= 0) {
                        status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                        if (requiresPassedEvent) {
                            return true
                        }
                    }
                } else {
                    if (section.remainDistance in 1..149) {
                        status = KNNLSafeyStatus.KNNLSafeyStatus_Catched
                        return true
                    }
                    if (section.remainDistance <= 0) {
                        status = KNNLSafeyStatus.KNNLSafeyStatus_Released
                        if (requiresPassedEvent) {
                            return true
                        }
                    }
                }
            }
        }
        // Reached when the distance lies between bands, such as 2000, or when release was recorded
        // without requiresPassedEvent; in the second case status has changed even though false is
        // returned.
        return false
    }
}
