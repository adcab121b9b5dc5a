/*
 * At process start, sets up the app-wide context, activity tracking and Flutter.
 */
package com.norvovia

import core.AppContext
import android.app.Application
import com.norvovia.flutter.engine.FlutterEngineManager
import core.ActivityStack

class NorvoviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        registerActivityLifecycleCallbacks(ActivityStack)
        // Completes the wait in awaitInitialization; engines can only be started after this has
        // run.
        FlutterEngineManager.initialize(this)
    }
}
