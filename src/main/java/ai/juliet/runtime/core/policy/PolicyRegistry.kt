/*
 * Keeps autonomous policies in a concurrent map keyed by id, seeded at construction with two
 * built-in policies, and answers which policies an incoming event activates. Callers register or
 * replace policies, toggle them by id and query them. findMatchingPolicies hands each check to
 * AutonomousPolicy.matchesEvent, so each policy's enabled flag and trigger decide the result.
 */
package ai.juliet.runtime.core.policy

import ai.juliet.runtime.core.event.AgentEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * High-level orchestrator that maps incoming events against policy triggers.
 */
class PolicyRegistry {
    /**
     * ConcurrentHashMap lets registration, toggling and lookups run from different threads without
     * external locking.
     */
    private val policies = ConcurrentHashMap<String, AutonomousPolicy>()

    init {
        // Load up default built-in policies
        register(
            AutonomousPolicy(
                id = "policy_shopkeeper",
                name = "Shopkeeper Autonomous Assistant",
                description = "Monitors shop WhatsApp and Telegram; answers customer catalog questions accurately; enforces discount boundaries.",
                isEnabled = true,
                trigger = PolicyTrigger.OnIncomingMessage(
                    targetApps = setOf("com.whatsapp", "org.telegram.messenger", "org.telegram.messenger.web")
                ),
                targetApps = setOf("com.whatsapp", "org.telegram.messenger", "org.telegram.messenger.web"),
                conditions = setOf(
                    PolicyCondition.NON_SENSITIVE_ONLY,
                    PolicyCondition.PRICE_CATALOG_ONLY
                ),
                allowedCapabilities = setOf("Messaging.ReplyCatalog", "Messaging.QuotePrice"),
                prohibitedActions = setOf("ShareCredentials", "MakePayments", "DeleteMessages"),
                maxAutoDiscountAmount = 500.0,
                escalateUncertainQueries = true
            )
        )

        // Registered disabled, so matchesEvent rejects every event for it until setPolicyEnabled
        // turns it on.
        register(
            AutonomousPolicy(
                id = "policy_personal_assistant",
                name = "Personal Communications Assistant",
                description = "Summarizes important notifications and flags urgent requests.",
                isEnabled = false,
                trigger = PolicyTrigger.OnIncomingMessage(),
                targetApps = emptySet(),
                conditions = setOf(PolicyCondition.NON_SENSITIVE_ONLY),
                allowedCapabilities = setOf("Messaging.Read", "System.Notify"),
                prohibitedActions = setOf("ShareCredentials", "DeleteMessages")
            )
        )
    }

    fun register(policy: AutonomousPolicy) {
        // Registering an id that already exists replaces the earlier entry, including either
        // seeded default.
        policies[policy.id] = policy
    }

    fun getPolicy(id: String): AutonomousPolicy? = policies[id]

    /**
     * Returns a snapshot list whose order follows the map's iteration, not the order of
     * registration.
     */
    fun getAllPolicies(): List<AutonomousPolicy> = policies.values.toList()

    fun setPolicyEnabled(id: String, enabled: Boolean) {
        // Unknown ids are ignored without error; the flag changes on the stored instance, so
        // anyone already holding that object sees the change.
        policies[id]?.isEnabled = enabled
    }

    /**
     * Finds policies that should handle the given incoming event.
     */
    fun findMatchingPolicies(event: AgentEvent): List<AutonomousPolicy> {
        // Every registered policy is tested; an empty list means no enabled policy's trigger
        // accepts the event.
        return policies.values.filter { it.matchesEvent(event) }
    }
}
