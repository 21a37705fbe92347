/*
 * Turns a free-text messaging command into a ParsedMessageIntent with an app package, a recipient
 * and a message text. The app is chosen by keyword. The recipient comes from an ordered chain of
 * regex patterns; each pattern is tried only while no recipient has been found, and candidates in
 * IGNORED_RECIPIENTS are rejected. The message text is taken from quotes, then from text after a
 * colon, then from a that/saying clause, then from the words after the recipient. It is then
 * cleaned and expanded, or a canned reply is chosen from keywords. The object keeps no state
 * between calls.
 */
package ai.juliet.runtime.core.skills

object MessagingIntentParser {
    fun parse(goal: String): ParsedMessageIntent {
        val g = goal.trim()
        val lower = g.lowercase()

        // Telegram is tested before SMS, so a goal naming both gets Telegram; "text message Bob"
        // gets Messaging, and anything else gets WhatsApp.
        val targetApp = when {
            lower.contains("telegram") -> "org.telegram.messenger"
            lower.contains("sms") || lower.contains("text message") -> "com.google.android.apps.messaging"
            else -> "com.whatsapp"
        }

        // 1. Extract recipient name
        var recipient: String? = null
        
        // Match "to X" ignoring "this" or "him/her/them". In "tell X to ...", the word after "to"
        // is what X is told to do, so that "to" is skipped and "tell X" below names X.
        val toMatch = Regex("""\bto\s+(?:this\s+)?([A-Za-z0-9_]+)""", RegexOption.IGNORE_CASE).find(g)
            ?.takeUnless { Regex("""\btell\s+[A-Za-z0-9_]+\s+$""", RegexOption.IGNORE_CASE).containsMatchIn(g.substring(0, it.range.first)) }
        // Only the first "to" match is considered. For "send hi to Ravi" it gives Ravi, but in
        // "tell Ravi to call me" the text before it ends with "tell Ravi ", so it is dropped and
        // the tell pattern supplies Ravi.
        if (toMatch != null) {
            val candidate = toMatch.groupValues[1].trim()
            // For example, "to the office" yields "the", which is rejected, so the later patterns
            // get a chance.
            if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                recipient = candidate
            }
        }
        
