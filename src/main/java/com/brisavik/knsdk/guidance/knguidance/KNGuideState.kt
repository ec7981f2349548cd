package com.brisavik.knsdk.guidance.knguidance

/** What the guidance is doing: not started, guiding a route, or safety driving without a route. */
enum class KNGuideState {
    KNGuideState_Init,
    KNGuideState_OnRouteGuide,
    KNGuideState_OnSafetyGuide
}
