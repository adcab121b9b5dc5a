/*
 * withBackend wraps each entry. It signs in from the session file and serves the data file on the
 * port named in that session's base_url. It stops the server even when the entry throws. home
 * reads the bottom menu's selection and the visible fragments once settle has let the main looper
 * and Compose go idle. flutterPage picks a page spec from the page property and prints the Flutter
 * fragment's text and its engine arguments.
 */
package com.norvovia

import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.ui.HomeActivity
import io.flutter.embedding.android.FlutterFragment
import java.io.File
import java.net.URI
import login.SignIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: plays the host's part only. It starts the backend stand-in from stubs/ at
 * the port of the session's base URL, signs in through the sign-in stand-in, opens a screen the
 * way the launcher does and prints what it shows.
 *   mvn -q test -Dtest=StartApp#home
 *   mvn -q test -Dtest=StartApp#flutterPage -Dpage=homePage|homePersonal|homeSortList
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun <T> withBackend(run: () -> T): T {
        // The session and data files can be swapped with -Dsession and -Ddata.
        val session = File(System.getProperty("session", "stubs/login/session.json"))
        SignIn.signIn(ApplicationProvider.getApplicationContext(), session)
        val port = URI(session.readText().substringAfter("\"base_url\"").substringAfter('"').substringBefore('"')).port
        val server = BackendServer(File(System.getProperty("data", "stubs/backend/data.json")), port).start()
        try {
            return run()
        } finally {
            server.stop()
        }
    }

    /**
     * Alternates twenty main-looper drains with 50 ms sleeps, about one second in all, so
     * background loads can post their results before Compose is waited on.
     */
    private fun settle() {
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        compose.waitForIdle()
    }

    @Test
    fun home() = withBackend {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        val helper = activity.bottomMenuHelper
        // The selection is either a remote entry with a title or a local one with a name; null
        // means nothing is selected yet.
        val selected = when (val menu = helper.currentMenuState().value) {
            is RemoteMainBottomMenu -> menu.title
            is LocalMainBottomMenu -> menu.name
            null -> null
        }
        val shown = activity.supportFragmentManager.fragments.filter { it.isVisible }
        println("HomeActivity bottom menu:\n" + compose.onRoot().printToString())
        println("selected tab: $selected")
        // A view that is a TextView prints its text; any other view prints itself.
        shown.forEach { println("page shown: ${it.tag} (${it.javaClass.simpleName}: ${(it.view as? android.widget.TextView)?.text ?: it.view})") }
        println("bottom menu visible: ${activity.viewBinding().bottomMenu.visibility == View.VISIBLE}")
    }

    @Test
    fun flutterPage() = withBackend {
        // Any page value other than the two named ones opens the home page.
        val spec = when (System.getProperty("page", "homePage")) {
            "homePersonal" -> FlutterPageSpecs.homePersonal()
            "homeSortList" -> FlutterPageSpecs.homeSortList("12", "u1")
            else -> FlutterPageSpecs.homePage("12", "u1")
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val activity = Robolectric.buildActivity(FlutterHostActivity::class.java, FlutterHostActivity.createIntent(context, spec)).setup().get()
        // single fails unless the host holds exactly one fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as FlutterFragment
        println("FlutterHostActivity page: ${(fragment.view as android.widget.TextView).text}")
        println("engine ${fragment.cachedEngineId} started with: ${fragment.flutterEngine?.dartEntrypointArgs}")
    }
}
