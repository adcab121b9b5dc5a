package com.norvovia.ui

import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.utils.SiteInfoDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the saved theme colour and the cached remote menus of this shop and account.
 */
internal class MenuCacheLoader(private val helper: HomeBottomMenuHelper) :
    suspend () -> Pair<String?, List<RemoteMainBottomMenu>> {
    override suspend fun invoke(): Pair<String?, List<RemoteMainBottomMenu>> = withContext(Dispatchers.IO) {
        SiteInfoDataStore.getThemeColor() to (helper.getRemoteMenuDataCache() ?: emptyList())
    }
}
