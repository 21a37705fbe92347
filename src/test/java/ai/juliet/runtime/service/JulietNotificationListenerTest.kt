/*
 * Feeds notifications to JulietNotificationListener while JulietRuntimeService runs, checking
 * which posts become IncomingMessage events and how the agent loop answers them. setUp resets
 * TestRuntime and creates the runtime service before the listener, because posts go to the
 * service's event queue and coordinator. tearDown destroys the service.
 */
package ai.juliet.runtime.service

import ai.juliet.runtime.TestRuntime
import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.event.AgentEvent
import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.TaskStatus
import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class JulietNotificationListenerTest {
    private lateinit var listener: JulietNotificationListener
    private lateinit var runtime: ServiceController<JulietRuntimeService>

    @Before
    fun setUp() {
        TestRuntime.reset()
        runtime = Robolectric.buildService(JulietRuntimeService::class.java).create()
        listener = Robolectric.setupService(JulietNotificationListener::class.java)
    }

    @After
    fun tearDown() {
        runtime.destroy()
    }

    /**
     * Builds a grouped chat notification and posts it through a StatusBarNotification whose
     * postTime becomes the event timestamp.
     */
    private fun post(pkg: String, title: String, text: String, summary: Boolean = false, postTime: Long = 1L) {
        val notification = Notification.Builder(RuntimeEnvironment.getApplication(), "messages")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setGroup("chats")
            .setGroupSummary(summary)
            .build()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
            Process.myUserHandle(), null, postTime))
    }

    /** The task the agent loop publishes for [message], once it has reached a final status. */
    private fun awaitTask(message: String): AgentTask? {
        val flow = JulietRuntimeCore.coordinator.currentTaskFlow
        // A task counts only when its goal contains the message and its status is final, so
        // earlier running states are passed over.
        val final = { flow.value?.takeIf { it.goal.contains(message) && it.status in setOf(TaskStatus.SUCCESS, TaskStatus.FAILED, TaskStatus.NEEDS_APPROVAL) } }
        TestRuntime.runUntil { final() != null }
        return final()
    }

    @Test
    fun whatsappMessagesAreAnsweredOrEscalatedByTheAgentLoop() {
        post("com.whatsapp", "Priya", "What is the price of the Blue Shirt?")
        // The price question is answered by typing the price into the chat on the simulated
        // screen.
        assertEquals(TaskStatus.SUCCESS, awaitTask("price of the Blue Shirt")?.status)
        val screen = JulietRuntimeCore.getPhoneModel().currentState.value
        assertEquals("com.whatsapp", screen.packageName)
        assertTrue(screen.findByText("available for ₹799").isNotEmpty())

        // 1,000 exceeds the 500 auto-discount limit, so the task ends needing approval. The reason
        // gives the amount without the separator.
        post("com.whatsapp", "Priya", "Can I get ₹1,000 discount?")
        val escalated = awaitTask("₹1,000 discount")
        assertEquals(TaskStatus.NEEDS_APPROVAL, escalated?.status)
        assertTrue(escalated!!.failureReason!!.contains("₹1000 exceeds"))
    }

    @Test
    fun onlyTitledMessagesFromMessagingAppsReachTheQueue() = runBlocking {
        val queue = JulietRuntimeService.eventQueue!!
        // Stopping the loop leaves posted events in the queue for the test to read.
        JulietRuntimeService.coordinator!!.stopAgentLoop()
        // The next four posts are dropped in turn: a package that is not a messaging app, a blank
        // title, empty text and a group summary.
        post("com.android.chrome", "Priya", "hello")
        post("com.whatsapp", " ", "hello")
        post("com.whatsapp", "Priya", "")
        post("com.whatsapp", "Priya", "2 new messages", summary = true)
        post("org.telegram.messenger", "Priya", "hello", postTime = 42L)
        // Only the last post passes, and its package and postTime carry through.
        assertEquals(AgentEvent.IncomingMessage("Priya", "hello", "org.telegram.messenger", 42L), withTimeoutOrNull(1000) { queue.receive() })
        // Nothing else was queued.
        assertNull(withTimeoutOrNull(200) { queue.receive() })
    }
}
