package core

import android.content.Context

/**
 * The application context, set by the Application at start.
 */
object AppContext {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun get(): Context = context
}
