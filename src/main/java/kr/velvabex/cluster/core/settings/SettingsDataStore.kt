package kr.velvabex.cluster.core.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 앱 전역 싱글턴 DataStore. 파일 1개 — repository 는 같은 instance 를 공유해 캐시 일관성 보장.
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
