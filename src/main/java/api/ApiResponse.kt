package api

import com.google.gson.reflect.TypeToken
import com.norvovia.utils.DoMainHostUtils
import com.norvovia.utils.HttpParamsUtils
import core.JsonUtils
import java.lang.reflect.Type
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Headers.Companion.toHeaders

/**
 * The backend's answer: [dataBean] is set when [isSuccess].
 */
class ApiResponse<T>(val isSuccess: Boolean, val msg: String? = null, val dataBean: T? = null)

/**
 * The app's one HTTP client, for the backend and for downloads.
 */
internal val httpClient = OkHttpClient()

/**
 * GETs [path] under the session's base URL with [params] as query and the session headers, and
 * reads the JSON answer with [dataType] as the type of dataBean. A request that cannot be made
 * or read gives a failed response with the reason in msg.
 */
internal suspend fun <T> request(path: String, params: Map<String, Any>, dataType: Type): ApiResponse<T> =
    withContext(Dispatchers.IO) {
        try {
            val url = (DoMainHostUtils.getDoMain() + path).toHttpUrl().newBuilder()
                .apply { params.forEach { (key, value) -> addQueryParameter(key, value.toString()) } }
                .build()
            val call = Request.Builder().url(url).headers(HttpParamsUtils.getHttpHeader().toHeaders()).build()
            httpClient.newCall(call).execute().use { response ->
                if (!response.isSuccessful) return@use ApiResponse(false, "HTTP ${response.code}")
                val type = TypeToken.getParameterized(ApiResponse::class.java, dataType).type
                JsonUtils.gson().fromJson<ApiResponse<T>>(response.body!!.string(), type)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponse(false, e.message ?: e.toString())
        }
    }
