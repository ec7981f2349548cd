/*
 * Supplies a lambda that builds a one-element list holding a fresh MediaPlayer.
 */
package com.brisavik.knsdk.popupinfo

import android.media.MediaPlayer

object PlayerListFactory {
    val instance = { arrayListOf(MediaPlayer()) }
}
