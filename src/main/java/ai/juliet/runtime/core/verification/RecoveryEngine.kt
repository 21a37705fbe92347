package ai.juliet.runtime.core.verification

import ai.juliet.runtime.core.action.ExpectedState
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.SemanticRole

/**
 * Suggests a recovery strategy when the observed state deviates from the expected one.
 */
class RecoveryEngine {

    /**
     * Examines how the current state deviates from the expected state and suggests corrective actions.
     */
    fun diagnoseAndRecover(expectedState: ExpectedState, currentState: PhoneState): RecoveryStrategy {
        // 1. Is there a dialog or permission prompt blocking us?
        val dialog = currentState.allNodes.find { it.role == SemanticRole.DIALOG }
        // With a dialog up and any clickable node matching these labels, Back is sent instead of
        // tapping it; otherwise checks fall through.
        if (dialog != null) {
            // Find a dismiss button
            val dismissButton = currentState.allNodes.find { node ->
                node.isClickable && (node.matchesText("cancel") || node.matchesText("close") || node.matchesText("dismiss") || node.matchesText("allow"))
            }
            if (dismissButton != null) {
                return RecoveryStrategy.AttemptAction(
                    JulietAction.PressBack(),
                    "Dismissing transient dialog/popup"
                )
            }
        }

        // 2. Are we in the wrong app?
        if (expectedState is ExpectedState.PackageActive && !currentState.packageName.contains(expectedState.expectedPackage, ignoreCase = true)) {
            // Case-insensitive substring match; runs after the dialog check, so a dialog wins over
            // a wrong app.
            return RecoveryStrategy.AttemptAction(
                JulietAction.OpenApp(expectedState.expectedPackage),
                "Expected app '${expectedState.expectedPackage}', but observed '${currentState.packageName}'. Re-opening target app."
            )
        }

        // HaltAndAlert is never returned here.
        return RecoveryStrategy.Replan("State mismatch could not be resolved deterministically. Triggering replanning.")
    }
}
