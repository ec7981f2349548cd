/*
 * Supplies one stable identifier per app install, kept in a private preferences file.
 */
package kr.velvabex.cluster.auth

import android.content.Context
import java.util.UUID

/**
 * 기기 ID를 최초 접근 시 생성해 SharedPreferences에 저장하고 이후 재사용.
 */
class DeviceIdProvider(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    val deviceId: String by lazy {
        // The also-save applies only to the new UUID, so a stored ID returns unchanged.
        prefs.getString(KEY, null) ?: "and-${UUID.randomUUID()}"
            .also { prefs.edit().putString(KEY, it).apply() }
    }

    private companion object { const val KEY = "device_id" }
}
