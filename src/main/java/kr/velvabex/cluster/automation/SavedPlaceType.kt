/*
 * Lists place kinds with a display label and icon; fromWire matches names ignoring case, and
 * unknown or null input yields FAVORITE.
 */
package kr.velvabex.cluster.automation

enum class SavedPlaceType(val label: String, val icon: String) {
    HOME("집", "🏠"),
    WORK("회사", "🏢"),
    FAVORITE("즐겨찾기", "⭐"),
    ;

    companion object {
        fun fromWire(raw: String?): SavedPlaceType =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FAVORITE
    }
}
