package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import java.util.Calendar

/**
 * A section camera caught without a route: the time the section's start was passed, the section's
 * group, limit and length, and how far into it the car is. It has no position of its own (a raw
 * location at -1,-1).
 */
class KNSafety_SectionSegment(
    val caughtTime: Calendar,
    code: KNSafetyCode,
    val groupId: Int,
    speedLimit: Int,
    val sectionLength: Int,
    val distance: Int,
) : KNSafety_Section(KNLocation(DoublePoint(-1.0, -1.0), -1), code, groupId, speedLimit, 0) {
    val remainDist: Int get() = sectionLength - distance
}
