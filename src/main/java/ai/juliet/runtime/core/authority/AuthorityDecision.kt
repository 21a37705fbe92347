/*
 * Outcome of an authority check: approved, needs the user's approval at a risk level, or denied.
 */
package ai.juliet.runtime.core.authority

sealed class AuthorityDecision {
    object Approved : AuthorityDecision()
    data class RequiresUserApproval(val reason: String, val riskLevel: RiskLevel) : AuthorityDecision()
    data class Denied(val reason: String) : AuthorityDecision()
}
