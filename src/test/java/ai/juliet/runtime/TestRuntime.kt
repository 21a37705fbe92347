package ai.juliet.runtime

import ai.juliet.runtime.core.JulietRuntimeCore
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test support shared by the Robolectric tests. */
object TestRuntime {
    /**
     * Robolectric keeps JulietRuntimeCore (a JVM singleton) between tests while each test gets a
     * new Application, so the core is let go here and the next init builds it on this test's app.
     */
    fun reset() {
        if (JulietRuntimeCore.isInitialized.value) JulietRuntimeCore.coordinator.stopAgentLoop()
        val field = JulietRuntimeCore::class.java.getDeclaredField("_isInitialized").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(JulietRuntimeCore) as MutableStateFlow<Boolean>).value = false
    }

    /** Lets the main looper and background coroutines run until [done] holds or time runs out. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
