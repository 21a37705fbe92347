package ai.juliet.runtime.core.router

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.provider.ModelProvider

/**
 * Routing decisions returned by the ModelRouter.
 */
sealed class RoutingResult {
    /**
     * Level 0: Trivial actions mapped to single primitive interactions (e.g. press Home, Back).
     */
    data class DirectAction(val action: JulietAction, val reason: String) : RoutingResult()

    /**
     * Deterministic predefined skill matching the goal.
     */
    data class SkillPlan(val actions: List<JulietAction>, val skillName: String) : RoutingResult()

    /**
     * Task requiring reasoning from a ModelProvider.
     */
    data class NeedsModelReasoning(val provider: ModelProvider) : RoutingResult()
}
