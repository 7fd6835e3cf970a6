/*
 * Application subclass that builds the shared AppContainer first and then starts the diagnostic
 * logger.
 */
package de.allelin.app

import android.app.Application
import android.util.Log
import de.allelin.app.diag.DiagLogger

class App : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the logger starts, so a logger failure never leaves container
        // uninitialized.
        container = AppContainer(this)

        // Start diagnostic logger (guarded — a failure is only logged)
        try {
            DiagLogger.start(this)
        } catch (e: Exception) {
            Log.w("App", "DiagLogger start failed: ${e.message}")
        }
    }
}
