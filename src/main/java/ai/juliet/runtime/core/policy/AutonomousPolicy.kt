/*
 * Describes one autonomous policy, with its trigger, apps, conditions and capability limits, and
 * decides whether an event activates it. Matching uses only isEnabled, the trigger variant and the
 * event type.
 */
package ai.juliet.runtime.core.policy

import ai.juliet.runtime.core.event.AgentEvent

/**
 * An autonomous policy: its trigger, target apps and action boundaries.
 */
data class AutonomousPolicy(
    val id: String,
    val name: String,
    val description: String,
    var isEnabled: Boolean = true,
    val trigger: PolicyTrigger,
    val targetApps: Set<String> = emptySet(),
    val conditions: Set<PolicyCondition> = emptySet(),
    val allowedCapabilities: Set<String> = setOf(
        "Messaging.ReplyCatalog",
        "Messaging.QuotePrice"
    ),
    val prohibitedActions: Set<String> = setOf(
        "ShareCredentials",
        "MakePayments",
        "DeleteMessages"
    ),
    val maxAutoDiscountAmount: Double = 500.0,
    val escalateUncertainQueries: Boolean = true
) {
    /**
     * Checks if an incoming event matches this policy's trigger and parameters.
     */
    fun matchesEvent(event: AgentEvent): Boolean {
        // isEnabled is mutable, so a disabled policy rejects every event before its trigger is
        // examined.
        if (!isEnabled) return false

        return when (event) {
            is AgentEvent.IncomingMessage -> {
                if (trigger is PolicyTrigger.OnIncomingMessage) {
                    // An empty trigger app set accepts messages from any app; the policy's own
                    // targetApps field is not consulted here.
                    trigger.targetApps.isEmpty() || trigger.targetApps.contains(event.appPackage)
                } else false
            }
            is AgentEvent.WindowStateChanged -> {
                if (trigger is PolicyTrigger.OnAppOpened) {
                    // App-opened triggers need an exact package-name match.
                    trigger.packageName == event.packageName
                } else false
            }
            else -> false
        }
    }
}
