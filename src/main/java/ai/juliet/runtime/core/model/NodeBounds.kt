package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

/**
 * Screen rectangle of a node in absolute pixels.
 */
@Serializable
data class NodeBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
