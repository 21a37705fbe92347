package ai.juliet.runtime.core.verification

import ai.juliet.runtime.core.action.JulietAction

/**
 * Recovery decision representation.
 */
sealed class RecoveryStrategy {
    /** Execute a sub-action to resolve the issue. */
    data class AttemptAction(val recoveryAction: JulietAction, val reason: String) : RecoveryStrategy()
    /** Halt execution and alert. */
    data class HaltAndAlert(val reason: String) : RecoveryStrategy()
    /** Ask for a fresh plan. */
    data class Replan(val reason: String) : RecoveryStrategy()
}
