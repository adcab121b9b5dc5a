package com.norvovia.bean

import androidx.fragment.app.Fragment
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterFragmentFactory
import com.norvovia.flutter.navigation.FlutterPersonalFragment
import com.norvovia.ui.fragment.NativeMineFragment
import com.norvovia.ui.web.BaseWebViewFragment
import core.SessionStore
import core.ShopSessionStore

/**
 * A tab of the shop's decorated menu, as the backend gives it. [type] says which page it opens:
 * "1" the Flutter shop home, "27" the Flutter sort list (mall), "2" the personal centre, "6" short
 * video, anything else the web page at [link].
 */
data class RemoteMainBottomMenu(
    val id: String? = null,
    val type: String? = null,
    val title: String? = null,
    var link: String? = null,
    val defaultImg: String? = null,
    val focusImg: String? = null,
    val tag: Long = 0L,
) : MainBottomMenu() {

    override fun createFragment(): Fragment {
        val zbId = ShopSessionStore.zbId().orEmpty()
        return when (type) {
            "1" -> FlutterFragmentFactory.createCached(FlutterEngineManager.preloadHome(zbId))
            "27" -> FlutterFragmentFactory.createCached(FlutterEngineManager.preloadSortListHome(zbId))
            "2" -> if (SessionStore.useFlutterPersonalCenter()) FlutterPersonalFragment() else NativeMineFragment()
            "6" -> FlutterFragmentFactory.createCached(FlutterEngineManager.preload(SHORT_VIDEO_PAGE))
            else -> BaseWebViewFragment.newInstance(link.orEmpty())
        }
    }

    companion object {
        private val SHORT_VIDEO_PAGE = FlutterPageSpec("/shortVideo", "home_tab", mapOf("source" to "home_tab"))

        /**
         * Keeps the menus that name a page type; null stays null.
         */
        fun filterMenu(menus: List<RemoteMainBottomMenu>?): List<RemoteMainBottomMenu>? =
            menus?.filter { !it.type.isNullOrBlank() }

        /**
         * Makes each link that is a path on the site ("/goods/list") a full URL on [domain].
         */
        fun checkConfigLink(domain: String, menus: List<RemoteMainBottomMenu>) {
            for (menu in menus) {
                val link = menu.link?.trim()
                if (!link.isNullOrEmpty() && !link.contains("://")) {
                    menu.link = domain.removeSuffix("/") + "/" + link.removePrefix("/")
                }
            }
        }
    }
}
