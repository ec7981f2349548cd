package com.brisavik.knsdk.guidance.knguidance.citsguide.objects

/** Which movement a traffic signal phase is for. */
enum class KNCitsTrafSignalSpatType {
    KNCitsTrafSignalSpatType_Straight,
    KNCitsTrafSignalSpatType_Left
}
