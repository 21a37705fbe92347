package ai.juliet.runtime.ui

import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.model.AgentTask

/**
 * Agent Runner: Executes a high-level natural language goal through the runtime backend pipeline.
 */
class GoalTaskRunner(private val goal: String) {
    /**
     * Suspends until the coordinator returns the task, and exceptions from executeGoal reach the
     * caller.
     */
    suspend fun run(): AgentTask {
        return JulietRuntimeCore.coordinator.executeGoal(goal)
    }
}
