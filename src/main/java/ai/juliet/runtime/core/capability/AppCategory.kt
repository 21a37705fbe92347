/*
 * Broad app groups used to tag profiles and filter lookups.
 */
package ai.juliet.runtime.core.capability

enum class AppCategory {
    MESSAGING, MEDIA, BROWSER, SYSTEM, UTILITY
}
