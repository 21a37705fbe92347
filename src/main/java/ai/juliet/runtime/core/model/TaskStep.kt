package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

/**
 * A single step of a task, describing its action, target, input and current execution state.
 *
 * @param stepId Unique ID of the step.
 * @param description Description of the step's objective.
 * @param actionType Key naming the kind of action the step performs.
 * @param targetIdentifier Optional identifier of the element the action targets.
 * @param inputArgument Optional input passed to the action.
 * @param expectedOutcomeDescription Optional description of the expected result after the action.
 * @param status Current execution status of the step.
 * @param executionLatencyMs Time the step's execution took, in milliseconds.
 * @param errorReason Optional description of why the step failed.
 * @param backend Which backend executed the step's action (live service or simulator).
 * @param observation What was observed on screen after the step's action.
 */
@Serializable
data class TaskStep(
    val stepId: String,
    val description: String,
    val actionType: String,
    val targetIdentifier: String? = null,
    val inputArgument: String? = null,
    val expectedOutcomeDescription: String? = null,
    var status: TaskStatus = TaskStatus.IDLE,
    var executionLatencyMs: Long = 0L,
    var errorReason: String? = null,
    var backend: String? = null,
    var observation: String? = null
)
