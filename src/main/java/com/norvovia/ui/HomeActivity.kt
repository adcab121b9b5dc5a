/*
 * The home screen inflates its layout and passes lifecycle, resume, new-intent, keyboard and
 * fullscreen events to HomeBottomMenuHelper. Other Flutter calls go to a delegate bound to this
 * activity.
 */
package com.norvovia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.norvovia.R
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeHostDelegate

/**
 * The home screen: the tab pages above a bottom menu that HomeBottomMenuHelper runs.
 */
class HomeActivity : FragmentActivity(), FlutterBridgeHost {
    /**
     * Looks up the three views the helper uses in the inflated home layout.
     */
    class ActivityHomeBinding(val root: View) {
        val fragmentContainer: FrameLayout = root.findViewById(R.id.fragment_container)
        val bottomLine: View = root.findViewById(R.id.bottom_line)
        val bottomMenu: ComposeView = root.findViewById(R.id.bottom_menu)
    }

    /**
     * Inflated with no parent on first use; onCreate then sets it as the content view.
     */
    private val binding by lazy { ActivityHomeBinding(layoutInflater.inflate(R.layout.activity_home, null)) }
    /**
     * No page spec is known here, so goods-detail logging shows a null route.
     */
    private val flutterBridgeDelegate = FlutterBridgeHostDelegate(this) { null }

    lateinit var bottomMenuHelper: HomeBottomMenuHelper
        private set

    fun viewBinding(): ActivityHomeBinding = binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        bottomMenuHelper = HomeBottomMenuHelper(this)
        lifecycle.addObserver(bottomMenuHelper)
        // Reports on every insets pass whether the keyboard is shown. The insets are returned
        // unchanged so the child views still get them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            bottomMenuHelper.onImeVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()))
            insets
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        bottomMenuHelper.onHostPostResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bottomMenuHelper.onNewIntent()
    }

    override fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate = flutterBridgeDelegate

    /**
     * Overridden so that fullscreen video goes to the helper instead of the delegate's system-bar
     * handling.
     */
    override fun onFlutterHomeVideoFullscreen(active: Boolean) {
        bottomMenuHelper.onVideoFullscreenChanged(active)
    }
}
