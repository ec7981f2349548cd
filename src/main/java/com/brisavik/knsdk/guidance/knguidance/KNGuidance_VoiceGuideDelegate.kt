/*
 * Hears that a guidance is about to play a voice guide.
 */
package com.brisavik.knsdk.guidance.knguidance

import com.brisavik.knsdk.guidance.knguidance.voiceguide.KNGuide_Voice

internal interface KNGuidance_VoiceGuideDelegate {
    fun willPlayVoiceGuide(guidance: KNGuidance, voice: KNGuide_Voice)
}
