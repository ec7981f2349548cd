package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import java.util.Calendar

/** Half of a section camera's range: its parameter, and the time and value its half carries. */
class KNSafety_SectionHalf(location: KNLocation, code: KNSafetyCode, safetyId: Int, val safetyParam: Short,
    val calendar: Calendar?, val halfValue: Int?) : KNSafety(location, code, safetyId) {
    override fun safetyType(): KNSafetyType = KNSafetyType.KNSafetyType_Section
}
