package com.norvovia.ui

import core.SessionStore

internal object MenuRequestGuard {
    /**
     * True while the shop (zbId) and account key are the ones the request started with.
     */
    fun isStillValid(sourceId: String, helper: HomeBottomMenuHelper, accountKey: String): Boolean =
        (helper.zbId() ?: "") == sourceId && SessionStore.accountKey() == accountKey
}
