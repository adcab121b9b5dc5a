/*
 * Loads member-level IntegralInfo for id from MineApi.getMemberLevels under the same guards as
 * LoadMemberCoroutine, returning null on every failure path.
 */
package com.norvovia.viewmodel

import api.MineApi
import model.IntegralInfo
import session.UserSession

class LoadMemberLevelsCoroutine(
    private val session: UserSession,
    private val id: String,
) {
    suspend fun load(): IntegralInfo? {
        if (!session.isMemberEnabled() || id == "75999") {
            return null
        }
        // A thrown exception becomes null here, so callers never see it.
        val response = runCatching {
            MineApi.getMemberLevels(id)
        }.getOrNull() ?: return null
        if (!response.isSuccess) {
            return null
        }
        return response.dataBean
    }
}
