/*
 * Checks the home screen's bottom menu when the backend supplies menus for shops 12 and 13. The
 * tests follow a list from the backend into the helper's menu flow, selected state and theme
 * colour. They also check what it leaves behind: a preference cache, Flutter engines in
 * FlutterEngineCache, and tagged fragments. Later steps cover switching tabs, a reload through a
 * new intent, a restart with the server stopped, and a shop switch through sign-in.
 */
package com.norvovia.ui

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.norvovia.TestBackend
import com.norvovia.TestBackend.Companion.waitUntil
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.utils.SiteInfoDataStore
import com.vzan.lib_base.bean.MessageEvent
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import iconfont.RemixFontLoader
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeRemoteMenuTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Wraps the given menu objects into the {"menus": [...]} shape that the backend data uses.
     */
    private fun menus(vararg menus: String) = """{"menus": [${menus.joinToString(",")}]}"""
    /**
     * The four entries cover four icon sources: remix names, with a separate focused name, an app
     * font name, a network image, and an unknown remix name. The image URL points at port 1, where
     * no image can load.
     */
    private val shop = """{"id":"1","type":"1","title":"店铺","defaultImg":"ri-store-2-line","focusImg":"ri-store-2-fill"}"""
    private val mall = """{"id":"2","type":"27","title":"分类","defaultImg":"home"}"""
    private val web = """{"id":"3","type":"5","title":"活动","link":"/act","defaultImg":"https://127.0.0.1:1/a.png"}"""
    private val video = """{"id":"4","type":"6","title":"视频","defaultImg":"ri-nope"}"""
    /**
     * Shop 12 gets the given menus and theme colour, while shop 13 always has two menus and no
     * colour.
     */
    private fun data(menus12: String, color: String) =
        """{"mainBottomMenu": {"12": $menus12, "13": ${menus("""{"id":"9","type":"1","title":"新店"}""", mall)}}, "themeColor": {"12": "$color"}}"""

    /**
     * The fifth menu has an empty type and is dropped, so the tests expect four titles.
     */
    private val backend = TestBackend(
        data(menus(shop, mall, web, video, """{"id":"5","type":"","title":"坏"}"""), "#FF3366"),
        mapOf("bottom_navi_setting" to mapOf("openDecoration" to true))
    )
    private lateinit var controller: ActivityController<HomeActivity>

    /**
     * Unlike the local test, start does not wait, because each test waits for its own menu state.
     */
    private fun start(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return controller.get()
    }

    private fun HomeActivity.titles() =
        bottomMenuHelper.mMenusFlow.value.map { (it as RemoteMainBottomMenu).title }

    private fun HomeActivity.selected() = bottomMenuHelper.currentMenuState().value as RemoteMainBottomMenu?

    @After
    fun tearDown() {
        // No initialization guard is needed because every test calls start().
        controller.pause().stop().destroy()
        backend.server.stop()
    }

    @Test
    fun serverMenusShowWithTheirIconsThemeColourAndPreloadedEngines() {
        val activity = start()
        // The menus and the colour are published separately, so the test waits for both; "#FF3366"
        // with full alpha becomes Color(0xFFFF3366).
        waitUntil { activity.titles().size == 4 && activity.bottomMenuHelper.mRemoteThemeColorState.value == Color(0xFFFF3366) }
        assertEquals(listOf("店铺", "分类", "活动", "视频"), activity.titles())
        assertEquals("#FF3366", SiteInfoDataStore.getThemeColor())
        assertEquals("1", activity.selected()!!.id)
        // The relative link "/act" is resolved against the backend's base URL.
        assertEquals(backend.url + "/act", (activity.bottomMenuHelper.mMenusFlow.value[2] as RemoteMainBottomMenu).link)
        // The full list is cached in a preference file named for shop "12" and "a1", under the key
        // "data".
        val cache = activity.getSharedPreferences("remote_main_menu_data_12_a1", Context.MODE_PRIVATE).getString("data", "")
        assertTrue(cache!!.contains("视频"))
        // icons: remix glyph (focusImg when selected), app font, network image, unknown names fall back
        compose.onNode(hasText("店铺")).assert(hasText(RemixFontLoader.find("ri-store-2-fill")!!))
        compose.onNode(hasText("分类")).assert(hasText("\u2302"))
        compose.onNode(hasText("活动")).assert(hasContentDescription("活动"))
        compose.onNode(hasText("视频")).assert(hasText("\u2197"))
        // the type 1 page is the shop's cached home engine; the type 27 page is pre-added hidden
        val page = activity.bottomMenuHelper.currentFragment() as FlutterFragment
        assertEquals("/home", page.flutterEngine!!.initialRoute)
        assertTrue((page.flutterEngine!!.plugins.get(ShortVideoVisibilityPlugin::class.java) as ShortVideoVisibilityPlugin).isVisible)
        val mall = activity.supportFragmentManager.findFragmentByTag("MenuFlutterFragment2") as FlutterFragment
        assertTrue(mall.isHidden)
        // The hidden page's engine id must equal the one built from the sort-list page spec for
        // shop 12 without a back button, and that engine must be in the cache.
        assertEquals(FlutterPageSpecs.homeSortList("12", showBack = false).fragmentEngineId(), mall.cachedEngineId)
        assertTrue(FlutterEngineCache.getInstance().contains(mall.cachedEngineId!!))
    }

    @Test
    fun aChangedListKeepsTheSelectedIdAndTheCacheShowsWhileTheBackendIsDown() {
        val activity = start()
        waitUntil { activity.titles().size == 4 && SiteInfoDataStore.getThemeColor() == "#FF3366" }
        compose.onNodeWithText("活动").performClick()
        waitUntil { activity.bottomMenuHelper.currentFragment()?.isVisible == true && activity.selected()!!.id == "3" }
        // a web page loaded more than 10 minutes ago is refreshed when the user comes back to it
        val webPage = activity.bottomMenuHelper.currentFragment() as BaseWebViewFragment
        compose.onNodeWithText("视频").performClick()
        // Sets the page's load time 11 minutes back, past the 10-minute limit, while another tab
        // is showing.
        BaseWebViewFragment::class.java.getDeclaredField("loadTime").apply { isAccessible = true }
            .setLong(webPage, System.currentTimeMillis() - 11 * 60_000)
        compose.onNodeWithText("活动").performClick()
        // Coming back to the page reloaded it, so its last load time is within the past minute.
        assertTrue(System.currentTimeMillis() - webPage.lastLoadTime() < 60_000)

        // The new list reorders the tabs so that the web menu with id 3 moves from index 2 to
        // index 1, and it gives an empty colour.
        backend.dataFile.writeText(data(menus("""{"id":"7","type":"5","title":"新品","link":"https://x.example/n"}""", web, shop), ""))
        controller.newIntent(Intent())
        waitUntil { activity.titles() == listOf("新品", "活动", "店铺") }
        // Selection follows the id and not the position.
        assertEquals("3", activity.selected()!!.id)
        // An empty theme colour keeps the colour already in use.
        assertEquals(Color(0xFFFF3366), activity.bottomMenuHelper.mRemoteThemeColorState.value)

        // With the server down, a fresh activity can only get the new list from the cache saved on
        // the last load.
        backend.server.stop()
        controller.pause().stop().destroy()
        val again = start()
        waitUntil { again.titles() == listOf("新品", "活动", "店铺") }
    }

    @Test
    fun shopSwitchReloadsAndAFlutterTabChosenWhilePausedWaitsForResume() {
        val activity = start()
        waitUntil { activity.titles().size == 4 }
        // A request for shop 12 and "a1" counts as valid until the session switches to shop 13,
        // after which its answer would be stale.
        assertTrue(MenuRequestGuard.isStillValid("12", activity.bottomMenuHelper, "a1"))
        backend.signIn(mapOf("zb_id" to "13"))
        assertFalse(MenuRequestGuard.isStillValid("12", activity.bottomMenuHelper, "a1"))
        waitUntil { activity.titles() == listOf("新店", "分类") }
        controller.pause()
        // A tab picked by name while the activity is paused does not change the selection until
        // the activity is resumed.
        EventBus.getDefault().post(MessageEvent(655377, "MallMain"))
        assertEquals("9", activity.selected()!!.id)
        controller.resume()
        waitUntil { activity.selected()!!.id == "2" && activity.bottomMenuHelper.currentFragment()?.isVisible == true }
        // the keyboard over a Flutter tab hides the bottom menu, and hiding it shows the menu again
        val root = activity.viewBinding().root
        // With a Flutter tab showing, the keyboard inset hides the bottom menu; the local test
        // shows the opposite over a native page.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build())
        assertEquals(View.GONE, activity.viewBinding().bottomMenu.visibility)
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build())
        assertEquals(View.VISIBLE, activity.viewBinding().bottomMenu.visibility)
    }
}
