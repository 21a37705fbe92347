/*
 * Serializable limits read by AuthorityEngine: discounts above maxAutoDiscountAmount need
 * approval, and any package containing a listed entry needs HIGH_RISK approval.
 */
package ai.juliet.runtime.core.authority

import kotlinx.serialization.Serializable

@Serializable
data class ShopkeeperPolicy(
    val maxAutoDiscountAmount: Double = 500.0,
    val requiresApprovalForUnknownCustomer: Boolean = false,
    val blockedFinancialApps: Set<String> = setOf(
        "com.google.android.apps.nbu.paisa.user", // GPay
        "net.one97.paytm", // Paytm
        "com.phonepe.app", // PhonePe
        "com.sbi.lotusintouch" // SBI Banking
    )
)
