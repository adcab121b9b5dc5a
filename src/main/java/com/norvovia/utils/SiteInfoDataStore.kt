package com.norvovia.utils

import core.AppContext
import android.content.Context

/**
 * Site settings kept between starts: the server's theme colour.
 */
object SiteInfoDataStore {
    private fun prefs() = AppContext.get().getSharedPreferences("site_info", Context.MODE_PRIVATE)

    fun saveThemeColor(color: String) {
        prefs().edit().putString("theme_color", color).apply()
    }

    fun getThemeColor(): String? = prefs().getString("theme_color", null)
}
