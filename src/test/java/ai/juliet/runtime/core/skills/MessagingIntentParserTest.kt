/*
 * Checks MessagingIntentParser.parse on free-form goals, comparing app package, recipient and
 * message text as one triple. The cases cover the default app when none is named, sms wording
 * choosing the messaging package, quoted or colon-separated text, a trailing app name, capitalized
 * messages, and a busy keyword that expands to a set sentence.
 */
package ai.juliet.runtime.core.skills

import org.junit.Assert.assertEquals
import org.junit.Test

class MessagingIntentParserTest {
    private fun parse(goal: String) = MessagingIntentParser.parse(goal).let { Triple(it.appPackage, it.recipient, it.messageText) }

    @Test
    fun extractsAppRecipientAndMessage() {
        val busy = "I am busy right now. I will get back to you shortly."
        assertEquals(Triple("com.whatsapp", "Rahul", busy), parse("on whatsapp send a message that i am busy to Rahul"))
        assertEquals(Triple("com.whatsapp", null, busy), parse("on whatsapp send a message that i am busy"))
        assertEquals(Triple("org.telegram.messenger", "Jevon", "I have reached safely"), parse("on telegram tell Jevon that i have reached safely"))
        assertEquals(Triple("com.whatsapp", "Sam", "See you at 5"), parse("send Sam a message \"see you at 5\""))
        assertEquals(Triple("com.google.android.apps.messaging", "Priya", "Running late"), parse("send an sms to Priya: running late"))
        assertEquals(Triple("com.whatsapp", "Maya", "Lunch at 1"), parse("tell Maya lunch at 1 on whatsapp"))
        assertEquals(Triple("com.whatsapp", "Rahul", "Call me back"), parse("tell Rahul to call me back"))
    }

    @Test
    fun ignoredWordsAreNoRecipientAndKeywordsGiveDefaultMessages() {
        // Group words such as the team or them give no recipient, and keywords such as call back
        // or reached replace the text with fixed sentences.
        assertEquals(Triple("com.whatsapp", null, "I will call you back in 15 minutes."), parse("message the team that call back"))
        assertEquals(Triple("com.whatsapp", null, "I have reached safely."), parse("let them know i reached"))
    }
}
