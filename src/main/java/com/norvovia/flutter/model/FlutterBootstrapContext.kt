package com.norvovia.flutter.model

import com.vzan.lib_base.bean.ShopSwitchBean

/**
 * What a Flutter page is started with: the engine gets it as JSON entrypoint argument.
 */
data class FlutterBootstrapContext(
    val schemaVersion: Int,
    val appName: String,
    val bootSource: String,
    val locale: String,
    val seedColorHex: String,
    val authState: String,
    val baseUrl: String,
    val initialRoute: String,
    val darkMode: Boolean,
    val headers: Map<String, String>,
    val flavorConfig: FlutterFlavorConfig,
    val cookieBean: FlutterCookieBean?,
    val shopSwitchBean: ShopSwitchBean?,
    val topNavigation: Map<String, Map<String, Any>>
)
