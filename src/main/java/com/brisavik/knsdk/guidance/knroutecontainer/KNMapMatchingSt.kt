package com.brisavik.knsdk.guidance.knroutecontainer

/** How a GPS fix relates to the route being guided, as the route matcher decides it. */
enum class KNMapMatchingSt {
    KNMapMatchingSt_Init,
    KNMapMatchingSt_Trusted,
    KNMapMatchingSt_Doubtful,
    KNMapMatchingSt_Simulated,
    KNMapMatchingSt_UnMatched,
    KNMapMatchingSt_OutOfRoute,
    KNMapMatchingSt_Arrived
}
