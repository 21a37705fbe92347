/*
 * Holds one customer inquiry's outcome: intent, optional product, requested discount (default
 * 0.0), proposed reply and escalation flag.
 */
package ai.juliet.runtime.core.skills

import ai.juliet.runtime.core.memory.ProductInfo

data class CustomerInquiryResult(
    val intent: String,
    val product: ProductInfo? = null,
    val requestedDiscount: Double = 0.0,
    val proposedReply: String,
    val requiresOwnerEscalation: Boolean
)
