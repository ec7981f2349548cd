/*
 * Plays the SDK's sounds: prepared MediaPlayers (voice clips), or raw sound bytes at a volume.
 * Players of one call play one after another; a call that interrupts stops what is playing first.
 */
package com.brisavik.knsdk.common.soundplayer

import android.media.MediaDataSource
import android.media.MediaPlayer

object KNSoundPlayer {
    private val playing = ArrayList<MediaPlayer>()

    /**
     * Plays [players] in turn. [lookup], when given, is asked first: a null answer skips the sound.
     * [completion] runs once the last player has finished.
     */
    fun play(players: ArrayList<MediaPlayer>, interrupt: Boolean, lookup: (() -> ArrayList<MediaPlayer>?)?, completion: (() -> Unit)?) {
        if (lookup != null && lookup() == null) return
        if (interrupt) stopAllSound()
        playNext(players, 0, completion)
    }

    /** Plays each sound's bytes in turn at [volume] (0 to 1). */
    fun play(sounds: MutableList<ByteArray>, volume: Float, interrupt: Boolean, lookup: (() -> ArrayList<MediaPlayer>?)?, completion: (() -> Unit)?) {
        if (lookup != null && lookup() == null) return
        val players = ArrayList<MediaPlayer>()
        for (bytes in sounds) {
            players.add(MediaPlayer().apply {
                setDataSource(BytesSource(bytes))
                setVolume(volume, volume)
                prepare()
            })
        }
        play(players, interrupt, null, completion)
    }

    fun stopAllSound() {
        synchronized(playing) {
            playing.forEach { it.stop(); it.release() }
            playing.clear()
        }
    }

    private fun playNext(players: List<MediaPlayer>, index: Int, completion: (() -> Unit)?) {
        if (index >= players.size) {
            completion?.invoke()
            return
        }
        val player = players[index]
        synchronized(playing) { if (index == 0) playing.addAll(players) }
        player.setOnCompletionListener {
            synchronized(playing) { playing.remove(it) }
            it.release()
            playNext(players, index + 1, completion)
        }
        player.start()
    }

    private class BytesSource(val bytes: ByteArray) : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= bytes.size) return -1
            val count = minOf(size, bytes.size - position.toInt())
            System.arraycopy(bytes, position.toInt(), buffer, offset, count)
            return count
        }

        override fun getSize(): Long = bytes.size.toLong()

        override fun close() {}
    }
}
