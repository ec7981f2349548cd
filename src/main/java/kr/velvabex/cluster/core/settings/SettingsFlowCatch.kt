/*
 * Supplies an error handler for a Preferences flow collector, so an upstream failure yields empty
 * preferences instead of ending collection.
 */
package kr.velvabex.cluster.core.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/** upstream 에러 시 빈 Preferences 를 emit 해 flow 를 살린다. */
internal suspend fun FlowCollector<Preferences>.emitEmptyOnError(e: Throwable) {
    emit(emptyPreferences())
}
