package ai.juliet.runtime.service

import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.capability.AppKnowledgeBase
import ai.juliet.runtime.core.event.AgentEvent
import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Turns message notifications from messaging apps into [AgentEvent.IncomingMessage] events on the
 * runtime's event queue, where the agent loop picks them up.
 */
class JulietNotificationListener : NotificationListenerService() {

    private val knowledgeBase = AppKnowledgeBase()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in knowledgeBase.getAllMessagingPackages()) return
        val notification = sbn.notification
        // A group summary repeats the messages already posted on their own.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val sender = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        if (sender.isNullOrBlank() || text.isNullOrBlank()) return

        val event = AgentEvent.IncomingMessage(sender, text, sbn.packageName, sbn.postTime)
        val queue = JulietRuntimeService.eventQueue
            ?: if (JulietRuntimeCore.isInitialized.value) JulietRuntimeCore.eventQueue else null
        queue?.trySend(event)
    }
}
