/*
 * Lists the selectable cluster avatar characters, each pairing a stored id string with a display
 * label and a drawable resource, and fromId maps a stored id back to its preset.
 */
package kr.velvabex.cluster.ui.common

import kr.velvabex.cluster.R

/**
 * 계기판 캐릭터 프리셋.
 */
enum class CuteAvatarPreset(val id: String, val label: String, val drawableRes: Int) {
    TIGER("TIGER", "민화 호랑이", R.drawable.avatar_kr_tiger),
    MAGPIE("MAGPIE", "갓 쓴 까치", R.drawable.avatar_kr_magpie),
    HAETAE("HAETAE", "아기 해태", R.drawable.avatar_kr_haetae),
    DOKKAEBI("DOKKAEBI", "아기 도깨비", R.drawable.avatar_kr_dokkaebi),
    JINDO("JINDO", "한복 백구", R.drawable.avatar_kr_jindo);

    companion object {
        /**
         * A null or unmatched id returns null, and the match is exact and case-sensitive.
         */
        fun fromId(id: String?): CuteAvatarPreset? =
            entries.firstOrNull { it.id == id }
    }
}
