/*
 * Serializable record pairing a trigger pattern with an ordered action list and a success count
 * that starts at one.
 */
package ai.juliet.runtime.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class ProceduralWorkflow(
  val id: String,
  val triggerPattern: String,
  val actionSequence: List<String>,
  val successCount: Int = 1,
)
