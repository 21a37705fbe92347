@file:JvmName("JulietSkillKt")

package ai.juliet.runtime.core.skills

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
