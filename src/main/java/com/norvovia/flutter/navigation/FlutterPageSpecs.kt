/*
 * Factory methods for the page specs of the home, personal and sort-list Flutter routes. Every
 * extra is a string, so showBack travels as "true" or "false".
 */
package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterPageSpec

object FlutterPageSpecs {

    fun homePage(
        zbId: String = "",
        userId: String = "",
        showBack: Boolean = true
    ): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/home",
            source = "home_tab",
            extras = mapOf(
                "source" to "home_tab",
                "zbId" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString()
            )
        )
    }

    /**
     * Route "/personal" is the one FlutterBootstrapContextFactory treats specially, applying the
     * preselected shop and the fixed toolbar.
     */
    fun homePersonal(): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/personal",
            source = "home_tab",
            extras = mapOf(
                "source" to "home_tab",
                "showBack" to "false"
            )
        )
    }

    /**
     * Same extras as homePage; only the route differs.
     */
    fun homeSortList(
        zbId: String = "",
        userId: String = "",
        showBack: Boolean = true
    ): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/sortlist",
            source = "home_tab",
            extras = mapOf(
                "source" to "home_tab",
                "zbId" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString()
            )
        )
    }
}
