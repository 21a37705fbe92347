package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

/**
 * Represents the phone's current observable state: the foreground app,
 * screen, window title and the semantic node tree of what is on screen.
 */
@Serializable
data class PhoneState(
    val packageName: String = "com.android.launcher",
    val activityName: String? = null,
    val windowTitle: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val rootNode: SemanticNode? = null
) {
    /**
     * Flatten the node tree into a list for easy searching.
     */
    val allNodes: List<SemanticNode> by lazy {
        // Computed once per instance on first access. Because it is declared in the body, it is
        // left out of serialization and equals, and each copy() walks the tree again.
        rootNode?.flatten() ?: emptyList()
    }

    /**
     * Find nodes that contain specific text.
     */
    fun findByText(query: String): List<SemanticNode> =
        allNodes.filter { it.matchesText(query) }

    /**
     * Find the first node with the given role, for action targeting.
     */
    fun findFirstByRole(role: SemanticRole): SemanticNode? =
        allNodes.firstOrNull { it.role == role }

    /**
     * Get all interactive (clickable, editable or scrollable) nodes.
     */
    val interactiveNodes: List<SemanticNode> by lazy {
        allNodes.filter { it.isClickable || it.isEditable || it.isScrollable }
    }

    /**
     * Find the first editable text input.
     */
    fun findEditableInput(): SemanticNode? =
        allNodes.firstOrNull { it.isEditable || it.role == SemanticRole.TEXT_INPUT }

    /**
     * Find the most likely "send" button for message composition apps.
     */
    fun findSendButton(): SemanticNode? {
        val sendKeywords = listOf("send", "submit", "post", "enter")
        // Only clickable nodes qualify. The id check ignores case, and the first match in flatten
        // order wins.
        return allNodes.firstOrNull { node ->
            node.isClickable && (sendKeywords.any { keyword -> node.matchesText(keyword) } ||
                    node.id.lowercase().contains("send"))
        }
    }

    /**
     * Find search elements (search bar, search icon, etc.).
     */
    fun findSearchElement(): SemanticNode? {
        val searchKeywords = listOf("search", "find", "query")
        // Unlike the send lookup, this does not require the node to be clickable.
        return allNodes.firstOrNull { node ->
            searchKeywords.any { keyword ->
                node.matchesText(keyword)
            }
        }
    }

    /**
     * Produce a compact text summary for LLM context.
     */
    fun toCompactSummary(): String {
        val sb = StringBuilder()
        sb.appendLine("APP: $packageName")
        if (!activityName.isNullOrBlank()) sb.appendLine("SCREEN: $activityName")
        if (!windowTitle.isNullOrBlank()) sb.appendLine("TITLE: $windowTitle")
        sb.appendLine("INTERACTIVE ELEMENTS:")

        val relevant = interactiveNodes.take(30)
        if (relevant.isEmpty()) {
            sb.appendLine("  (None detected)")
        } else {
            relevant.forEachIndexed { idx, node ->
                val flags = mutableListOf<String>()
                if (node.isClickable) flags.add("click")
                if (node.isEditable) flags.add("edit")
                if (node.isScrollable) flags.add("scroll")
                val flagStr = flags.joinToString(",")
                // idx is the position within the first 30 interactive nodes, not a node id.
                // flagStr is never empty because every interactive node has at least one flag,
                // e.g. "[click,scroll]".
                sb.appendLine("  [$idx] ${node.role.name} \"${node.label}\" [$flagStr] id=${node.id}")
            }
        }
        // Drops the trailing newline left by the last appendLine.
        return sb.toString().trimEnd()
    }
}
