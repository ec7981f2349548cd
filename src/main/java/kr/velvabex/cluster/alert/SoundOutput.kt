/*
 * Sink that plays one built-in alert tone per call.
 */
package kr.velvabex.cluster.alert

internal interface SoundOutput {
    fun play(sound: AlertSound)
}
