/*
 * Writes a now-playing notice that contains the item's title into statusMsg.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState

internal fun showPlayingStatus(item: PersonaStoreCatalogItem, statusMsg: MutableState<String>) {
    statusMsg.value = "🔊 '${item.title}' 미리듣기 재생 중"
}
