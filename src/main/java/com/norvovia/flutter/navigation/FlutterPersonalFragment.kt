package com.norvovia.flutter.navigation

import com.norvovia.flutter.engine.FlutterEngineManager
import io.flutter.embedding.android.FlutterFragment

/**
 * The Flutter personal centre tab, on its cached engine.
 */
class FlutterPersonalFragment : FlutterFragment() {
    override val cachedEngineId: String
        get() = FlutterEngineManager.preload(FlutterPageSpecs.homePersonal())
}
