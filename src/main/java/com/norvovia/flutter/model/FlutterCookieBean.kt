package com.norvovia.flutter.model

/**
 * The session cookie for the Flutter side: the cookie text and the user it names.
 */
data class FlutterCookieBean(val cookie: String, val userId: String?) {
    companion object {
        /**
         * Reads a cookie header such as "token=abc; userId=u1".
         */
        fun from(cookie: String): FlutterCookieBean {
            val userId = cookie.split(';').map { it.trim().split('=', limit = 2) }
                .firstOrNull { it.size == 2 && it[0] == "userId" }?.get(1)
            return FlutterCookieBean(cookie, userId)
        }
    }
}
