package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/**
 * A section-speed camera pair: the section's speed limit, where the section was entered, the
 * average speed driven in it so far and the seconds left before that average would break the limit.
 */
open class KNSafety_Section(location: KNLocation, code: KNSafetyCode, safetyId: Int, val speedLimit: Int, val inDistFromS: Int) :
    KNSafety(location, code, safetyId) {
    var sectionAvrSpeed: Int = 0
        internal set
    var remainTimeToCutline: Int = 0
        internal set
    var onViolation: Boolean = false
        internal set

    override fun safetyType(): KNSafetyType = KNSafetyType.KNSafetyType_Section
}
