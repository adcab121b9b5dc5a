package com.norvovia.utils

import core.SessionStore

object DoMainHostUtils {
    /**
     * The host that web links of this session belong to: its base URL without a trailing slash.
     */
    fun getDoMain(): String = SessionStore.getBaseUrl().orEmpty().removeSuffix("/")
}
