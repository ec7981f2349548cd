/*
 * Sink that plays one built-in alert tone per call.
 */
package kr.velvabex.cluster.alert

interface SoundOutput {
    fun play(sound: AlertSound)
}
