package ai.juliet.runtime.core.skills

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.phone.PhoneModel

/**
 * Defines the concept of a Juliet Skill.
 * A skill knows how to decompose a natural language goal
 * into a sequence of JulietActions, given the PhoneModel.
 */
interface JulietSkill {
    /**
     * Fixed per implementation; MediaSkill, for example, uses "skill_media".
     */
    val id: String
    val name: String
    val description: String

    /**
     * Evaluates whether this skill can handle a given goal/command.
     */
    fun canHandle(goal: String): Boolean

    /**
     * Plans a list of JulietActions to fulfill the goal.
     */
    fun planActions(
        goal: String,
        phoneModel: PhoneModel,
        memory: MemorySystem
    ): List<JulietAction>
}

/**
 * Words never taken as a recipient name. Candidates are lowercased before lookup, so entries must
 * stay lowercase.
 */
val IGNORED_RECIPIENTS = setOf(
    "whatsapp", "telegram", "sms", "this", "that",
    "a", "the", "my", "our", "him", "her", "them",
    "someone", "contact", "person", "chat", "top",
    "recent", "active", "first", "message", "text", "saying"
)
