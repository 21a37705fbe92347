/*
 * A serializable tree of on-screen UI elements, each with a role, text, bounds and state flags;
 * label picks a display name, flatten lists the subtree, and matchesText does loose text lookup
 * against a node.
 */
package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SemanticNode(
    val id: String,
    val role: SemanticRole,
    val text: String? = null,
    val contentDescription: String? = null,
    val className: String? = null,
    val bounds: NodeBounds = NodeBounds(0, 0, 0, 0),
    val isClickable: Boolean = false,
    val isEditable: Boolean = false,
    val isScrollable: Boolean = false,
    val isFocusable: Boolean = false,
    val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    val isChecked: Boolean = false,
    val children: List<SemanticNode> = emptyList(),
) {
    // Falls back from text to content description, then the resource id's short name, then the role.
    val label: String
        get() = when {
            !text.isNullOrBlank() -> text
            !contentDescription.isNullOrBlank() -> contentDescription
            // For example "com.app:id/save_btn" gives "save_btn"; when a delimiter is missing,
            // substringAfter returns the whole string, so plain ids pass through unchanged.
            !id.isBlank() -> id.substringAfter(":id/").substringAfter('/')
            else -> role.name
        }

    fun flatten(): List<SemanticNode> {
        // Pre-order: the node comes first, then each child's subtree in order; recursion depth
        // equals tree depth.
        val result = mutableListOf(this)
        children.forEach { child -> result += child.flatten() }
        return result
    }

    // Case-insensitive match in either direction against text or description, or query contained in the id.
    fun matchesText(query: String): Boolean {
        // A blank query would trim to "", which every id contains, so it must be rejected here.
        if (query.isBlank()) return false
        val normalizedQuery = query.trim().lowercase()
        val normalizedText = text?.trim()?.lowercase()
        val normalizedDescription = contentDescription?.trim()?.lowercase()

        // Since && binds tighter than ||, each reverse check is guarded, so a query like "tap save
        // now" matches text "Save" but blank text never matches.
        return normalizedText?.contains(normalizedQuery) == true ||
            normalizedQuery.contains(normalizedText ?: "") && !normalizedText.isNullOrBlank() ||
            normalizedDescription?.contains(normalizedQuery) == true ||
            normalizedQuery.contains(normalizedDescription ?: "") && !normalizedDescription.isNullOrBlank() ||
            id.lowercase().contains(normalizedQuery)
    }
}
