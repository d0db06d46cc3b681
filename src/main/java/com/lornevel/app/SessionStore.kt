/*
 * Persists one StoredSession as JSON in private shared preferences under a single key, using
 * AuthApi.json to both encode and decode.
 */
package com.lornevel.app

import android.content.Context

class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(): StoredSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        // Returns null both when nothing is stored and when the stored text fails to decode, so
        // callers cannot tell corrupted data from no session.
        return try {
            AuthApi.json.decodeFromString(StoredSession.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    fun write(session: StoredSession) {
        prefs.edit()
            .putString(KEY_SESSION, AuthApi.json.encodeToString(StoredSession.serializer(), session))
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val PREFS = "Lornevel.auth"
        const val KEY_SESSION = "session"
    }
}
