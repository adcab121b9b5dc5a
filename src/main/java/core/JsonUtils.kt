/*
 * Shares one Gson instance for the app's JSON encoding and decoding.
 */
package core

import com.google.gson.Gson

object JsonUtils {
    private val gson = Gson()

    fun gson(): Gson = gson

    fun toJson(value: Any?): String = gson.toJson(value)
}
