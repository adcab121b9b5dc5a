/*
 * Assembles the fixed release flavor configuration for Flutter, where only the live web home
 * address and the chat web address are derived. Every constructor argument is positional, so their
 * order must match the FlutterFlavorConfig parameters exactly; inserting or swapping one shifts
 * every later value.
 */
package com.norvovia.flutter.navigation

import core.SessionStore
import com.norvovia.flutter.model.FlutterFlavorConfig

object FlutterFlavorConfigFactory {

    fun create(): FlutterFlavorConfig {
        val liveWebBaseUrl = "https://live-cptapi.corp.example".removeSuffix("/")
        // 保证 Web 基址以 /home 结尾
        val liveWebHomeBaseUrl = if (liveWebBaseUrl.endsWith("/home")) {
            liveWebBaseUrl
        } else {
            "$liveWebBaseUrl/home"
        }
        val chatUrl = SessionStore.getBaseUrl().orEmpty()
        // A blank or missing session base URL falls back to the fixed chat address.
        val chatWebUrl = chatUrl.takeIf { it.isNotBlank() } ?: "https://wx.corp.example"
        return FlutterFlavorConfig(
            "sampleshopProd",
            "release",
            "com.sampleshop.tool",
            "26.09.20",
            false,
            "prod_",
            "https://liveapi.corp.example",
            "https://live.corp.example/guide_pages/live_pages/slidingBlock/index.html?app=demolive&phone=",
            "https://wx.partner.example",
            "https://upgrade.corp.example",
            "https://live-gw.corp.example",
            "https://liveauth.corp.example",
            "https://live-liveapi.corp.example",
            "https://wx.corp.example",
            "https://wx.corp.example",
            "https://live-cptapi.corp.example",
            "https://shop.corp.example",
            "https://scrm.corp.example",
            "https://zhibo-api.corp.example",
            "https://live-gw.corp.example",
            "https://live-play.corp.example",
            "https://live-play.corp.example",
            "https://bill.corp.example",
            "https://live-interface.partner.example",
            "https://live-cptapi.corp.example/yxapi",
            liveWebHomeBaseUrl,
            "https://ypgw.corp.example",
            "sampleshopApp",
            chatWebUrl
        )
    }
}
