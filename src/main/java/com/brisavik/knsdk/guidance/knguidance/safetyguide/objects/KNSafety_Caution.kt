package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/** A caution sign; limit is its height, weight or other limit where the sign has one. */
class KNSafety_Caution(location: KNLocation, code: KNSafetyCode, safetyId: Int, val limit: Int) : KNSafety(location, code, safetyId)
