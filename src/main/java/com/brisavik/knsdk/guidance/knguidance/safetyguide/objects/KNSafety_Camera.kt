package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/** A speed camera: its speed limit, and whether the driver is over it. */
class KNSafety_Camera(location: KNLocation, code: KNSafetyCode, safetyId: Int, val speedLimit: Int) : KNSafety(location, code, safetyId) {
    var onViolation: Boolean = false
        internal set

    override fun safetyType(): KNSafetyType = KNSafetyType.KNSafetyType_Camera
}
