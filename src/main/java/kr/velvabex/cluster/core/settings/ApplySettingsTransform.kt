/*
 * Edits settings inside a preferences write by reading the same prefs, transforming them and
 * writing the result back.
 */
package kr.velvabex.cluster.core.settings

import androidx.datastore.preferences.core.MutablePreferences

// 현재 설정에 transform 을 적용한 결과를 prefs 에 기록한다.
internal fun SettingsRepository.applyTransform(
    prefs: MutablePreferences,
    transform: (AppSettings) -> AppSettings,
) {
    val current = toSettings(prefs)
    write(prefs, transform(current))
}
