package ai.juliet.runtime.core.provider

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.TaskPlan

/**
 * Model Provider Contract.
 * Formulates TaskPlans and composes suggestions/messages.
 */
interface ModelProvider {
    /**
     * Provider label; DeterministicMockProvider sets it to its own class name. generatePlan builds
     * a whole plan, while decideNextAction returns one action at a time.
     */
    val name: String

    /**
     * Formulate an executable plan of TaskSteps.
     */
    suspend fun generatePlan(goal: String, phoneState: PhoneState): TaskPlan

    /**
     * Observe system screen state and formulate the immediate next prime step action.
     */
    suspend fun decideNextAction(goal: String, phoneState: PhoneState, actionHistory: List<JulietAction>): JulietAction

    /**
     * Suggest dynamic copy/rewrites for composers.
     */
    suspend fun composeText(prompt: String): String
}
