/*
 * Records an action's outcome; only status is required, latency defaults to zero and the other
 * fields to null.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ActionResult(
    val status: ActionStatus,
    val latencyMs: Long = 0,
    val detail: String? = null,
    val observedState: PhoneState? = null,
    val backend: String? = null,
)
