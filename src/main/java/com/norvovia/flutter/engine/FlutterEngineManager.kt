package com.norvovia.flutter.engine

import core.AppContext
import android.app.Activity
import android.content.Context
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterBootstrapContextFactory
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import core.JsonUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * Starts Flutter engines and keeps them in the FlutterEngineCache: one per activity page, and one
 * per tab page, preloaded and shared.
 */
object FlutterEngineManager {
    private val initialized = CompletableDeferred<Unit>()
    private lateinit var engineGroup: FlutterEngineGroup
    private val nextActivityEngine = AtomicInteger()

    /**
     * Flutter initialisation, done by the Application at start.
     */
    fun initialize(context: Context) {
        engineGroup = FlutterEngineGroup(context)
        initialized.complete(Unit)
    }

    suspend fun awaitInitialization() {
        initialized.await()
    }

    /**
     * Starts an engine on the page of [spec] for [activity] and gives its cache id.
     */
    fun createActivityEngine(spec: FlutterPageSpec, activity: Activity): String {
        val id = "activity:${spec.route}:${nextActivityEngine.incrementAndGet()}"
        FlutterEngineCache.getInstance().put(id, start(spec, activity))
        return id
    }

    fun destroyActivityEngine(engineId: String) {
        FlutterEngineCache.getInstance().get(engineId)?.destroy()
        FlutterEngineCache.getInstance().remove(engineId)
    }

    fun preloadHome(zbId: String): String = preload(FlutterPageSpecs.homePage(zbId, showBack = false))

    fun preloadSortListHome(zbId: String): String = preload(FlutterPageSpecs.homeSortList(zbId, showBack = false))

    /**
     * Starts the tab engine of [spec] unless it is cached already, and gives its cache id.
     */
    fun preload(spec: FlutterPageSpec): String {
        val id = spec.fragmentEngineId()
        val cache = FlutterEngineCache.getInstance()
        if (!cache.contains(id)) cache.put(id, start(spec, AppContext.get()))
        return id
    }

    private fun start(spec: FlutterPageSpec, context: Context): FlutterEngine {
        val bootstrap = FlutterBootstrapContextFactory.create(context, spec)
        val options = FlutterEngineGroup.Options(context)
            .setInitialRoute(spec.route)
            .setDartEntrypointArgs(listOf(JsonUtils.toJson(bootstrap)))
        return engineGroup.createAndRunEngine(options).apply { plugins.add(ShortVideoVisibilityPlugin()) }
    }
}
