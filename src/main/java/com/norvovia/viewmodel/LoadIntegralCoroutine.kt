/*
 * Fetches IntegralInfo for id from MineApi.getIntegral, but only when the session enables
 * integral.
 */
package com.norvovia.viewmodel

import api.MineApi
import model.IntegralInfo
import session.UserSession

class LoadIntegralCoroutine(
    private val session: UserSession,
    private val id: String,
) {
    suspend fun load(): IntegralInfo? {
        if (!session.isIntegralEnabled()) {
            return null
        }

        // runCatching turns a thrown call into null, so every failure path returns null.
        val resp = runCatching {
            MineApi.getIntegral(id)
        }.getOrNull() ?: return null
        if (!resp.isSuccess) {
            return null
        }
        return resp.dataBean
    }
}
