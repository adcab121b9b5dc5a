package com.norvovia.flutter.navigation

object FlutterTopNavigationConfigFactory {
    /**
     * The top navigation of pages other than the personal one: the same items, none shown.
     */
    fun create(): Map<String, Map<String, Any>> = listOf("scan", "switchRoom", "settings")
        .associateWith { mapOf("visible" to false, "position" to "right") }
}
