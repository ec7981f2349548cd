/*
 * One voice guide: the media players that speak it, released together when it is dropped.
 */
package com.brisavik.knsdk.guidance.knguidance.voiceguide

import android.media.MediaPlayer

class KNGuide_Voice(val player: ArrayList<MediaPlayer>) {
    fun release() {
        player.forEach { it.release() }
        player.clear()
    }
}
