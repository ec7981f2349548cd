/*
 * Typed preference key makers that SettingsRepository's key table calls, handing on to DataStore's
 * own key functions.
 */
package kr.velvabex.cluster.core.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object PreferencesKeys {
    fun stringKey(name: String) = stringPreferencesKey(name)
    fun booleanKey(name: String) = booleanPreferencesKey(name)
    fun intKey(name: String) = intPreferencesKey(name)
    fun doubleKey(name: String) = doublePreferencesKey(name)
}
