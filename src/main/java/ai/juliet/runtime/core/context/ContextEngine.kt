/*
 * Turns a user goal or an incoming message into an AgentContext. It adds catalog products from
 * MemorySystem whose names appear in the text, a compact phone-state summary and policy rules.
 * Goal contexts use fixed rule text, while event contexts build theirs from the given
 * AutonomousPolicy. Both keep only the class names of the first three recent actions.
 */
package ai.juliet.runtime.core.context

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.event.AgentEvent
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.policy.AutonomousPolicy

class ContextEngine(private val memory: MemorySystem) {

    /**
     * A product is included when its whole name occurs in the goal, ignoring case, so "buy a red
     * shirt" includes a product named "Shirt".
     */
    fun buildGoalContext(
        goal: String,
        phoneState: PhoneState,
        recentActions: List<JulietAction>
    ): AgentContext {
        val relevantFacts = mutableListOf<String>()

        // Match goal keywords against catalog
        memory.getAllProducts().forEach { prod ->
            if (goal.contains(prod.name, ignoreCase = true)) {
                // toInt truncates the price, so 499.99 is shown as ₹499.
                relevantFacts.add("Product: ${prod.name} costs ₹${prod.price.toInt()} (${if (prod.inStock) "In Stock" else "Out of Stock"}). ${prod.description}")
            }
        }

        // These rules are fixed strings and are not read from any policy object.
        return AgentContext(
            goalOrEventDescription = "Goal: \"$goal\"",
            compactPhoneState = phoneState.toCompactSummary(),
            relevantFacts = relevantFacts,
            activePolicyRules = listOf("Max auto discount: ₹500", "Never send financial details or passwords"),
            recentActionHistory = recentActions.take(3).map { it::class.simpleName ?: "ACTION" }
        )
    }

    fun buildEventContext(
        event: AgentEvent.IncomingMessage,
        phoneState: PhoneState,
        policy: AutonomousPolicy,
        recentActions: List<JulietAction>
    ): AgentContext {
        val relevantFacts = mutableListOf<String>()
        // The message is lowercased once here, and each product name is lowercased below, so
        // matching ignores case as in buildGoalContext.
        val msg = event.messageText.lowercase()

        // 1. Match keywords with catalog products
        memory.getAllProducts().forEach { prod ->
            if (msg.contains(prod.name.lowercase())) {
                relevantFacts.add("Catalog Item: ${prod.name} | Price: ₹${prod.price.toInt()} | InStock: ${prod.inStock} | ${prod.description}")
            }
        }

        // 2. Collect active policy boundaries
        val policyRules = mutableListOf<String>()
        policyRules.add("Policy: ${policy.name}")
        policyRules.add("Max Automatic Discount: ₹${policy.maxAutoDiscountAmount.toInt()}")
        // The prohibited line appears only when the list is non-empty.
        if (policy.prohibitedActions.isNotEmpty()) {
            policyRules.add("Prohibited: ${policy.prohibitedActions.joinToString(", ")}")
        }
        if (policy.escalateUncertainQueries) {
            policyRules.add("Escalate uncertain or out-of-catalog queries to shop owner")
        }

        // The description quotes the original message text, not the lowercased copy.
        return AgentContext(
            goalOrEventDescription = "Incoming message from ${event.sender} in ${event.appPackage}: \"${event.messageText}\"",
            activeEvent = event,
            compactPhoneState = phoneState.toCompactSummary(),
            relevantFacts = relevantFacts,
            activePolicyRules = policyRules,
            recentActionHistory = recentActions.take(3).map { it::class.simpleName ?: "ACTION" }
        )
    }
}
