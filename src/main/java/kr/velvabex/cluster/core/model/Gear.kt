/*
 * Maps a gear letter to a gear, ignoring case, and falls back to P for any unknown character.
 */
package kr.velvabex.cluster.core.model

/**
 * Vehicle transmission gear mapped from its letter code (P/R/N/D).
 */
enum class Gear(val code: Char) {
    P('P'),
    R('R'),
    N('N'),
    D('D');

    companion object {
        fun fromCode(c: Char): Gear =
            entries.firstOrNull { it.code == c.uppercaseChar() } ?: P
    }
}
