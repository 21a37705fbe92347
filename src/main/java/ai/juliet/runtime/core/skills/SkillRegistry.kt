/*
 * Keeps skills by id in the order given and returns the first skill whose canHandle accepts a
 * goal, or null when none does.
 */
package ai.juliet.runtime.core.skills

class SkillRegistry(skills: List<JulietSkill> = listOf(
    MessagingSkill(),
    MediaSkill(),
    ShopkeeperSkill(),
    UniversalActionSkill()
)) {
    private val skillMap = mutableMapOf<String, JulietSkill>()

    init {
        skills.forEach { skillMap[it.id] = it }
    }

    fun findSkillForGoal(goal: String): JulietSkill? {
        return skillMap.values.find { it.canHandle(goal) }
    }

    fun getAllSkills(): List<JulietSkill> = skillMap.values.toList()
}
