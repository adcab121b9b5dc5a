package com.norvovia.flutter.platform

import core.AppLog
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Tells a Flutter tab whether it is on screen, so that its short videos play only while visible.
 */
class ShortVideoVisibilityPlugin : FlutterPlugin {
    var isVisible = false
        private set

    fun setVisible(visible: Boolean) {
        isVisible = visible
        AppLog.log("ShortVideoVisibilityPlugin", "visible = $visible")
    }
}
