/*
 * Classifies each proposed action as approved, needing the user's approval, or denied, under a
 * replaceable ShopkeeperPolicy. Opening an app is checked against the protected app list. Typed
 * text is scanned for credential words first and then for discount amounts. A RequestApproval
 * action becomes a SENSITIVE request, and every other action is approved outright.
 */
package ai.juliet.runtime.core.authority

import ai.juliet.runtime.core.action.JulietAction

/**
 * policy is mutable and read on each call, so replacing it changes every later decision.
 */
class AuthorityEngine(var policy: ShopkeeperPolicy = ShopkeeperPolicy()) {

    fun evaluate(action: JulietAction): AuthorityDecision {
        // A when expression with no else branch must cover every action type, so a new action type
        // will not compile until it gets a branch here.
        return when (action) {
            is JulietAction.OpenApp -> evaluateOpenApp(action.packageName)
            is JulietAction.PressBack -> AuthorityDecision.Approved
            is JulietAction.PressHome -> AuthorityDecision.Approved
            is JulietAction.SystemAction -> AuthorityDecision.Approved
            is JulietAction.Scroll -> AuthorityDecision.Approved
            is JulietAction.WaitForState -> AuthorityDecision.Approved
            is JulietAction.VerifyState -> AuthorityDecision.Approved
            is JulietAction.Stop -> AuthorityDecision.Approved
            is JulietAction.Resume -> AuthorityDecision.Approved
            is JulietAction.TapElement -> AuthorityDecision.Approved
            is JulietAction.TypeText -> evaluateTextEntry(action.text)
            is JulietAction.ClearText -> AuthorityDecision.Approved
            is JulietAction.RequestApproval -> {
                AuthorityDecision.RequiresUserApproval(
                    reason = action.message,
                    riskLevel = RiskLevel.SENSITIVE // If Juliet asks for approval, it's Sensitive by default
                )
            }
        }
    }

    private fun evaluateOpenApp(packageName: String): AuthorityDecision {
        // Matches by substring, ignoring case, so an upper-case or suffixed form of a listed entry
        // also counts; an empty set approves every app.
        val isFinancial = policy.blockedFinancialApps.any { packageName.contains(it, ignoreCase = true) }
        return if (isFinancial) {
            AuthorityDecision.RequiresUserApproval(
                reason = "Target application '$packageName' is a protected financial/payment app.",
                riskLevel = RiskLevel.HIGH_RISK
            )
        } else {
            AuthorityDecision.Approved
        }
    }

    fun evaluateDiscount(discountAmount: Double): AuthorityDecision {
        // The limit is strictly greater than, so with the default 500.0 a discount of 500 is
        // approved and 500.5 needs approval. Both amounts are truncated with toInt in the message.
        return if (discountAmount > policy.maxAutoDiscountAmount) {
            AuthorityDecision.RequiresUserApproval(
                reason = "Discount ₹${discountAmount.toInt()} exceeds maximum automatic policy limit of ₹${policy.maxAutoDiscountAmount.toInt()}.",
                riskLevel = RiskLevel.SENSITIVE
            )
        } else {
            AuthorityDecision.Approved
        }
    }

    private fun evaluateTextEntry(text: String): AuthorityDecision {
        // Words are matched on this lowercased copy, while numbers are read from the original
        // text.
        val lowerText = text.lowercase()
        
        // Scam detection / Credential protection
        val credentialKeywords = listOf("password", "pin", "otp", "secret key", "cvv", "banking login")
        // Checked before the discount scan, so Denied takes precedence over any approval request.
        // Each keyword counts only as a whole word (or its plural), so "shipping" holds no "pin".
        if (credentialKeywords.any { Regex("\\b${Regex.escape(it)}s?\\b").containsMatchIn(lowerText) }) {
            return AuthorityDecision.Denied(
                reason = "Blocked by safety policy: Prohibited from revealing passwords, OTPs, or financial credentials."
            )
        }

        // Detect discount values in text
        if (lowerText.contains("discount") || lowerText.contains("off")) {
            // The currency symbol is optional and the number may carry thousands separators, e.g.
            // "₹600 discount" gives 600 and "₹1,000 discount" gives 1000.
            val regex = Regex("[₹$]?\\s*(\\d+(?:,\\d{2,3})*)")
            val matches = regex.findAll(text)
            for (match in matches) {
                val value = match.groupValues[1].replace(",", "").toDoubleOrNull() ?: 0.0
                // Matches are tried in order and the first one above the limit returns. With the
                // default limit 500, "₹200 now, ₹600 discount" skips 200 and stops at 600. Text
                // that says only "off" is never sent for approval.
                if (value > policy.maxAutoDiscountAmount && lowerText.contains("discount")) {
                    return AuthorityDecision.RequiresUserApproval(
                        reason = "Proposed reply offers discount exceeding ₹${policy.maxAutoDiscountAmount.toInt()}",
                        riskLevel = RiskLevel.SENSITIVE
                    )
                }
            }
        }

        // Reached when no credential word appears and no discount amount exceeds the limit,
        // including for empty text.
        return AuthorityDecision.Approved
    }
}
