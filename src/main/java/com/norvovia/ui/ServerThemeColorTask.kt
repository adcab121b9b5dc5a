package com.norvovia.ui

import api.ZbApi
import core.ShopSessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the backend for the shop's theme colour; null when it has none or the request fails.
 */
internal class ServerThemeColorTask : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        ZbApi.getThemeColor(ShopSessionStore.zbId().orEmpty()).dataBean
}
