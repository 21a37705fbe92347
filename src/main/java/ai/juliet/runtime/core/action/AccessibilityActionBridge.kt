/*
 * Defines the operations ActionEngine performs on the screen through accessibility: global
 * navigation, node lookup, text entry, clicks, scrolling.
 */
package ai.juliet.runtime.core.action

import android.view.accessibility.AccessibilityNodeInfo

interface AccessibilityActionBridge {
    fun performGlobalHome(): Boolean
    fun performGlobalBack(): Boolean
    /**
     * Reports false unless an implementation overrides it.
     */
    fun executeGlobalAction(actionId: Int): Boolean { return false }
    suspend fun findNodesBySelector(selector: ElementSelector): List<AccessibilityNodeInfo>
    fun setTextOnNode(node: AccessibilityNodeInfo, text: String): Boolean
    fun clickNode(node: AccessibilityNodeInfo): Boolean
    fun clickAtCoordinates(x: Float, y: Float): Boolean
    fun scrollNode(node: AccessibilityNodeInfo, forward: Boolean): Boolean
}
