/*
 * Builds the startup context given to a Flutter page from session state, app resources and the
 * page spec. It reads the device locale, the accent colour, the base URL, login state, headers and
 * cookie, and takes the flavor and top-navigation configs from their factories. The route
 * "/personal" takes a special path: a shop preselected on the native side replaces the current
 * shop, overrides the cookie's userId and brings a fixed toolbar.
 */
package com.norvovia.flutter.navigation

import core.SessionStore
import core.ShopSessionStore
import android.content.Context
import androidx.core.content.ContextCompat
import com.vzan.lib_base.bean.ShopSwitchBean
import com.norvovia.R as AppResourceIds
import com.norvovia.flutter.model.FlutterBootstrapContext
import com.norvovia.flutter.model.FlutterCookieBean
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.utils.HttpParamsUtils
import java.util.Locale

object FlutterBootstrapContextFactory {

    fun create(
        context: Context,
        pageSpec: FlutterPageSpec
    ): FlutterBootstrapContext {
        val locale = Locale.getDefault().toLanguageTag()
        val seedColor = ContextCompat.getColor(context, AppResourceIds.color.colorAccent)
        // The colour int is ARGB, so "%08X" prints all eight hex digits including alpha; opaque
        // red 0xFFFF0000 becomes "#FFFF0000".
        val seedColorHex = String.format("#%08X", seedColor)
        // A null base URL becomes empty, and one trailing slash is dropped, so a value ending in
        // "/api/" ends in "/api".
        val baseUrl = SessionStore.getBaseUrl().orEmpty()
            .ifBlank { "" }
            .removeSuffix("/")
        val useBootstrapShopSwitch = pageSpec.route == "/personal"
        val preselectedShopId = ShopSessionStore.getPreselectedShopId().orEmpty()
        val currentSelectedShop = ShopSessionStore.getSelectedShop()
        // 个人页优先使用原生侧预选的店铺
        val preselectedShopSwitch =
            if (!preselectedShopId.isNullOrBlank() && currentSelectedShop?.id != preselectedShopId) {
                ShopSwitchBean(id = preselectedShopId)
            } else {
                currentSelectedShop
            }
        return FlutterBootstrapContext(
            2,
            appName = context.getString(AppResourceIds.string.app_name),
            bootSource = pageSpec.source,
            locale = locale,
            seedColorHex = seedColorHex,
            authState = if (SessionStore.isLoggedIn()) "loggedIn" else "guest",
            baseUrl = baseUrl,
            initialRoute = pageSpec.route,
            false,
            headers = HttpParamsUtils.getHttpHeader(),
            flavorConfig = FlutterFlavorConfigFactory.create(),
            cookieBean = SessionStore.getCookie()?.let(FlutterCookieBean::from)?.let { cookieBean ->
                if (useBootstrapShopSwitch && preselectedShopId.isNotBlank()) {
                    cookieBean.copy(userId = preselectedShopId)
                } else {
                    cookieBean
                }
            },
            shopSwitchBean = if (useBootstrapShopSwitch) preselectedShopSwitch else currentSelectedShop,
            if (useBootstrapShopSwitch) {
                mapOf(
                    "scan" to mapOf("visible" to true, "position" to "right"),
                    "switchRoom" to mapOf(
                        "visible" to !SessionStore.isRoomSwitchHidden(),
                        "position" to "right"
                    ),
                    "settings" to mapOf("visible" to true, "position" to "right")
                )
            } else {
                FlutterTopNavigationConfigFactory.create()
            }
        )
    }
}
