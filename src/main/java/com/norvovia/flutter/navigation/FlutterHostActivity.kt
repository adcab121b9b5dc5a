/*
 * Hosts one Flutter page in its own activity. onCreate reads the page spec from the intent, asks
 * FlutterEngineManager for an engine tied to this activity and mounts a fragment on that cached
 * engine; onDestroy releases the engine by the stored id. The bridge delegate reads the spec
 * through a lambda, and activity results are routed through the Flutter fragment so plugins inside
 * it receive them.
 */
package com.norvovia.flutter.navigation

import core.AppLog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.norvovia.R as AppResourceIds
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeHostDelegate
import com.norvovia.flutter.bridge.FlutterHomeTopicSubscriptionRequest
import com.norvovia.flutter.bridge.FlutterHomeTopicSubscriptionResult
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterNativePageRequest
import com.norvovia.flutter.model.FlutterPageSpec

class FlutterHostActivity : FragmentActivity(), FlutterBridgeHost {
    /**
     * The lambda is evaluated at each call, so it returns null until onCreate assigns pageSpec.
     */
    private val flutterBridgeDelegate = FlutterBridgeHostDelegate(this) { pageSpec }

    override fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate = flutterBridgeDelegate

    /**
     * These overrides forward to the default bodies in FlutterBridgeHost; super<FlutterBridgeHost>
     * names that interface explicitly.
     */
    override fun flutterHomeComponentCapabilities(): Set<String> = super<FlutterBridgeHost>.flutterHomeComponentCapabilities()

    override fun getFlutterBridgeActivity(): FragmentActivity = super<FlutterBridgeHost>.getFlutterBridgeActivity()

    override fun onFlutterCloseRequested() = super<FlutterBridgeHost>.onFlutterCloseRequested()

    override fun onFlutterGoodsDetailContentReady() = super<FlutterBridgeHost>.onFlutterGoodsDetailContentReady()

    override fun onFlutterHomeTopicSubscribe(request: FlutterHomeTopicSubscriptionRequest, callback: (FlutterHomeTopicSubscriptionResult) -> Unit) = super<FlutterBridgeHost>.onFlutterHomeTopicSubscribe(request, callback)

    override fun onFlutterHomeVideoFullscreen(active: Boolean) = super<FlutterBridgeHost>.onFlutterHomeVideoFullscreen(active)

    override fun onFlutterOpenNativePage(request: FlutterNativePageRequest) = super<FlutterBridgeHost>.onFlutterOpenNativePage(request)

    override fun onFlutterRequestLogin(reason: String?) = super<FlutterBridgeHost>.onFlutterRequestLogin(reason)
    private var engineId: String? = null
    private var pageSpec: FlutterPageSpec? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of the saved bundle keeps the framework from restoring an earlier
        // fragment, so after recreation the fragment added below is the only one.
        super.onCreate(null)
        setContentView(AppResourceIds.layout.activity_flutter_host)

        // Only createIntent writes this extra, since the key is private; starting the activity any
        // other way throws here.
        val spec = intent.getParcelableExtra<FlutterPageSpec>(EXTRA_PAGE_SPEC)
            ?: throw IllegalArgumentException("FlutterHostActivity 缺少页面参数")
        pageSpec = spec

        // Activity 级引擎，退出页面时销毁。
        val createdEngineId = FlutterEngineManager.createActivityEngine(spec, this)
        // Kept so onDestroy releases the same engine.
        engineId = createdEngineId

        // 通过 cached engine 挂载页面。
        supportFragmentManager.beginTransaction()
            .replace(
                AppResourceIds.id.flutter_host_container,
                FlutterFragmentFactory.createCached(createdEngineId),
                FRAGMENT_TAG
            )
            .commitNowAllowingStateLoss()
    }

    /**
     * Starting through the fragment sends the result back to that fragment's onActivityResult,
     * where the Flutter embedding hands it to plugins; the Activity path runs only while no
     * fragment is attached.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        val flutterFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (flutterFragment != null) {
            AppLog.log(
                TAG,
                "startActivityForResult delegated to FlutterFragment requestCode=$requestCode"
            )
            flutterFragment.startActivityForResult(intent, requestCode)
        } else {
            AppLog.log(
                TAG,
                "startActivityForResult fallback to Activity requestCode=$requestCode"
            )
            super.startActivityForResult(intent, requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val hasData = data != null
        val dataUri = data?.data
        val clipCount = data?.clipData?.itemCount ?: 0
        AppLog.log(
            TAG,
            "onActivityResult requestCode=$requestCode resultCode=$resultCode hasData=$hasData dataUri=$dataUri clipCount=$clipCount"
        )
        // This super call is what forwards the result to the fragments; the two logs bracket it.
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.log(TAG, "onActivityResult dispatched to fragments")
    }

    override fun onDestroy() {
        // The engine is released before super.onDestroy, and clearing the id makes a repeated call
        // skip the release.
        engineId?.let(FlutterEngineManager::destroyActivityEngine)
        engineId = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PAGE_SPEC = "extra_flutter_page_spec"
        private const val FRAGMENT_TAG = "flutter_host_fragment"
        private const val TAG = "FlutterHostActivity"

        fun createIntent(context: Context, pageSpec: FlutterPageSpec): Intent {
            return Intent(context, FlutterHostActivity::class.java).apply {
                putExtra(EXTRA_PAGE_SPEC, pageSpec)
            }
        }
    }
}
