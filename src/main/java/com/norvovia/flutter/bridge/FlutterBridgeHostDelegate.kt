package com.norvovia.flutter.bridge

import android.content.Intent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.norvovia.flutter.model.FlutterNativePageRequest
import com.norvovia.flutter.model.FlutterPageSpec
import core.AppLog
import core.SessionStore
import util.ToastUtils

/**
 * What a Flutter host does for its pages' calls; [pageSpecProvider] gives the page shown, if any.
 */
class FlutterBridgeHostDelegate(
    private val host: FragmentActivity,
    private val pageSpecProvider: () -> FlutterPageSpec?
) {
    fun flutterHomeComponentCapabilities(): Set<String> =
        setOf("close", "openNativePage", "login", "topicSubscribe", "videoFullscreen", "goodsDetailReady")

    fun getFlutterBridgeActivity(): FragmentActivity = host

    fun onFlutterCloseRequested() {
        host.finish()
    }

    fun onFlutterGoodsDetailContentReady() {
        AppLog.log(TAG, "goods detail ready on ${pageSpecProvider()?.route}")
    }

    /**
     * Following a topic needs a signed-in user; a guest is asked to sign in and gets a failure.
     */
    fun onFlutterHomeTopicSubscribe(
        request: FlutterHomeTopicSubscriptionRequest,
        callback: (FlutterHomeTopicSubscriptionResult) -> Unit
    ) {
        if (!SessionStore.isLoggedIn()) {
            onFlutterRequestLogin("topic")
            callback(FlutterHomeTopicSubscriptionResult(request.topicId, false, false))
            return
        }
        callback(FlutterHomeTopicSubscriptionResult(request.topicId, true, request.subscribe))
    }

    /**
     * Fullscreen video hides the system bars; leaving it shows them again.
     */
    fun onFlutterHomeVideoFullscreen(active: Boolean) {
        val controller = WindowCompat.getInsetsController(host.window, host.window.decorView)
        if (active) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    fun onFlutterOpenNativePage(request: FlutterNativePageRequest) {
        val intent = Intent().setClassName(host, request.page)
        request.arguments.forEach { (key, value) -> intent.putExtra(key, value) }
        host.startActivity(intent)
    }

    /**
     * The login page lies outside this code: the user is told to sign in.
     */
    fun onFlutterRequestLogin(reason: String?) {
        AppLog.log(TAG, "login requested: $reason")
        ToastUtils.show("请先登录")
    }

    private companion object {
        const val TAG = "FlutterBridgeHostDelegate"
    }
}
