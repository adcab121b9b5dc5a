/*
 * Each call GETs a /mine path with the user id as the "id" query parameter through request, so a
 * network or parse failure comes back as a failed ApiResponse, not an exception.
 */
package api

import model.IntegralInfo

/**
 * The member side of the backend, asked by user id.
 */
object MineApi {
    suspend fun getIntegral(id: String): ApiResponse<IntegralInfo> =
        request("/mine/integral", mapOf("id" to id), IntegralInfo::class.java)

    suspend fun getMember(id: String): ApiResponse<IntegralInfo> =
        request("/mine/member", mapOf("id" to id), IntegralInfo::class.java)

    suspend fun getMemberLevels(id: String): ApiResponse<IntegralInfo> =
        request("/mine/memberLevels", mapOf("id" to id), IntegralInfo::class.java)

    /**
     * With Any as the data type, Gson leaves dataBean untyped.
     */
    suspend fun checkAgentCenterAccountLogin(id: String): ApiResponse<Any> =
        request("/mine/agentLogin", mapOf("id" to id), Any::class.java)
}
