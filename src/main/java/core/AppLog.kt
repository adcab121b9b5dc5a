/*
 * Writes debug log lines under a given tag or under the app's tag.
 */
package core

import android.util.Log

object AppLog {
    private const val TAG = "Norvovia"

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun print(msg: String) {
        Log.d(TAG, msg)
    }
}
