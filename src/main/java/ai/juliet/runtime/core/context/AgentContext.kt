/*
 * Bundles the text given to the agent for one goal or event; activeEvent stays null for goals.
 */
package ai.juliet.runtime.core.context

import ai.juliet.runtime.core.event.AgentEvent

data class AgentContext(
    val goalOrEventDescription: String,
    val activeEvent: AgentEvent? = null,
    val compactPhoneState: String,
    val relevantFacts: List<String>,
    val activePolicyRules: List<String>,
    val recentActionHistory: List<String>
)
