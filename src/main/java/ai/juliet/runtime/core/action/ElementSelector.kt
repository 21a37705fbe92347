package ai.juliet.runtime.core.action

import ai.juliet.runtime.core.model.SemanticNode
import ai.juliet.runtime.core.model.SemanticRole
import kotlinx.serialization.Serializable

/**
 * UI element selector for targeting elements in the semantic tree.
 *
 * Can match on text, content description, resource ID, or role.
 */
@Serializable
data class ElementSelector(
    /** Text content to match */
    val queryText: String? = null,

    /** Content description to match (case-insensitive substring match) */
    val contentDescription: String? = null,

    /** Resource ID to match (case-insensitive substring match) */
    val resourceId: String? = null,

    /** Semantic role to match */
    val role: SemanticRole? = null,

    /** Selector index when multiple elements match */
    val index: Int = 0,
) {
    /**
     * Checks whether a node satisfies every criterion set on this selector.
     *
     * @param node semantic node to test
     * @return true if all non-null criteria match
     */
    fun matches(node: SemanticNode): Boolean {
        // Text matching follows the node's own matchesText rules.
        if (queryText != null && !node.matchesText(queryText)) return false
        // A node without a content description never matches once this criterion is set.
        if (contentDescription != null &&
            !(node.contentDescription?.contains(contentDescription, ignoreCase = true) == true)) return false
        // Substring match on the node id, so "btn" matches both "submit_btn" and "BTN_OK".
        if (resourceId != null && !node.id.contains(resourceId, ignoreCase = true)) return false
        // Role must be equal, not partially matched.
        if (role != null && node.role != role) return false
        // Every set criterion has passed, so a selector with all criteria null matches every node.
        return true
    }

    companion object {
        /** Convenience: match by text content */
        fun byText(text: String): ElementSelector = ElementSelector(queryText = text)

        /** Convenience: match by role */
        fun byRole(role: SemanticRole): ElementSelector = ElementSelector(role = role)

        /** Convenience: match by resource ID */
        fun byId(resId: String): ElementSelector = ElementSelector(resourceId = resId)

        /** Convenience: match by content description */
        fun byDescription(desc: String): ElementSelector = ElementSelector(contentDescription = desc)
    }
}
