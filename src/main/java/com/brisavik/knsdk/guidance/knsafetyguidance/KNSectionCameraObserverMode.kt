/*
 * Which update fed the section camera observer last (the route's sections or the matched safeties),
 * and the observer's answer: whether the vehicle is in a recorded camera section.
 */
package com.brisavik.knsdk.guidance.knsafetyguidance

enum class KNSectionCameraObserverMode { none, routeMode, safetyMode }

enum class KNSectionCameraObserverStatus { ready, inSection, inSectionDoubtful, outOfSection }
