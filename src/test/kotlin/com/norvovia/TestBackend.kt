package com.norvovia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import login.SignIn
import org.robolectric.shadows.ShadowLooper

/**
 * The backend stand-in on a free port, serving [data] (and [files] under /files/), with a session
 * signed in against it: token t1, account a1, shop 12, local menu, changed by [session].
 */
class TestBackend(data: String, session: Map<String, Any?> = emptyMap(), files: Map<String, String> = emptyMap()) {
    val dir: File = Files.createTempDirectory("backend").toFile()
    val dataFile = File(dir, "data.json").apply { writeText(data) }
    val server = BackendServer(dataFile, 0).start()

    init {
        files.forEach { (name, text) -> File(dir, "files/$name").apply { parentFile.mkdirs() }.writeText(text) }
        signIn(
            mapOf(
                "session_token" to "t1", "account_key" to "a1", "zb_id" to "12",
                "base_url" to "http://127.0.0.1:${server.port}/", "cookie" to "token=t1; userId=u1",
                "selected_shop" to mapOf("id" to "12"), "bottom_navi_setting" to mapOf("openDecoration" to false)
            ) + session
        )
    }

    val url = "http://127.0.0.1:${server.port}"

    fun signIn(session: Map<String, Any?>) {
        SignIn.signIn(context(), Gson().toJsonTree(session).asJsonObject)
    }

    companion object {
        fun context(): Context = ApplicationProvider.getApplicationContext()

        /** Runs the main looper, with time for IO threads, until [done]. */
        fun waitUntil(done: () -> Boolean) {
            repeat(250) {
                ShadowLooper.idleMainLooper()
                if (done()) return
                Thread.sleep(20)
            }
            throw AssertionError("condition not met in 5 s")
        }
    }
}
