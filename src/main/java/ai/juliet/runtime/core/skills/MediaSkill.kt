/*
 * Plans a fixed gallery search for photo goals: canHandle screens the goal by keyword, then
 * planActions returns four actions in order: open Google Photos, tap the element matching
 * "search", type one of three search terms, and tap an image. Each step relies on the screen the
 * one before it leaves, so the order of the list matters.
 */
package ai.juliet.runtime.core.skills

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.phone.PhoneModel

/**
 * Media Skill: Finds photos in the gallery app by search term.
 */
class MediaSkill : JulietSkill {
    override val id = "skill_media"
    override val name = "Photos & Media Skill"
    override val description = "Finds photos by date, label, whiteboard, document, or topic and handles selection."

    /**
     * Case-insensitive substring test, so words such as "photography" also match, while a goal
     * naming only "receipt" is not accepted.
     */
    override fun canHandle(goal: String): Boolean {
        val g = goal.lowercase()
        return g.contains("photo") || g.contains("picture") || 
               g.contains("image") || g.contains("whiteboard") || g.contains("gallery")
    }

    override fun planActions(goal: String, phoneModel: PhoneModel, memory: MemorySystem): List<JulietAction> {
        val actions = mutableListOf<JulietAction>()
        val galleryApp = "com.google.android.apps.photos" // Default to Google Photos
        actions.add(JulietAction.OpenApp(galleryApp))

        // Extract search query (whiteboard, receipt, otherwise recent)
        val searchTerm = when {
            // Whiteboard is tested first, so "whiteboard receipt photo" searches "whiteboard"; any
            // other goal, including date or topic requests, falls back to "recent".
            goal.contains("whiteboard", ignoreCase = true) -> "whiteboard"
            goal.contains("receipt", ignoreCase = true) -> "receipt"
            else -> "recent"
        }

        actions.add(JulietAction.TapElement(
            selector = ElementSelector(queryText = "search")
        ))
        actions.add(JulietAction.TypeText(text = searchTerm))
        // The selector carries only the IMAGE role and no text, so which result gets tapped
        // depends on how the selector is resolved.
        actions.add(JulietAction.TapElement(
            selector = ElementSelector(role = SemanticRole.IMAGE)
        ))

        return actions
    }
}
