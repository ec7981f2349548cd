package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer

/** The guidance's sounds: a guidance that starts over stops all that still play. */
object GuidanceSoundManager {
    fun reset() = KNSoundPlayer.stopAllSound()
}
