/*
 * Exposes, as a Context extension, the single Preferences DataStore named auth_session that
 * SessionStore reads and writes.
 */
@file:JvmName("SessionStoreKt")

package kr.velvabex.cluster.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "auth_session")
