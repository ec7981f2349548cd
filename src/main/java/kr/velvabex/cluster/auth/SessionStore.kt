/*
 * Keeps one login session in a Preferences DataStore and rebuilds it on demand. save overwrites
 * every field, load returns null unless a username is stored and fills other gaps with defaults,
 * and clear empties the store.
 */
package kr.velvabex.cluster.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** 로컬 세션 영속화. DataStore(Preferences) 기반. */
class SessionStore(context: Context) {
  /**
   * applicationContext ties the store to the app rather than an Activity, so every SessionStore
   * shares one file.
   */
  private val store: DataStore<Preferences> = context.applicationContext.sessionDataStore

  suspend fun load(): AuthSession? {
    // Reads a single snapshot; later edits are not observed.
    val p = store.data.first()
    // The username key alone decides whether a session exists.
    val username = p[SessionKeys.USERNAME] ?: return null
    return AuthSession(
        username = username,
        displayName = p[SessionKeys.NAME] ?: username,
        role = p[SessionKeys.ROLE] ?: "user",
        token = p[SessionKeys.TOKEN],
        loggedInAtMs = p[SessionKeys.LOGGED_IN_AT] ?: 0L,
        authProvider = p[SessionKeys.AUTH_PROVIDER] ?: "local",
        pictureUrl = p[SessionKeys.PICTURE_URL] ?: "",
    )
  }

  suspend fun save(s: AuthSession) {
    store.edit {
      it[SessionKeys.USERNAME] = s.username
      it[SessionKeys.NAME] = s.displayName
      it[SessionKeys.ROLE] = s.role
      // A null token deletes the key so an earlier token does not survive.
      s.token?.let { t -> it[SessionKeys.TOKEN] = t } ?: it.remove(SessionKeys.TOKEN)
      it[SessionKeys.LOGGED_IN_AT] = s.loggedInAtMs
      it[SessionKeys.AUTH_PROVIDER] = s.authProvider
      it[SessionKeys.PICTURE_URL] = s.pictureUrl
    }
  }

  suspend fun clear() {
    store.edit { it.clear() }
  }

  /**
   * These names are the stored keys; renaming one leaves old values unread.
   */
  private object SessionKeys {
    val USERNAME = stringPreferencesKey("username")
    val NAME = stringPreferencesKey("display_name")
    val ROLE = stringPreferencesKey("role")
    val TOKEN = stringPreferencesKey("token")
    val LOGGED_IN_AT = longPreferencesKey("logged_in_at")
    val AUTH_PROVIDER = stringPreferencesKey("auth_provider")
    val PICTURE_URL = stringPreferencesKey("picture_url")
  }
}
