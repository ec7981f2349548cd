/*
 * Wraps a Preferences flow so that each upstream emission is turned into AppSettings by the
 * repository, one output per input.
 */
package kr.velvabex.cluster.core.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Preferences 를 받을 때마다 AppSettings 로 변환해 내보낸다.
internal class MappedSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Each call to collect starts its own upstream collection, so nothing is read until a
        // collector subscribes.
        upstream.collect { prefs -> collector.emit(repository.toSettings(prefs)) }
    }
}
