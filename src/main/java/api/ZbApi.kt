package api

import com.norvovia.bean.IntegralBasicBean
import com.norvovia.bean.MainBottomMenuListBean

/**
 * The shop (zb) side of the backend.
 */
object ZbApi {
    suspend fun getMainBottomMenu(zbId: String): ApiResponse<MainBottomMenuListBean> =
        request("/zb/mainBottomMenu", mapOf("zbId" to zbId), MainBottomMenuListBean::class.java)

    /**
     * The shop's theme colour as text, e.g. "#FF3366".
     */
    suspend fun getThemeColor(zbId: String): ApiResponse<String> =
        request("/zb/themeColor", mapOf("zbId" to zbId), String::class.java)

    suspend fun getIntegralBasic(map: Map<String, Any>): ApiResponse<IntegralBasicBean> =
        request("/zb/integralBasic", map, IntegralBasicBean::class.java)
}
