/*
 * Holds a serializable task: its goal, ordered steps, an index into them, lifecycle status and
 * timestamps.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

/**
 * Represents a goal together with its steps and execution state.
 */
@Serializable
data class AgentTask(
    val id: String,
    val goal: String,
    var status: TaskStatus = TaskStatus.IDLE,
    val steps: MutableList<TaskStep> = mutableListOf(),
    var currentStepIndex: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
    var failureReason: String? = null
) {
    /**
     * Null instead of throwing when the index is outside the list, e.g. index 3 with three steps.
     */
    val currentStep: TaskStep?
        get() = steps.getOrNull(currentStepIndex)

    /**
     * Only SUCCESS, FAILED and INTERRUPTED count as finished; IDLE and every other status do not.
     */
    fun isFinished(): Boolean {
        return status == TaskStatus.SUCCESS || status == TaskStatus.FAILED || status == TaskStatus.INTERRUPTED
    }
}
