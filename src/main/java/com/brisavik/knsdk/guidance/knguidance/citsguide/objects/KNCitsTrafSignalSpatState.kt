/*
 * Six lights a signal phase can show, three steady colours and the flashing form of each, held as
 * KNCits_TrafSignalSpat's state.
 */
package com.brisavik.knsdk.guidance.knguidance.citsguide.objects

/** The light a traffic signal phase shows. */
enum class KNCitsTrafSignalSpatState {
    KNCitsTrafSignalSpatState_Red,
    KNCitsTrafSignalSpatState_Yellow,
    KNCitsTrafSignalSpatState_Green,
    KNCitsTrafSignalSpatState_FlashingRed,
    KNCitsTrafSignalSpatState_FlashingYellow,
    KNCitsTrafSignalSpatState_FlashingGreen
}
