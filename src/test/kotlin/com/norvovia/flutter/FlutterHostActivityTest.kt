package com.norvovia.flutter

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvovia.TestBackend
import com.norvovia.flutter.bridge.FlutterHomeTopicSubscriptionRequest
import com.norvovia.flutter.bridge.FlutterHomeTopicSubscriptionResult
import com.norvovia.flutter.model.FlutterNativePageRequest
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.ui.HomeActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FlutterHostActivityTest {
    /**
     * These values are added to TestBackend's default session; the personal page test reads both
     * of them.
     */
    private val backend = TestBackend("{}", mapOf("preselected_shop_id" to "88", "room_switch_hidden" to true))

    @After
    fun tearDown() = backend.server.stop()

    private fun open(spec: FlutterPageSpec): ActivityController<FlutterHostActivity> =
        Robolectric.buildActivity(FlutterHostActivity::class.java, FlutterHostActivity.createIntent(TestBackend.context(), spec)).setup()

    private fun FlutterHostActivity.page() = supportFragmentManager.findFragmentByTag("flutter_host_fragment") as FlutterFragment

    private fun FlutterHostActivity.bootstrap(): JsonObject =
        JsonParser.parseString(page().flutterEngine!!.dartEntrypointArgs.single()).asJsonObject

    @Test
    fun aPageShowsOnItsOwnEngineStartedWithTheBootstrapContext() {
        val controller = open(FlutterPageSpecs.homePage("12", "u1"))
        val activity = controller.get()
        val page = activity.page()
        assertEquals("/home", (page.view as android.widget.TextView).text)
        val context = activity.bootstrap()
        assertEquals("Norvovia", context["appName"].asString)
        assertEquals(Locale.getDefault().toLanguageTag(), context["locale"].asString)
        assertEquals("#FFE53935", context["seedColorHex"].asString)
        // The page reports loggedIn because token t1 is saved.
        assertEquals("loggedIn", context["authState"].asString)
        assertEquals(backend.url, context["baseUrl"].asString)
        assertEquals("t1", context["headers"].asJsonObject["token"].asString)
        // baseUrl has the saved base URL's trailing slash removed, while chatWebUrl keeps it.
        assertEquals(backend.url + "/", context["flavorConfig"].asJsonObject["chatWebUrl"].asString)
        // The spec's shop 12 and user u1 fill shopSwitchBean and cookieBean.
        assertEquals("12", context["shopSwitchBean"].asJsonObject["id"].asString)
        assertEquals("u1", context["cookieBean"].asJsonObject["userId"].asString)
        assertFalse(context["topNavigation"].asJsonObject["settings"].asJsonObject["visible"].asBoolean)

        // a result for a launch from the page comes back through the fragment to the engine
        val engine = page.flutterEngine!!
        // Starts an activity for a result and feeds a reply back, to check that the engine
        // receives it as its last activity result, with code and data intact.
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), 7)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("picked", "a.png"))
        assertEquals(Activity.RESULT_OK, engine.lastActivityResult!!.second)
        assertEquals("a.png", engine.lastActivityResult!!.third!!.getStringExtra("picked"))

        // Destroying the activity must also destroy the engine and remove it from the cache, so a
        // page's engine lives only as long as its host.
        controller.pause().stop().destroy()
        assertTrue(engine.isDestroyed)
        assertFalse(FlutterEngineCache.getInstance().contains(page.cachedEngineId!!))
    }

    @Test
    fun thePersonalPageGetsThePreselectedShopAndItsToolbar() {
        val context = open(FlutterPageSpecs.homePersonal()).get().bootstrap()
        // homePersonal takes no ids, so both the shop id and the cookie user id come from
        // preselected shop 88.
        assertEquals("88", context["shopSwitchBean"].asJsonObject["id"].asString)
        assertEquals("88", context["cookieBean"].asJsonObject["userId"].asString)
        val toolbar = context["topNavigation"].asJsonObject
        assertTrue(toolbar["scan"].asJsonObject["visible"].asBoolean)
        // Scan is shown, while switchRoom is hidden, matching the room_switch_hidden value saved
        // above.
        assertFalse(toolbar["switchRoom"].asJsonObject["visible"].asBoolean)
    }

    /**
     * Building the activity with no spec in its intent must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun withoutAPageSpecTheActivityFails() {
        Robolectric.buildActivity(FlutterHostActivity::class.java).setup()
    }

    @Test
    fun theBridgeClosesOpensPagesAndAnswersSubscriptions() {
        val activity = open(FlutterPageSpecs.homeSortList("12")).get()
        // Opening a native page by class name starts that class with the request's map entries as
        // extras.
        activity.onFlutterOpenNativePage(FlutterNativePageRequest(HomeActivity::class.java.name, mapOf("from" to "flutter")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("flutter", intent.getStringExtra("from"))
        var result: FlutterHomeTopicSubscriptionResult? = null
        activity.onFlutterHomeTopicSubscribe(FlutterHomeTopicSubscriptionRequest("t9", true)) { result = it }
        // While the session is logged in, the subscribe request for topic t9 comes back as a
        // success.
        assertEquals(FlutterHomeTopicSubscriptionResult("t9", true, true), result)
        // Saving an empty token logs the session out, and the same request then fails.
        backend.signIn(mapOf("session_token" to ""))
        activity.onFlutterHomeTopicSubscribe(FlutterHomeTopicSubscriptionRequest("t9", true)) { result = it }
        assertFalse(result!!.success)
        // A close request from Flutter finishes the host activity.
        activity.onFlutterCloseRequested()
        assertTrue(activity.isFinishing)
    }
}
