// Stand-in for Flutter's FlutterFragment (the engine cannot render here): a plain androidx
// Fragment on a cached engine, whose view shows the route that engine was started on and which
// hands activity results to the engine.
package io.flutter.embedding.android

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragment : Fragment() {
    open val cachedEngineId: String?
        get() = arguments?.getString(ARG_CACHED_ENGINE_ID)

    val flutterEngine: FlutterEngine?
        get() = cachedEngineId?.let { FlutterEngineCache.getInstance().get(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            text = flutterEngine?.initialRoute ?: cachedEngineId
            gravity = Gravity.CENTER
        }

    /** The real fragment re-applies the page's system UI here; this one has none to apply. */
    fun onPostResume() {}

    @Deprecated("Deprecated in Fragment")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        flutterEngine?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (arguments?.getBoolean(ARG_DESTROY_ENGINE) == true) flutterEngine?.destroy()
    }

    class CachedEngineFragmentBuilder(private val engineId: String) {
        private var destroyEngine = false

        fun destroyEngineWithFragment(destroy: Boolean) = apply { destroyEngine = destroy }

        fun build(): FlutterFragment = FlutterFragment().apply {
            arguments = bundleOf(ARG_CACHED_ENGINE_ID to engineId, ARG_DESTROY_ENGINE to destroyEngine)
        }
    }

    companion object {
        private const val ARG_CACHED_ENGINE_ID = "cached_engine_id"
        private const val ARG_DESTROY_ENGINE = "destroy_engine_with_fragment"

        @JvmStatic
        fun withCachedEngine(engineId: String) = CachedEngineFragmentBuilder(engineId)
    }
}
