/*
 * Holds one serializable fact as a subject, property and value triple of strings.
 */
package ai.juliet.runtime.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class SemanticFact(val subject: String, val property: String, val value: String)
