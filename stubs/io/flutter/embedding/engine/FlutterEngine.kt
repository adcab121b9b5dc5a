// Stand-in for the Flutter engine (FlutterEngine, FlutterEngineGroup, FlutterEngineCache). The real
// engine runs Dart and renders, which cannot be had here: this one keeps the route and the
// entrypoint arguments it was started with, its plugins, and the activity results handed to it.
package io.flutter.embedding.engine

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine internal constructor(val initialRoute: String, val dartEntrypointArgs: List<String>) {
    val plugins = PluginRegistry()

    var isDestroyed = false
        private set

    /** requestCode, resultCode and data of the last activity result the engine was given. */
    var lastActivityResult: Triple<Int, Int, Intent?>? = null
        private set

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lastActivityResult = Triple(requestCode, resultCode, data)
    }

    fun destroy() {
        plugins.removeAll()
        isDestroyed = true
    }
}

class FlutterEngineGroup(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun createAndRunEngine(options: Options) = FlutterEngine(options.initialRoute, options.dartEntrypointArgs)

    class Options(@Suppress("UNUSED_PARAMETER") context: Context) {
        internal var initialRoute = "/"
        internal var dartEntrypointArgs = emptyList<String>()

        fun setInitialRoute(route: String) = apply { initialRoute = route }

        fun setDartEntrypointArgs(args: List<String>) = apply { dartEntrypointArgs = args }
    }
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun contains(id: String) = engines.containsKey(id)

    fun get(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(id) else engines[id] = engine
    }

    fun remove(id: String) {
        engines.remove(id)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
