/*
 * The guidance's voice set: which speaker's clips the guidance plays.
 */
package com.brisavik.knsdk.guidance.knsoundcontainer

enum class KNVoiceGenderType {
    KNVoiceGenderType_Man,
    KNVoiceGenderType_Woman
}

class KNSoundContainer(var genderType: KNVoiceGenderType = KNVoiceGenderType.KNVoiceGenderType_Woman)
