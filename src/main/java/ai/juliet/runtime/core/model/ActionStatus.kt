/*
 * Lists the serializable outcome states that an ActionResult's status can take.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ActionStatus { SUCCESS, FAILED, BLOCKED, NEEDS_APPROVAL, INTERRUPTED, TIMEOUT, UNKNOWN }
