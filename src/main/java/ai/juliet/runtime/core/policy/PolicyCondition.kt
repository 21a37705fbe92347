package ai.juliet.runtime.core.policy

/**
 * Policy restrictions and configuration boundaries.
 */
enum class PolicyCondition {
    /**
     * Held as a set on each policy, so a condition appears at most once.
     */
    BUSINESS_HOURS_ONLY,
    NON_SENSITIVE_ONLY,
    PRICE_CATALOG_ONLY,
    REQUIRE_CONFIRMATION_FOR_UNKNOWN
}
