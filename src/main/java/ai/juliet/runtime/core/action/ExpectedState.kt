/*
 * Serializable conditions that are checked against one PhoneState snapshot. Each variant answers
 * isSatisfied by scanning the snapshot's nodes or its package name, and gives a readable
 * description.
 */
package ai.juliet.runtime.core.action

import ai.juliet.runtime.core.model.PhoneState
import kotlinx.serialization.Serializable

@Serializable
sealed class ExpectedState {
    abstract fun isSatisfied(state: PhoneState): Boolean
    abstract val description: String

    @Serializable
    data class ElementAppeared(val selector: ElementSelector) : ExpectedState() {
        /**
         * True as soon as any node in allNodes matches, so an empty node list gives false.
         */
        override fun isSatisfied(state: PhoneState): Boolean =
            state.allNodes.any { selector.matches(it) }
        override val description = "Element matching $selector appears"
    }

    @Serializable
    data class ElementDisappeared(val selector: ElementSelector) : ExpectedState() {
        /**
         * This is the inverse of ElementAppeared, so an empty node list counts as satisfied.
         */
        override fun isSatisfied(state: PhoneState): Boolean =
            state.allNodes.none { selector.matches(it) }
        override val description = "Element matching $selector disappears"
    }

    @Serializable
    data class PackageActive(val expectedPackage: String) : ExpectedState() {
        /**
         * Uses a case-insensitive substring match, so "chrome" is satisfied by
         * "com.android.chrome". An empty expectedPackage always matches.
         */
        override fun isSatisfied(state: PhoneState): Boolean =
            state.packageName.contains(expectedPackage, ignoreCase = true)
        override val description = "App '$expectedPackage' is in foreground"
    }

    @Serializable
    data class TextAppeared(val text: String) : ExpectedState() {
        /**
         * The match rule for each node is left to its matchesText.
         */
        override fun isSatisfied(state: PhoneState): Boolean =
            state.allNodes.any { it.matchesText(text) }
        override val description = "Text '$text' appears on screen"
    }
}
