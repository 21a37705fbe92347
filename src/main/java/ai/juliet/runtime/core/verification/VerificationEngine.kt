/*
 * Polls the phone model's state until an expected state holds, the model reports an interruption,
 * or the timeout passes, and returns an ActionResult with the elapsed time and the last observed
 * state. Only a success clears the model's expected state, while checkImmediate checks once
 * without waiting or clearing.
 */
package ai.juliet.runtime.core.verification

import ai.juliet.runtime.core.action.ExpectedState
import ai.juliet.runtime.core.model.ActionResult
import ai.juliet.runtime.core.model.ActionStatus
import ai.juliet.runtime.core.phone.PhoneModel
import kotlinx.coroutines.delay

/**
 * Polls the phone state to verify expected state transitions.
 */
class VerificationEngine(private val phoneModel: PhoneModel) {

    /**
     * Waits for the expected state to be achieved or times out.
     */
    suspend fun verifyExpectedState(
        expectedState: ExpectedState,
        timeoutMs: Long = 3000,
        pollIntervalMs: Long = 100
    ): ActionResult {
        val startTime = System.currentTimeMillis()
        
        // A timeoutMs of zero or less skips the loop and goes straight to FAILED; 3000 ms with 100
        // ms polls gives at most about 30 checks.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // The interruption is tested before the state, so a stop request wins even when the
            // state already matches.
            if (phoneModel.isInterrupted) {
                return ActionResult(
                    status = ActionStatus.INTERRUPTED,
                    latencyMs = System.currentTimeMillis() - startTime,
                    detail = "Execution stopped by user",
                    observedState = phoneModel.currentState.value
                )
            }

            val currentState = phoneModel.currentState.value
            
            if (expectedState.isSatisfied(currentState)) {
                phoneModel.clearExpectedState()
                return ActionResult(
                    status = ActionStatus.SUCCESS,
                    latencyMs = System.currentTimeMillis() - startTime,
                    detail = "Verified: ${expectedState.description}",
                    observedState = currentState
                )
            }
            
            // delay suspends the coroutine instead of blocking its thread.
            delay(pollIntervalMs)
        }

        // The state is read again after the loop, so the failure message shows the state at
        // timeout.
        val finalState = phoneModel.currentState.value
        return ActionResult(
            status = ActionStatus.FAILED,
            latencyMs = System.currentTimeMillis() - startTime,
            detail = "Verification timed out after ${timeoutMs}ms. Expected: '${expectedState.description}', but was in app '${finalState.packageName}'",
            observedState = finalState
        )
    }

    /**
     * Quick evaluation of expected state against the current state.
     */
    fun checkImmediate(expectedState: ExpectedState): Boolean {
        val currentState = phoneModel.currentState.value
        return expectedState.isSatisfied(currentState)
    }
}
