/*
 * Serializable plan pairing a goal with its steps; the approval flag defaults to false and
 * reasoning to null.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskPlan(
    val goal: String,
    val estimatedSteps: List<TaskStep>,
    val requiresExplicitApproval: Boolean = false,
    val reasoning: String? = null
)
