package ai.juliet.runtime.core.authority

/**
 * Declared from least to most risky, so ordinal comparisons follow severity.
 */
enum class RiskLevel {
    SAFE,
    NORMAL,
    SENSITIVE,   // Offering discounts
    HIGH_RISK,   // Opening financial/payment apps
    PROHIBITED
}
