/*
 * Looks up the integral title for id through ZbApi.getIntegralBasic, returning null when integral
 * is disabled, the call throws or fails, or no data comes back.
 */
package com.norvovia.viewmodel

import api.ZbApi
import session.UserSession

class LoadIntegralTitleCoroutine(
    private val session: UserSession,
    private val id: String,
) {
    suspend fun load(): String? {
        if (!session.isIntegralEnabled()) {
            return null
        }
        // The request map sends id under the key zbId.
        val map = hashMapOf<String, Any>("zbId" to id)
        val resp = runCatching {
            ZbApi.getIntegralBasic(map)
        }.getOrNull() ?: return null
        if (!resp.isSuccess) {
            return null
        }
        return resp.dataBean?.title
    }
}
