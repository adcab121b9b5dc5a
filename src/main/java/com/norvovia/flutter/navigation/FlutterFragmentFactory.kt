/*
 * Builds FlutterFragments attached to an engine already held in Flutter's engine cache, looked up
 * either by the id a page spec derives or by an explicit id.
 */
package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterPageSpec
import io.flutter.embedding.android.FlutterFragment

object FlutterFragmentFactory {

    fun createCached(
        pageSpec: FlutterPageSpec
    ): FlutterFragment {
        // Fragment 只负责承载 cached engine，不直接拥有生命周期所有权。
        return FlutterFragment.withCachedEngine(pageSpec.fragmentEngineId())
            .destroyEngineWithFragment(false)
            .build()
    }

    /**
     * FlutterHostActivity uses this overload with the id its activity engine was created under.
     */
    fun createCached(
        engineId: String
    ): FlutterFragment {
        return FlutterFragment.withCachedEngine(engineId)
            .destroyEngineWithFragment(false)
            .build()
    }
}
