package com.norvovia.utils

import core.SessionStore
import core.ShopSessionStore

object HttpParamsUtils {
    /**
     * The headers every backend request carries; values not saved in the session are left out.
     */
    fun getHttpHeader(): Map<String, String> = listOfNotNull(
        "token" to SessionStore.sessionToken(),
        "accountKey" to SessionStore.accountKey(),
        ShopSessionStore.zbId()?.let { "zbId" to it },
        SessionStore.getCookie()?.let { "Cookie" to it },
    ).filter { it.second.isNotEmpty() }.toMap()
}
