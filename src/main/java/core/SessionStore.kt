package core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import java.util.concurrent.ConcurrentHashMap

/**
 * The saved session: the preferences file that the login (outside this code) writes. Each value
 * has a flow that follows its changes.
 */
object SessionStore {
    const val PREFS_NAME = "session"

    private class Watched(val key: String, val parse: (String?) -> Any?) {
        val flow = MutableStateFlow<Any?>(null)
        fun refresh() {
            flow.value = parse(value(key))
        }
    }

    private val watched = ConcurrentHashMap<String, Watched>()

    // Kept here: SharedPreferences holds its listeners weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        watched.values.forEach { it.refresh() }
    }

    private fun prefs(): SharedPreferences =
        AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).apply {
            registerOnSharedPreferenceChangeListener(listener)
        }

    /**
     * The saved value of [key] as text, or null when it is not saved.
     */
    internal fun value(key: String): String? = prefs().all[key]?.toString()

    /**
     * The value of [key] read by [parse], now and after each change of the saved session.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> flowOf(key: String, parse: (String?) -> T): StateFlow<T> =
        watched.getOrPut(key) { Watched(key, parse) }.apply { refresh() }.flow as StateFlow<T>

    internal fun flowOf(key: String): StateFlow<String?> = flowOf(key) { it }

    fun sessionToken(): String = value("session_token").orEmpty()

    fun accountKey(): String = value("account_key").orEmpty()

    fun getBaseUrl(): String? = value("base_url")

    fun isLoggedIn(): Boolean = sessionToken().isNotEmpty()

    fun getCookie(): String? = value("cookie")

    fun isRoomSwitchHidden(): Boolean = value("room_switch_hidden").toBoolean()

    fun useFlutterPersonalCenter(): Boolean = value("flutter_personal_center").toBoolean()

    /**
     * Emits the session token each time it changes (a login, a logout or another account), not
     * the one saved when collecting starts.
     */
    fun sessionChangedFlow(): Flow<String?> = flowOf("session_token").drop(1)
}
