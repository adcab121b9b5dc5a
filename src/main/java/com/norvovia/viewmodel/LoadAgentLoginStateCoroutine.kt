/*
 * Calls MineApi.checkAgentCenterAccountLogin for id and returns true only for a successful
 * response; a thrown exception or a null response gives false.
 */
package com.norvovia.viewmodel

import api.MineApi

class LoadAgentLoginStateCoroutine(private val id: String) {
    suspend fun load(): Boolean {
        val response = runCatching {
            MineApi.checkAgentCenterAccountLogin(id)
        }.getOrNull() ?: return false
        if (!response.isSuccess) {
            return false
        }
        return true
    }
}
