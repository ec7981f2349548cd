/*
 * Decides whether a voice guide's players should be handed out for playback. If the hash code of
 * the voice's player matches a hash stored under one of the guidance's player keys, it counts as
 * already registered. That key and its hash are then removed, the voice is released and null is
 * returned. Otherwise the delegate is told the guide will play, and the player is returned.
 */
package com.brisavik.knsdk.guidance.knguidance

import android.media.MediaPlayer
import com.brisavik.knsdk.guidance.knsoundcontainer.KNSoundContainer
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.guidance.knguidance.voiceguide.KNGuide_Voice

internal open class KNGuidance {
    /** Keys of the voice players already handed out, and each one's player hash. */
    val playerKeys = ArrayList<String>()
    var playerHashes: HashMap<String, Int>? = HashMap()
    var trip: KNTrip? = null
    /** The routes being guided: the trip's current route. */
    val routesOnGuide: List<KNRoute>? get() = trip?.curRoute?.let { listOf(it) }
    var sndContainer: KNSoundContainer? = null
    var guideState: KNGuideState = KNGuideState.KNGuideState_Init
    /** True while a route is being guided. */
    val isValid: Boolean get() = guideState == KNGuideState.KNGuideState_OnRouteGuide

    private class VoicePlayerLookup(val guidance: KNGuidance, val delegate: KNGuidance_VoiceGuideDelegate, val voice: KNGuide_Voice) : () -> ArrayList<MediaPlayer>? {
        override fun invoke(): ArrayList<MediaPlayer>? {
            // find players
            val keys = guidance.playerKeys
            val nKey = keys.size

            var index = -1
            var key: String? = null
            var willPlay = true

            if (nKey > 0) {
                for (i in 0 until nKey) {
                    key = keys[i]

                    var hashCode: Long = 0

                    // A key with no stored hash, or a null hash map, compares as 0.
                    guidance.playerHashes?.get(key)?.let {
                        hashCode = it.toLong()
                    } ?: run {
                        hashCode = 0
                    }

                    if (this.voice.player.hashCode().toLong() == hashCode) {
                        index = i
                        willPlay = false
                        break
                    }
                }
            }

            // check if will be play
            if (willPlay) {
                this.delegate.willPlayVoiceGuide(guidance, this.voice)

                return this.voice.player
            }

            // remove from list
            if (index != -1) {
                keys.removeAt(index)
            }

            if (key != null) {
                guidance.playerHashes?.remove(key)
            }

            // release voice player
            this.voice.release()

            return null
        }
    }
}
