package ai.juliet.runtime.core.event

/**
 * Events the agent loop reacts to.
 */
sealed class AgentEvent {
    data class IncomingMessage(
        val sender: String,
        val messageText: String,
        val appPackage: String,
        val timestamp: Long = System.currentTimeMillis()
    ) : AgentEvent()

    data class UserGoalCommand(val goal: String) : AgentEvent()

    data class UserInterruption(val isStopped: Boolean) : AgentEvent()

    data class WindowStateChanged(val packageName: String) : AgentEvent()

    object UserApprovalResponse : AgentEvent()
}
