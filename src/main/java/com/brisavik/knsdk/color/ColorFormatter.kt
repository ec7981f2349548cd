package com.brisavik.knsdk.color

/** Packed ARGB colours as hex text. */
object ColorFormatter {
    /** "#AARRGGBB": 0x80FF0000 gives "#80FF0000". */
    fun toHexString(color: Int): String = String.format("#%08X", color)
}
