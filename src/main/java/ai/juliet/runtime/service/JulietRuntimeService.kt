/*
 * Runs as a foreground service that keeps the agent runtime alive and exposes the runtime core's
 * coordinator, event queue and policy registry through companion fields, so other code can reach
 * them without binding. onCreate creates the notification channel, posts the foreground
 * notification and then initialises the core. onStartCommand calls the init again and re-copies
 * the three references on each start request. onDestroy stops the agent loop, cancels the
 * coroutine scope and clears the fields, so readers see null once the service is gone.
 */
package ai.juliet.runtime.service

import ai.juliet.runtime.core.JulietCoordinator
import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.event.AgentEventQueue
import ai.juliet.runtime.core.policy.PolicyRegistry
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class JulietRuntimeService : Service() {

    companion object {
        const val CHANNEL_ID = "juliet_runtime_channel"
        const val NOTIFICATION_ID = 1001

        @Volatile
        var coordinator: JulietCoordinator? = null
            private set

        @Volatile
        var eventQueue: AgentEventQueue? = null
            private set

        @Volatile
        var policyRegistry: PolicyRegistry? = null
            private set
    }

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. The whole
     * scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before a notification that names CHANNEL_ID is posted, so this
        // must run before buildForegroundNotification and startForeground.
        createNotificationChannel()

        // Show foreground notification immediately
        val notification = buildForegroundNotification()
        // Because this is posted before the core init, a slow init does not hold back the
        // foreground notification.
        startForeground(NOTIFICATION_ID, notification)

        // Initialize the runtime core and cache its coordinator, event queue and policy registry
        JulietRuntimeCore.init(applicationContext)
        coordinator = JulietRuntimeCore.coordinator
        eventQueue = JulietRuntimeCore.eventQueue
        policyRegistry = JulietRuntimeCore.policyRegistry
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand can run many times over the service's life. Each call re-runs init and
        // refreshes the cached references.
        JulietRuntimeCore.init(applicationContext)
        coordinator = JulietRuntimeCore.coordinator
        eventQueue = JulietRuntimeCore.eventQueue
        policyRegistry = JulietRuntimeCore.policyRegistry

        // Services run in a sticky mode to survive process termination
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loop is stopped before the field is nulled, because the reference cannot be reached
        // afterwards. The safe call does nothing if the field was never set.
        coordinator?.stopAgentLoop()
        serviceScope.cancel()
        coordinator = null
        eventQueue = null
        policyRegistry = null
    }

    /**
     * Returning null means bindService cannot connect, so callers go through the companion fields
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "JJ Juliet Agent Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps the Juliet Agent Runtime active in the background"
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("JJ Juliet AI Runtime")
            .setContentText("Autonomous phone agent is running")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
