/*
 * Where the vehicle stands against one section camera: not yet judged, out of its sight, in sight
 * but not heading through it, ready to be caught (approaching along its heading), caught (passed
 * it) and released.
 */
package com.brisavik.knsdk.guidance.knsafetyguidance

enum class KNSCSafetyState {
    KNSCSafetyState_Init,
    KNSCSafetyState_OutOfSight,
    KNSCSafetyState_InSight,
    KNSCSafetyState_ReadyToCatch,
    KNSCSafetyState_Catched,
    KNSCSafetyState_Released
}
