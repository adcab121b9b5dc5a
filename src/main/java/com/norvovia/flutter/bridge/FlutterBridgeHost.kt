/*
 * Lets an activity answer Flutter page calls by handing out a FlutterBridgeHostDelegate. Each
 * default method forwards to that delegate, so an implementer overrides only the calls it handles
 * itself, as HomeActivity does for fullscreen video.
 */
package com.norvovia.flutter.bridge

import androidx.fragment.app.FragmentActivity
import com.norvovia.flutter.model.FlutterNativePageRequest

/**
 * An activity that shows Flutter pages and answers their calls. Each call goes to
 * [getFlutterBridgeDelegate] unless the host does it itself.
 */
interface FlutterBridgeHost {
    /**
     * Called again for each forwarded call.
     */
    fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate

    fun flutterHomeComponentCapabilities(): Set<String> = getFlutterBridgeDelegate().flutterHomeComponentCapabilities()

    fun getFlutterBridgeActivity(): FragmentActivity = getFlutterBridgeDelegate().getFlutterBridgeActivity()

    fun onFlutterCloseRequested() = getFlutterBridgeDelegate().onFlutterCloseRequested()

    fun onFlutterGoodsDetailContentReady() = getFlutterBridgeDelegate().onFlutterGoodsDetailContentReady()

    /**
     * The result reaches the caller through the callback. With the default delegate, a guest gets
     * success false and is asked to sign in.
     */
    fun onFlutterHomeTopicSubscribe(
        request: FlutterHomeTopicSubscriptionRequest,
        callback: (FlutterHomeTopicSubscriptionResult) -> Unit
    ) = getFlutterBridgeDelegate().onFlutterHomeTopicSubscribe(request, callback)

    fun onFlutterHomeVideoFullscreen(active: Boolean) = getFlutterBridgeDelegate().onFlutterHomeVideoFullscreen(active)

    fun onFlutterOpenNativePage(request: FlutterNativePageRequest) = getFlutterBridgeDelegate().onFlutterOpenNativePage(request)

    fun onFlutterRequestLogin(reason: String?) = getFlutterBridgeDelegate().onFlutterRequestLogin(reason)
}