        // Match "tell X"
        if (recipient == null) {
            // Only the first "tell" occurrence is checked; if its word is ignored, later ones are
            // not tried.
            val tellMatch = Regex("""\btell\s+([A-Za-z0-9_]+)""", RegexOption.IGNORE_CASE).find(g)
            if (tellMatch != null) {
                val candidate = tellMatch.groupValues[1].trim()
                if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                    recipient = candidate
                }
            }
        }

        // Match "send X a message"
        if (recipient == null) {
            // The name must be followed by a colon, whitespace or "a message", so "send Ravi hi"
            // matches but "send Ravi" at the end of the goal does not.
            val sendMatch = Regex("""\bsend\s+([A-Za-z0-9_]+)\s*(?:[:\s]|a\s+message)""", RegexOption.IGNORE_CASE).find(g)
            if (sendMatch != null) {
                val candidate = sendMatch.groupValues[1].trim()
                if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                    recipient = candidate
                }
            }
        }

        // Match "message X"
        if (recipient == null) {
            // "message that ..." yields "that", which is ignored; "message Ravi" yields Ravi.
            val messageMatch = Regex("""\bmessage\s+([A-Za-z0-9_]+)""", RegexOption.IGNORE_CASE).find(g)
            if (messageMatch != null) {
                val candidate = messageMatch.groupValues[1].trim()
                if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                    recipient = candidate
                }
            }
        }

        // Match "for X"
        if (recipient == null) {
            val forMatch = Regex("""\bfor\s+([A-Za-z0-9_]+)""", RegexOption.IGNORE_CASE).find(g)
            if (forMatch != null) {
                val candidate = forMatch.groupValues[1].trim()
                if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                    recipient = candidate
                }
            }
        }

        // Match direct app ping e.g. "ping X" or "whatsapp X [on whatsapp]"
        if (recipient == null) {
            // Matches only when the name is followed, after an optional "on/via app", by a colon,
            // semicolon, " saying", " that" or the end of the goal: "ping Ravi" and "whatsapp Ravi
            // on whatsapp" match, but "text Ravi hello" does not.
            val directAppMatch = Regex("""\b(?:whatsapp|telegram|text|ping|dm)\s+([A-Za-z0-9_]+)(?:\s+(?:on|via)\s+[A-Za-z0-9_]+)?\s*(?:[:;]|\s+saying|\s+that|\s*$)""", RegexOption.IGNORE_CASE).find(g)
            if (directAppMatch != null) {
                val candidate = directAppMatch.groupValues[1].trim()
                if (candidate.lowercase() !in IGNORED_RECIPIENTS) {
                    recipient = candidate
                }
            }
        }

        // 2. Extract message text
        var messageText: String? = null

        // Check quotes first
        val quoteMatch = Regex("[\"']([^\"']+)[\"']").find(g)
        // Either quote character opens or closes, so the text runs to the next single or double
        // quote: say "on my way" gives on my way.
        if (quoteMatch != null) {
            messageText = quoteMatch.groupValues[1].trim()
        }

        // Check colons/semicolons
        if (messageText == null) {
            // The limit of 2 splits only at the first colon or semicolon, so "Ravi: meet at 5:30"
            // keeps "meet at 5:30".
            val colonSplit = g.split(Regex("""[:;]"""), limit = 2)
            if (colonSplit.size > 1 && colonSplit[1].isNotBlank()) {
                messageText = colonSplit[1].trim()
            }
        }

        // Check 'that' / 'saying'
        if (messageText == null) {
            val thatMatch = Regex("""(?:message\s+(?:that|saying)|saying|that)\s+(.+?)(?:\s+to\s+|\s+on\s+(?:whatsapp|telegram|sms|phone)|$)""", RegexOption.IGNORE_CASE).find(g)
            if (thatMatch != null) {
                messageText = thatMatch.groupValues[1].trim()
            }
        }

        // Match body directly after tell/ping/message X if no keyword
        if (messageText == null && recipient != null) {
            // The recipient is escaped so it is matched literally, and a leading that/saying/to is
            // dropped: "tell Ravi to call me" gives "call me", later capitalized to "Call me".
            val tellBodyMatch = Regex("""(?:tell|ping|message|whatsapp|text)\s+${Regex.escape(recipient)}(?:\s+(?:on|via)\s+[A-Za-z0-9_]+)?\s+(?:that\s+|saying\s+|to\s+)?(.+?)(?:\s+on\s+(?:whatsapp|telegram|sms|phone)|$)""", RegexOption.IGNORE_CASE).find(g)
            if (tellBodyMatch != null) {
                messageText = tellBodyMatch.groupValues[1].trim()
            }
        }

        // Clean trailing "on whatsapp" etc.
        if (messageText != null) {
            // Quote and colon captures can still end in an app suffix, so it is stripped here
            // before comparing against the canned short texts.
            messageText = messageText.replace(Regex("""(?i)\s+on\s+(?:whatsapp|telegram|sms|phone)$"""), "").trim()
            
            // Map common short texts to full sentences
            messageText = when (messageText.lowercase()) {
                "busy", "i'm busy", "i am busy", "busy right now" -> "I am busy right now. I will get back to you shortly."
                "reached", "reached safely", "reached home", "reached office" -> "I have reached safely."
                "in meeting", "in a meeting", "meeting" -> "I am currently in a meeting. Will get back soon."
                "call you back", "call back" -> "I will call you back in 15 minutes."
                else -> {
                    // Start with a capital letter
                    messageText.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                }
            }
        } else {
            // Give default contextual reply if no message found but goal mentions busy/call back/reached
            if (lower.contains("busy")) {
                // Used only when no text was extracted; busy wins over call back, which wins over
                // reached; otherwise messageText stays null.
                messageText = "I am busy right now. I will get back to you shortly."
            } else if (lower.contains("call back") || lower.contains("call you back")) {
                messageText = "I will call you back in 15 minutes."
            } else if (lower.contains("reached")) {
                messageText = "I have reached safely."
            }
        }

        // appPackage is always set, while recipient and messageText are null when nothing matched.
        return ParsedMessageIntent(
            appPackage = targetApp,
            recipient = recipient,
            messageText = messageText
        )
    }
}
