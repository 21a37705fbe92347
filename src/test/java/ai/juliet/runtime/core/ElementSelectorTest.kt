package ai.juliet.runtime.core

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.model.SemanticNode
import ai.juliet.runtime.core.model.SemanticRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElementSelectorTest {
    private val send = SemanticNode("com.whatsapp:id/send_btn", SemanticRole.BUTTON, contentDescription = "Send message", isClickable = true)
    private val row = SemanticNode("list_row", SemanticRole.LIST_ITEM, text = "Rahul")

    @Test
    fun everySetCriterionMustMatch() {
        assertTrue(ElementSelector("send", "send", "SEND_BTN", SemanticRole.BUTTON).matches(send))
        assertFalse(ElementSelector("send", role = SemanticRole.TEXT_INPUT).matches(send))
        assertFalse(ElementSelector.byDescription("rahul").matches(row))
        assertTrue(ElementSelector().matches(row))
    }

    @Test
    fun textMatchesEitherWayAndByIdButNeverForBlanks() {
        assertTrue(row.matchesText(" rahul "))
        assertTrue(row.matchesText("Message Rahul now"))
        assertTrue(row.matchesText("ROW"))
        assertFalse(row.matchesText("  "))
        assertFalse(SemanticNode("", SemanticRole.HEADER, text = "").matchesText("anything"))
        assertEquals(listOf("Send message", "send_btn", "HEADER"), listOf(send.label, send.copy(contentDescription = null).label, SemanticNode("", SemanticRole.HEADER).label))
    }
}
