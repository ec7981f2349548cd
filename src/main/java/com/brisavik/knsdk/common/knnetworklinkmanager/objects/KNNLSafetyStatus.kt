/*
 * The state of one safety item along the route (not yet reached, caught: the vehicle is in its
 * range, released: passed), and the last voice announcement made for it.
 */
package com.brisavik.knsdk.common.knnetworklinkmanager.objects

enum class KNNLSafeyStatus { KNNLSafeyStatus_Init, KNNLSafeyStatus_Catched, KNNLSafeyStatus_Released }

enum class KNNLSafetyVoiceStatus {
    KNNLSafetyVoiceStatus_None,
    KNNLSafetyVoiceStatus_1000M,
    KNNLSafetyVoiceStatus_500M,
    KNNLSafetyVoiceStatus_300M,
    KNNLSafetyVoiceStatus_Soon,
    KNNLSafetyVoiceStatus_Released
}
