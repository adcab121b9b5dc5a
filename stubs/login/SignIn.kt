// Stand-in for the login, which lies outside this code: it saves a session as the login would,
// into the preferences that core.SessionStore reads, from a small JSON file of those keys
// (session_token, account_key, zb_id, base_url, selected_shop, bottom_navi_setting, ...).
package login

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import core.SessionStore
import java.io.File

object SignIn {
    fun signIn(context: Context, sessionFile: File) {
        signIn(context, JsonParser.parseString(sessionFile.readText()).asJsonObject)
    }

    /**
     * Saves each entry; an object or array is saved as its JSON text, null removes the key.
     */
    fun signIn(context: Context, session: JsonObject) {
        val editor = context.getSharedPreferences(SessionStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
        for ((key, value) in session.entrySet()) {
            when {
                value.isJsonNull -> editor.remove(key)
                value.isJsonPrimitive -> editor.putString(key, value.asString)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
    }
}
