// Stand-in for Flutter's plugin types: a plugin is whatever an engine keeps by its class.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin

class PluginRegistry {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins[plugin.javaClass] = plugin
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun removeAll() {
        plugins.clear()
    }
}
