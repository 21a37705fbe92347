/*
 * Checks JulietRuntimeService's lifecycle. Creation puts the service in the foreground with its
 * notification, onStartCommand asks to be restarted, and destroy clears the static event queue and
 * stops the loop that would consume it.
 */
package ai.juliet.runtime.service

import ai.juliet.runtime.TestRuntime
import ai.juliet.runtime.core.event.AgentEvent
import android.app.Notification
import android.app.Service
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JulietRuntimeServiceTest {

    @Test
    fun runsInTheForegroundStickyAndDestroyStopsTheAgentLoop() = runBlocking {
        TestRuntime.reset()
        val controller = Robolectric.buildService(JulietRuntimeService::class.java).create()
        val service = controller.get()
        val shadow = shadowOf(service)
        assertEquals(JulietRuntimeService.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals("JJ Juliet AI Runtime", shadow.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE))
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        // The queue is kept before destroy, because destroy sets the static field to null.
        val queue = JulietRuntimeService.eventQueue!!
        controller.destroy()
        assertNull(JulietRuntimeService.eventQueue)
        val event = AgentEvent.UserGoalCommand("go home")
        queue.trySend(event)
        // Gives any consumer still running time to take the event.
        Thread.sleep(300)
        // Still waiting on the queue: no loop took it.
        assertEquals(event, withTimeoutOrNull(200) { queue.receive() })
    }
}
