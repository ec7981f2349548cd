/*
 * Small value types of the navigation components: the info banner's message kinds, the
 * recommendation reasons (value indexes RecommendInfoView's slots), the sign view's slot order,
 * the simulated drive's play state, and where a section sits on the section list's traffic line.
 */
package com.brisavik.knsdk.ui.component

enum class KNComponentInfoType {
    None, GPSFail, DynamicRouteChange, DynamicDetecting, DynamicSameRoute, BrokenAway, Rest, ErrorReport,
    ReportIssue, ReportIssueFailed, Saved, SchoolZone, VoiceDownloading, VoiceSelect, YugoChange
}

enum class KNRecommendDataCode(val value: Int) {
    DataCodeNone(-1),
    DataCodeCost(0),
    DataCode20Cost(1),
    DataCodeCostDist(2),
    DataCode20CostDist(3),
    DataCodeDist(4)
}

enum class KNSignViewOrder(val value: Int) {
    KNSignView_First(1),
    KNSignView_Second(2)
}

enum class KNSimulStatus {
    KN_SIMUL_START,
    KN_SIMUL_PAUSE
}

enum class TrafficLinePointState {
    START, MID, END
}

/** The section list's traffic colours; KNComponentView.TrafficState names the same type. */
typealias TrafficState = KNComponentView.TrafficState
