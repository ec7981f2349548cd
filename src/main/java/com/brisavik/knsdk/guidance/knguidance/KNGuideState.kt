/*
 * What a guidance is doing: nothing yet, guiding along a route, or safe driving without a route.
 */
package com.brisavik.knsdk.guidance.knguidance

enum class KNGuideState {
    KNGuideState_Init,
    KNGuideState_OnRouteGuide,
    KNGuideState_OnSafetyGuide
}
