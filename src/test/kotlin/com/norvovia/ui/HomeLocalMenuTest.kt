/*
 * Checks the home screen's bottom menu when the backend data holds no menus, so the activity falls
 * back to its built-in local tabs. Each test builds HomeActivity with Robolectric, drives it
 * through taps, EventBus posts, session changes, window insets or lifecycle calls, and then
 * inspects the helper's menu state and the fragments in the activity's fragment manager. Page
 * changes are posted, so the tests poll with waitUntil or idle the main looper before asserting.
 * tearDown winds the activity down and stops the backend server.
 */
package com.norvovia.ui

import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.norvovia.TestBackend
import com.norvovia.TestBackend.Companion.waitUntil
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.fragment.NativeHomeFragment
import com.norvovia.ui.fragment.NativeMineFragment
import com.vzan.lib_base.bean.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeLocalMenuTest {
    /**
     * An empty rule starts no activity of its own, so Compose queries find the content of
     * whichever activity Robolectric has built.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend("{}")
    /**
     * Set only by start() or by a test that builds the activity itself, so tearDown checks that it
     * was initialized.
     */
    private lateinit var controller: ActivityController<HomeActivity>

    private fun start(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // setup() returns before the first menu page is shown, so this polls until the current
        // fragment is visible.
        waitUntil { controller.get().currentFragment()?.isVisible == true }
        return controller.get()
    }

    private fun HomeActivity.currentFragment(): Fragment? = bottomMenuHelper.currentFragment()

    @After
    fun tearDown() {
        // Runs the lifecycle down in order and is skipped if the test failed before any activity
        // was built.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        backend.server.stop()
    }

    @Test
    fun startsWithLocalTabsAndTheFirstShown() {
        val activity = start()
        assertTrue(activity.lifecycle.currentState == Lifecycle.State.RESUMED)
        compose.onNodeWithText("商城").assertExists()
        compose.onNodeWithText("我的").assertExists()
        // The cast throws if the selected menu is null or not a local one.
        val menu = activity.bottomMenuHelper.currentMenuState().value as LocalMainBottomMenu
        assertEquals(LocalMainBottomMenu.LocalMenuType.Home, menu.menuType)
        val fragment = activity.currentFragment()!!
        assertTrue(fragment is NativeHomeFragment)
        // The expected tag reads as "Menu", the fragment's class name and the menu type, joined.
        assertEquals("MenuNativeHomeFragmentHome", fragment.tag)
        assertEquals(View.VISIBLE, activity.viewBinding().bottomMenu.visibility)
        assertTrue(HomeBottomMenuHelper.isTabNameAvailable("ShopMain"))
        assertFalse(HomeBottomMenuHelper.isTabNameAvailable("nope"))
    }

    @Test
    fun tappingATabShowsItsPageAddedOnceAndHidesTheOthers() {
        val activity = start()
        val home = activity.currentFragment()!!
        compose.onNodeWithText("我的").performClick()
        waitUntil { activity.currentFragment() is NativeMineFragment }
        // Idling lets the hide transaction for the home page finish before isHidden is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.currentFragment()!!.isVisible)
        assertTrue(home.isHidden)
        compose.onNodeWithText("首页").performClick()
        // The identity check shows that returning to Home reuses the first instance rather than
        // creating a new one.
        waitUntil { activity.currentFragment() === home && home.isVisible }
        // Only Home and Mine were opened, so two fragments show that pages are added once and then
        // hidden or shown.
        assertEquals(2, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun aTabIsSelectedByNameAndHomeComesBackToTheTop() {
        val activity = start()
        val context = TestBackend.context()
        // Puts a second activity over the home screen, so the test can check whether selecting a
        // tab finishes it.
        val above = Robolectric.buildActivity(FlutterHostActivity::class.java,
            FlutterHostActivity.createIntent(context, FlutterPageSpecs.homePage("12"))).setup().get()
        // An event with code 655377 and an unknown tab name changes nothing: Home stays selected
        // and the activity above stays open.
        EventBus.getDefault().post(MessageEvent(655377, "nope"))
        assertTrue(activity.currentFragment() is NativeHomeFragment)
        assertFalse(above.isFinishing)
        // A known name switches the tab and finishes the activity above, bringing the home screen
        // back to the top.
        EventBus.getDefault().post(MessageEvent(655377, "MallMain"))
        waitUntil { activity.currentFragment() is MallMainFragment }
        assertTrue(above.isFinishing)
    }

    @Test
    fun aSessionChangeClearsTheMenuPagesAndReloads() {
        val activity = start()
        val oldHome = activity.currentFragment()!!
        // A new session token makes the activity drop its pages and load the menu again, so the
        // test waits for a visible page that is not the old one.
        backend.signIn(mapOf("session_token" to "t2"))
        waitUntil { activity.currentFragment()?.isVisible == true && activity.currentFragment() !== oldHome }
        assertFalse(oldHome.isAdded)
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        // An empty token removes every page and leaves no menu selected.
        backend.signIn(mapOf("session_token" to ""))
        waitUntil { activity.supportFragmentManager.fragments.isEmpty() }
        ShadowLooper.idleMainLooper()
        assertNull(activity.bottomMenuHelper.currentMenuState().value)
    }

    @Test
    fun videoFullscreenHidesTheMenuAndTheKeyboardOnlyOverFlutter() {
        val activity = start()
        val binding = activity.viewBinding()
        // Starting from INVISIBLE shows that leaving fullscreen restores the line's earlier
        // visibility instead of forcing VISIBLE.
        binding.bottomLine.visibility = View.INVISIBLE
        val ime = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build()
        ViewCompat.dispatchApplyWindowInsets(binding.root, ime)
        // The keyboard is up but a native page is showing, so the menu stays visible.
        assertEquals(View.VISIBLE, binding.bottomMenu.visibility)
        activity.onFlutterHomeVideoFullscreen(true)
        assertEquals(View.GONE, binding.bottomMenu.visibility)
        assertEquals(View.GONE, binding.bottomLine.visibility)
        activity.onFlutterHomeVideoFullscreen(false)
        assertEquals(View.VISIBLE, binding.bottomMenu.visibility)
        assertEquals(View.INVISIBLE, binding.bottomLine.visibility)
    }

    @Test
    fun aLostPageIsRestoredOnComingBackAfter30Seconds() {
        val activity = start()
        val lost = activity.currentFragment()!!
        // The activity is paused first so that the page is removed while the helper has a pause
        // time recorded.
        controller.pause()
        activity.supportFragmentManager.beginTransaction().remove(lost).commitNow()
        // Moves the pause time 31 000 ms into the past, beyond the 30 s after which resuming
        // restores a page that has gone.
        HomeBottomMenuHelper::class.java.getDeclaredField("mPauseTime").apply { isAccessible = true }
            .setLong(activity.bottomMenuHelper, System.currentTimeMillis() - 31_000)
        controller.resume()
        waitUntil { activity.currentFragment()?.isVisible == true }
        // A different NativeHomeFragment instance shows that the page was created again rather
        // than found.
        assertNotSame(lost, activity.currentFragment())
        assertTrue(activity.currentFragment() is NativeHomeFragment)
    }

    @Test
    fun nothingLoadsWithoutASessionToken() {
        backend.signIn(mapOf("session_token" to ""))
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // There is no condition to wait on here, so the test idles five times with 20 ms pauses,
        // about 100 ms, to give any load time to run.
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertSame(null, controller.get().bottomMenuHelper.currentMenuState().value)
    }
}
