/*
 * Which screen state the navigation view shows: safety driving or route guidance, normal, touched,
 * section, full route or highway mode.
 */
package com.brisavik.knsdk.ui.view

enum class KNNaviViewState {
    NONE,
    SafetyNormal,
    SafetyTouch,
    DriveNormal,
    DriveTouch,
    DriveSection,
    DriveFullRoute,
    DriveHighwayMode;
}
