/*
 * Describes one app by package name and category, with selectors for its chat input, send, search
 * and attach controls.
 */
package ai.juliet.runtime.core.capability

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.model.SemanticRole

/**
 * Every selector has a default, and conversationScreenSignature defaults to null unless set.
 */
data class AppProfile(
    val packageName: String,
    val displayName: String,
    val category: AppCategory,
    val chatInputSelector: ElementSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
    val sendButtonSelector: ElementSelector = ElementSelector("send", role = SemanticRole.BUTTON),
    val searchButtonSelector: ElementSelector = ElementSelector("search", role = SemanticRole.BUTTON),
    val attachButtonSelector: ElementSelector = ElementSelector("attach"),
    val conversationScreenSignature: String? = null
)
