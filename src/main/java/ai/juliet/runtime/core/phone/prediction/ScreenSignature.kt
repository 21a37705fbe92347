/*
 * Builds a compact identity for a screen from a PhoneState, combining package name, activity name
 * or window title, and a fingerprint of its leading interactive nodes.
 */
package ai.juliet.runtime.core.phone.prediction

import ai.juliet.runtime.core.model.PhoneState

/**
 * Unique signature component representing a stable screen or activity in compact form.
 */
data class ScreenSignature(
    val packageName: String,
    val activityOrTitle: String,
    val elementFingerprint: String
) {
    companion object {
        fun fromState(state: PhoneState): ScreenSignature {
            // Only the first five nodes count, each written as role:label and joined by |, so
            // screens that differ only after the fifth node get the same fingerprint.
            val elementSummary = state.interactiveNodes
                .take(5)
                .joinToString("|") { "${it.role}:${it.label}" }
            return ScreenSignature(
                packageName = state.packageName,
                activityOrTitle = state.activityName ?: state.windowTitle ?: "root",
                elementFingerprint = elementSummary
            )
        }
    }
}
