package ai.juliet.runtime

import ai.juliet.runtime.core.JulietRuntimeCore
import android.app.Application

/**
 * Application entry point; initialises JulietRuntimeCore on creation.
 */
class JulietApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Later init calls return early, so a rebuilt Application never reconstructs the core.
        JulietRuntimeCore.init(this)
    }
}
