package ai.juliet.runtime.core.policy

/**
 * Specific trigger which starts a proactive routine automatically when matched in background.
 */
sealed class PolicyTrigger {
    /**
     * Activates when a specific package name is detected in the foreground.
     */
    data class OnAppOpened(val packageName: String) : PolicyTrigger()

    /**
     * Activates when a message arrives from matching packages.
     */
    data class OnIncomingMessage(val targetApps: Set<String> = emptySet()) : PolicyTrigger()

    /**
     * Periodically triggers on a specific background schedule.
     */
    data class OnSchedule(val intervalMinutes: Long) : PolicyTrigger()
}
