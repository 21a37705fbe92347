package ai.juliet.runtime.core.router

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.provider.ModelProvider
import ai.juliet.runtime.core.skills.SkillRegistry

/**
 * The command router heart.
 * Routes goals to direct actions, deterministic skill plans, or model reasoning.
 */
class ModelRouter(
    private val defaultModelProvider: ModelProvider,
    private val skillRegistry: SkillRegistry,
    private val memory: MemorySystem
) {

    /**
     * Determines the routing process for a given goal and phone state.
     */
    fun routeGoal(goal: String, phoneModel: PhoneModel): RoutingResult {
        // Level 0 needs an exact whole-string match after normalising, so " Go Back " matches but
        // "go back please" does not.
        val normalizedGoal = goal.trim().lowercase()

        // 1. Level 0: Direct Navigation Keywords (Instant system clicks)
        when (normalizedGoal) {
            "back", "go back", "press back" -> {
                return RoutingResult.DirectAction(JulietAction.PressBack(), "Direct navigation back")
            }
            "home", "go home", "press home" -> {
                return RoutingResult.DirectAction(JulietAction.PressHome(), "Direct navigation home")
            }
        }

        // Do not use deterministic app routing for compound or conversational/communication commands.
        val isCompound = normalizedGoal.contains(" and ") || 
                         normalizedGoal.contains(" tell ") || 
                         normalizedGoal.contains(" send ") ||
                         normalizedGoal.contains(" message ") ||
                         normalizedGoal.contains(" check ") ||
                         normalizedGoal.contains(" busy ")

        // Keywords count only as inner words with a space on each side. "open maps and check
        // traffic" is compound and skips the launch shortcut.
        if (!isCompound) {
            // 2. Deterministic Launch Prefixes (No-model handlers in Level 0)
            val openAppPrefix = listOf("open ", "launch ", "start ")
            for (prefix in openAppPrefix) {
                if (normalizedGoal.startsWith(prefix)) {
                    // "launch   youtube " yields "youtube".
                    val appName = normalizedGoal.removePrefix(prefix).trim()
                    val pkg = resolveKnownAppPackage(appName)
                    // An unrecognised app name does not stop routing; the goal continues to skills
                    // and then the model.
                    if (pkg != null) {
                        return RoutingResult.DirectAction(
                            JulietAction.OpenApp(pkg),
                            "Deterministic Level 0 app launch: $appName -> $pkg"
                        )
                    }
                }
            }
        }

        // 3. Match registered skills (scripted actions)
        val matchedSkill = skillRegistry.findSkillForGoal(goal)
        // Skills are matched against the raw goal, not the trimmed, lowercased one.
        if (matchedSkill != null) {
            val skillActions = matchedSkill.planActions(goal, phoneModel, memory)
            // An empty plan is not returned as a SkillPlan; routing falls through to model
            // reasoning instead.
            if (skillActions.isNotEmpty()) {
                return RoutingResult.SkillPlan(skillActions, matchedSkill.name)
            }
        }

        // 4. Fall back to reasoning by the default model provider
        return RoutingResult.NeedsModelReasoning(defaultModelProvider)
    }

    /**
     * Resolves a spoken app name to a known package name, or null if none matches.
     */
    private fun resolveKnownAppPackage(name: String): String? {
        // Known common app mapping for deterministic commands
        val normalizedName = name.lowercase().trim()
        // Branches are tried top to bottom and match substrings, so the first hit wins. "open
        // gmail" resolves at the gmail branch, "my mail" at the mail alternative, and "telephone"
        // at the phone branch.
        return when {
            normalizedName.contains("whatsapp") -> "com.whatsapp"
            normalizedName.contains("telegram") -> "org.telegram.messenger"
            normalizedName.contains("chrome") || normalizedName.contains("browser") -> "com.android.chrome"
            normalizedName.contains("photos") || normalizedName.contains("gallery") -> "com.google.android.apps.photos"
            normalizedName.contains("youtube") -> "com.google.android.youtube"
            normalizedName.contains("settings") -> "com.android.settings"
            normalizedName.contains("camera") -> "com.android.camera"
            normalizedName.contains("maps") -> "com.google.android.apps.maps"
            normalizedName.contains("calculator") -> "com.google.android.calculator"
            normalizedName.contains("clock") -> "com.google.android.deskclock"
            normalizedName.contains("messages") || normalizedName.contains("sms") -> "com.google.android.apps.messaging"
            normalizedName.contains("gmail") || normalizedName.contains("mail") -> "com.google.android.gm"
            normalizedName.contains("contacts") -> "com.google.android.contacts"
            normalizedName.contains("phone") || normalizedName.contains("dialer") -> "com.google.android.dialer"
            normalizedName.contains("files") || normalizedName.contains("file manager") -> "com.google.android.apps.nbu.files"
            else -> null
        }
    }
}
