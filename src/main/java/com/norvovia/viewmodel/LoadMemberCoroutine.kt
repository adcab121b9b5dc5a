/*
 * Loads member IntegralInfo for id from MineApi.getMember; disabled membership, a thrown call or
 * an unsuccessful response all return null.
 */
package com.norvovia.viewmodel

import api.MineApi
import model.IntegralInfo
import session.UserSession

class LoadMemberCoroutine(
    private val session: UserSession,
    private val id: String,
) {
    suspend fun load(): IntegralInfo? {
        // The id "75999" is rejected before any request is made.
        if (!session.isMemberEnabled() || id == "75999") {
            return null
        }

        val response = runCatching {
            MineApi.getMember(id)
        }.getOrNull() ?: return null
        if (!response.isSuccess) {
            return null
        }
        return response.dataBean
    }
}
