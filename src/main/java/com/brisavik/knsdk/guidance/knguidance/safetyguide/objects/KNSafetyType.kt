package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

/** What kind of sign a safety is: a caution, a speed camera, or a section-speed camera. */
enum class KNSafetyType {
    KNSafetyType_Caution,
    KNSafetyType_Camera,
    KNSafetyType_Section
}
