/*
 * Serializable enum of nine task states, which kotlinx serialization encodes by constant name by
 * default.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TaskStatus {
    IDLE,
    PLANNING,
    EXECUTING,
    WAITING_FOR_STATE,
    VERIFYING,
    NEEDS_APPROVAL,
    INTERRUPTED,
    SUCCESS,
    FAILED
}
