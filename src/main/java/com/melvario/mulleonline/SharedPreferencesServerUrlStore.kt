/*
 * Keeps the server URL in a private SharedPreferences file, so load returns the last saved value
 * or the caller's default.
 */
package com.melvario.mulleonline

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesServerUrlStore(context: Context) : ServerUrlStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    override fun load(defaultUrl: String): String {
        // The elvis fallback means load never returns null, even if null was stored.
        return preferences.getString(KEY_SERVER_URL, defaultUrl) ?: defaultUrl
    }

    override fun save(serverUrl: String) {
        preferences.edit().putString(KEY_SERVER_URL, serverUrl).apply()
    }

    private companion object {
        const val STORE_NAME = "mulle"
        const val KEY_SERVER_URL = "server_url"
    }
}
