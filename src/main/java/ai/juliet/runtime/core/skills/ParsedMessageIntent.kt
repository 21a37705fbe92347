/*
 * Holds the target app package plus an optional recipient and message text.
 */
package ai.juliet.runtime.core.skills

data class ParsedMessageIntent(
    val appPackage: String,
    val recipient: String?,
    val messageText: String?
)
