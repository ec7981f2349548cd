package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

/** Kinds of highway guide points: interchange, junction, service area, toll gate, rest area. */
enum class KNHighwayRGType {
    KNHighwayRGType_IC,
    KNHighwayRGType_JC,
    KNHighwayRGType_SA,
    KNHighwayRGType_TG,
    KNHighwayRGType_RA
}
